/*
 * Runs one-shot AMap location requests, keeps the last successful fix and publishes its address as
 * a sticky ValueText on EventBus, so a subscriber that registers later still gets the latest
 * address. The constructor sets the client to return a single, most recent fix with a
 * reverse-geocoded address. requestLocationIfFresh reuses a fix under a minute old or restarts the
 * client, and onLocationChanged stores each good fix, posts its address and stops the client.
 */
package app.core;

import android.util.Log;

import app.event.ValueText;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.dormenix.operator.App;

import org.greenrobot.eventbus.EventBus;

/**
 * Description: 定位
 */

public class LocationHelper implements AMapLocationListener {
    public static LocationHelper instance = null;

    //声明locationClient对象
    public AMapLocationClient locationClient = null;

    /**
     * 实现初始化
     */
    public LocationHelper() {
        //初始化定位
        locationClient = new AMapLocationClient(App.instance);
        //设置定位回调监听
        locationClient.setLocationListener(this);
        //声明locationOption对象
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        locationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
        //设置是否只定位一次
        locationOption.setOnceLocation(true);
        //设置是否返回最新的定位结果
        locationOption.setOnceLocationLatest(true);
        //设置是否开启逆地理查询接口
        locationOption.setNeedAddress(true);

        locationClient.setLocationOption(locationOption);
    }

    public static LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    /**
     * Set by onLocationChanged on a successful fix; getTime is in milliseconds and drives the
     * one-minute freshness check.
     */
    public AMapLocation lastLocation;

    /**
     * Example: a fix 45 000 ms old reposts its address at once, while one 61 000 ms old restarts
     * the client and the address arrives later through onLocationChanged.
     */
    public void requestLocationIfFresh() {
        // 有效期1分钟
        if (lastLocation == null || (System.currentTimeMillis() - lastLocation.getTime()) > 60 * 1000) {
            restartLocation();
        } else {
            EventBus.getDefault().postSticky(new ValueText(getAddress())); // 粘性的！
        }
    }

    /**
     * With no fix yet it starts a request and returns an empty string at once; otherwise province,
     * city, district, street and number are joined with no separators.
     */
    public String getAddress() {
        if (lastLocation == null) {
            restartLocation();
            return "";
        }
        return lastLocation.getProvince() +
                lastLocation.getCity() +
                lastLocation.getDistrict() +
                lastLocation.getStreet() +        // 街道
                lastLocation.getStreetNum();
    }

    public void restartLocation() {
        // stop first,
        locationClient.stopLocation();
        // start later
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null) {
            // A nonzero error code only logs; lastLocation is kept and no event is posted, so
            // subscribers hear nothing about a failed attempt.
            if (location.getErrorCode() == 0) {
                lastLocation = location;
                EventBus.getDefault().postSticky(new ValueText(getAddress()));
                locationClient.stopLocation();
            } else {
                //定位失败时，记录ErrCode（错误码）和errInfo（错误信息）。
                Log.e("AmapError", "location Error, ErrCode:"
                        + location.getErrorCode() + ", errInfo:"
                        + location.getErrorInfo());
            }
        }
    }

}
