/*
 * Full product detail: prices as strings, stock and status, shop data, images, parameters, and
 * three trace histories (process, farm and transfer). The nested types below reuse names of
 * top-level classes in this package. Inside this class those simple names resolve to the nested
 * types.
 */
package com.dormenix.operator.api.bean;

import java.util.List;

public class DetailResult {
    public List<Tech> artList; // 工艺追溯
    public long createDate;
    public List<Image> detailImgList;
    public List<FarmOp> farmList;
    public List<String> mainImgUrlList;
    public String originalPrice;
    public List<DetailProp> paramList;
    public String produceBatchCode;
    public String productId;
    public String productName;
    public long publishTime;
    public String qrCode; // 商品码
    public String salePrice;
    public Shop shopInfo;
    public String skuCode;
    public String skuId;
    public int status;
    public int stock;
    public List<Track> traceList;

    /**
     * Shadows the top-level DetailProp within this class, so paramList holds desc/name pairs, not
     * skuId/paramName/paramValue records.
     */
    public static class DetailProp {
        public String desc;
        public String name;
    }

    /**
     * Shadows the top-level Image here, so detailImgList entries carry only imgUrl.
     */
    public static class Image {
        public String imgUrl;
    }

    /**
     * The counts and selfFlag are declared as float, so they must be read as floating-point
     * values.
     */
    public static class Shop {
        public float freshNum;
        public float hotNum;
        public String name;
        public float productNum;
        public float selfFlag;
        public String shopId;
    }

    /**
     * One transfer record. It carries both a long createDate and a String operateDate.
     */
    public static class Track {
        public String fromOrgName;
        public String toOrgName;
        public String createAddress;
        public long createDate;
        public String operateDate;
        public String operator;
        public String operatorOrg;
        public String type;
    }

    /**
     * One process step in artList, with place, time, operator and step name.
     */
    public static class Tech {
        public String createAddress;
        public String operateDate;
        public String operator;
        public String operatorOrg;
        public String traceArtName;
    }
}
