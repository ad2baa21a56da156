package app.model;

import app.net.ExcludeFromSerialization;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dormenix.operator.api.bean.Material;

public class PurchaseItem {
    @Expose
    @SerializedName("materialId")
    public String materialId;

    @Expose
    @SerializedName("price")
    public String price;

    @Expose
    @SerializedName("num")
    public double quantity;

    @Expose
    @SerializedName("supplierName")
    public String supplierName;

    /**
     * Material and unitPrice are kept for local use and marked to stay out of serialization.
     */
    @ExcludeFromSerialization
    public Material material;

    @ExcludeFromSerialization
    public double unitPrice;
}
