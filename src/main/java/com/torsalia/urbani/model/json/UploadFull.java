package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * Full description of an upload target as the upload-URL answer gives it. The app does not read
 * it; it sends it back unchanged as "photo_extended" when saving the profile.
 */
public final class UploadFull {

    @SerializedName("url")
    private String url;
    @SerializedName("key")
    private String key;
}
