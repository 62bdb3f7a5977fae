/*
 * Declares the accessor contract for a stored file entry, one realmGet$/realmSet$ pair per field:
 * an uploaded flag, a file name, local and server URLs, and a key.
 */
package io.realm;

public interface RealmFileEntryRealmProxyInterface {
    public boolean realmGet$uploaded();
    public void realmSet$uploaded(boolean value);
    public String realmGet$fileName();
    public void realmSet$fileName(String value);
    public String realmGet$localFileUrl();
    public void realmSet$localFileUrl(String value);
    public String realmGet$serverFileUrl();
    public void realmSet$serverFileUrl(String value);
    public String realmGet$key();
    public void realmSet$key(String value);
}
