package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * An uploaded visit attachment as listed in the visit "files" array: its download URL, its upload
 * key and its file name.
 */
public final class FileEntry {

    @SerializedName("url")
    private String url;
    @SerializedName("key")
    private String key;
    @SerializedName("file_name")
    private String fileName;

    public FileEntry(String url, String key, String fileName) {
        this.url = url;
        this.key = key;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }
}
