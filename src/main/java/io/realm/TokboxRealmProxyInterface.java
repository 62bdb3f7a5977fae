/*
 * Declares the accessor contract for a stored session record, one realmGet$/realmSet$ pair per
 * field. The fields cover display text, host, session and access identifiers, a URL, ICE server
 * settings and a timestamp.
 */
package io.realm;

public interface TokboxRealmProxyInterface {
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$notifText();
    public void realmSet$notifText(String value);
    public String realmGet$hostName();
    public void realmSet$hostName(String value);
    public String realmGet$sessionId();
    public void realmSet$sessionId(String value);
    public String realmGet$apiKey();
    public void realmSet$apiKey(String value);
    public String realmGet$token();
    public void realmSet$token(String value);
    public String realmGet$url();
    public void realmSet$url(String value);
    public String realmGet$id();
    public void realmSet$id(String value);
    /**
     * The timestamp is a boxed Long, so unlike the String-only fields around it, it is the one
     * numeric value here and may be null. Unboxing a null into a long would throw.
     */
    public Long realmGet$timestamp();
    public void realmSet$timestamp(Long value);
    public String realmGet$iceUrls();
    public void realmSet$iceUrls(String value);
    public String realmGet$iceCredential();
    public void realmSet$iceCredential(String value);
    public String realmGet$iceUsername();
    public void realmSet$iceUsername(String value);
}
