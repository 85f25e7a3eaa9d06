package com.quanovo.btchub.common.models;

import com.google.gson.annotations.SerializedName;

/**
 * A data holder for a barcode read into a form field; each SerializedName equals its field name,
 * so the JSON keys match exactly.
 */
public class AttachFormBarcodeResult {
    @SerializedName("fieldName")
    public String fieldName;
    @SerializedName("barcodeFormat")
    public String barcodeFormat;
    @SerializedName("barcodeSerialNo")
    public String barcodeSerialNo;
}
