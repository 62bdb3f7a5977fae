package com.torsalia.urbani.model.realm;

import io.realm.RealmObject;

import java.util.Objects;

/**
 * A file attached to a visit. A file picked on the device has a local url until it is uploaded;
 * a file known to the server has a server url and, once uploaded from here, the server's key.
 */
public class RealmFileEntry extends RealmObject {

    private boolean uploaded;
    private String fileName;
    private String localFileUrl;
    private String serverFileUrl;
    private String key;

    public RealmFileEntry() {
    }

    /**
     * A file picked on the device, not yet uploaded.
     */
    public RealmFileEntry(String localFileUrl, String fileName) {
        this.localFileUrl = localFileUrl;
        this.fileName = fileName;
    }

    /**
     * A file listed by the server.
     */
    public RealmFileEntry(String serverFileUrl, String fileName, boolean uploaded) {
        this.serverFileUrl = serverFileUrl;
        this.fileName = fileName;
        this.uploaded = uploaded;
    }

    public boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalFileUrl() {
        return localFileUrl;
    }

    public void setLocalFileUrl(String localFileUrl) {
        this.localFileUrl = localFileUrl;
    }

    public String getServerFileUrl() {
        return serverFileUrl;
    }

    public void setServerFileUrl(String serverFileUrl) {
        this.serverFileUrl = serverFileUrl;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Entries are equal when every stored field is.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RealmFileEntry)) {
            return false;
        }
        RealmFileEntry other = (RealmFileEntry) o;
        return uploaded == other.uploaded
                && Objects.equals(fileName, other.fileName)
                && Objects.equals(localFileUrl, other.localFileUrl)
                && Objects.equals(serverFileUrl, other.serverFileUrl)
                && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uploaded, fileName, localFileUrl, serverFileUrl, key);
    }
}
