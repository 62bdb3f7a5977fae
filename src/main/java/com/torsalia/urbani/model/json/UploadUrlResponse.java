package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to the upload-URL requests: where to send the file (UploadTask sends it there) and the
 * key under which it can be downloaded afterwards.
 */
public final class UploadUrlResponse {

    /**
     * Absolute URL the file body is sent to.
     */
    @SerializedName("url")
    private String url;
    /**
     * Key of the stored file, for the download URL. It may arrive wrapped in quotes.
     */
    @SerializedName("key")
    private String key;
    @SerializedName("upload_full")
    private UploadFull uploadFull;

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public UploadFull getUploadFull() {
        return uploadFull;
    }
}
