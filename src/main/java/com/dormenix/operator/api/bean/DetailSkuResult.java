/*
 * Detail of one SKU: images, properties, links, video, batch and publishing data. Image and
 * DetailProp here are this package's top-level classes, not DetailResult's nested ones.
 */
package com.dormenix.operator.api.bean;

import java.util.List;

public class DetailSkuResult {

    public List<Image> detailImgList;
    public List<DetailProp> propertiesList;
    public int id;
    public String linkUrl;
    public String skuName;
    public String qrCode;
    public String skuCode; // 标识码
    public int status;
    public String linkName;
    public String mainImg; // 封面
    public long createDate;
    public int produceBatchId;
    public String videoUrl; // 视频
    public String produceBatchCode;
    public String introduction; // 描述
    public long publishTime;
    public String creator;
    public String statusDesc;

    /**
     * Deprecated name kept beside produceBatchCode.
     */
    @Deprecated
    public String produceBatchName;
    public long editDate;
}
