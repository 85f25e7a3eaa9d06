package com.quanovo.btchub.common.models;

import com.google.gson.annotations.SerializedName;

/**
 * A data holder for a file attached to a form: its name, an encoded thumbnail, and an int success
 * flag that has no JSON name override.
 */
public class AttachFormFileResult {
    @SerializedName("fileName")
    public String fileName;
    @SerializedName("thumbnailEncoded")
    public String thumbnailEncoded;
    public int success;
}
