/*
 * Turns the reply to a QR code request into one EventBus event: the QrCode bean, a SingleText
 * message, an EmptyHolder, or nothing for code -99.
 */
package app.core;

import app.event.EmptyHolder;
import app.event.SingleText;

import com.dormenix.operator.api.bean.BaseResult;
import com.dormenix.operator.api.bean.QrCode;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QrCodeCallback implements Callback<BaseResult<QrCode>> {

    public final String qrCode;

    public QrCodeCallback(ApiClient apiClient, String qrCode) {
        this.qrCode = qrCode;
    }

    @Override
    public void onFailure(Call<BaseResult<QrCode>> call, Throwable t) {
        EventBus.getDefault().post(new EmptyHolder(t.getMessage()));
    }

    @Override
    public void onResponse(Call<BaseResult<QrCode>> call, Response<BaseResult<QrCode>> response) {

        BaseResult<QrCode> result = response.body();
        if (result == null) {
            // A null body gets an EmptyHolder with no text, while a transport failure in onFailure
            // carries the exception message.
            EventBus.getDefault().post(new EmptyHolder());
        } else if (result.ok) {
            if (result.result != null) {
                // Stamps the scanned string onto the returned bean so subscribers can tell which
                // scan it answers.
                result.result.qrCode = qrCode;
                EventBus.getDefault().post(result.result);
            } else {
                EventBus.getDefault().post(new SingleText(result.message));
            }
        } else if (result.code == -99) {
            // session expired
            // do nothing
        } else {
            EventBus.getDefault().post(new SingleText(result.message));
        }
    }
}
