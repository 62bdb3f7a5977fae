/*
 * Declares the realmGet$/realmSet$ accessor pairs for a user profile record: identity, contact and
 * address Strings, a long birthDate, and several boolean flags. Each realmSet$ takes the same type
 * its realmGet$ returns.
 */
package io.realm;

public interface ProfileRealmProxyInterface {
    public String realmGet$userId();
    public void realmSet$userId(String value);
    public String realmGet$email();
    public void realmSet$email(String value);
    public String realmGet$username();
    public void realmSet$username(String value);
    public String realmGet$password();
    public void realmSet$password(String value);
    public String realmGet$firstName();
    public void realmSet$firstName(String value);
    public String realmGet$lastName();
    public void realmSet$lastName(String value);
    public String realmGet$address1();
    public void realmSet$address1(String value);
    public String realmGet$address2();
    public void realmSet$address2(String value);
    public String realmGet$city();
    public void realmSet$city(String value);
    public String realmGet$country();
    public void realmSet$country(String value);
    public String realmGet$cellPhone();
    public void realmSet$cellPhone(String value);
    public String realmGet$zipCode();
    public void realmSet$zipCode(String value);
    public String realmGet$stateInfo();
    public void realmSet$stateInfo(String value);
    public String realmGet$homePhone();
    public void realmSet$homePhone(String value);
    public String realmGet$photoUrl();
    public void realmSet$photoUrl(String value);
    public String realmGet$ssoToken();
    public void realmSet$ssoToken(String value);
    /**
     * PreferedLanguageCode starts with a capital letter, unlike every other field here. Renaming
     * it changes the method names that any implementation must provide.
     */
    public String realmGet$PreferedLanguageCode();
    public void realmSet$PreferedLanguageCode(String value);
    /**
     * birthDate is a primitive long with no null value. birthSet is a separate boolean, so the two
     * are read and written independently.
     */
    public long realmGet$birthDate();
    public void realmSet$birthDate(long value);
    public boolean realmGet$birthSet();
    public void realmSet$birthSet(boolean value);
    public String realmGet$sex();
    public void realmSet$sex(String value);
    /**
     * minor, termsOfUseAgreed and the two location flags are primitive booleans with no null
     * state, each read and set on its own.
     */
    public boolean realmGet$minor();
    public void realmSet$minor(boolean value);
    public boolean realmGet$termsOfUseAgreed();
    public void realmSet$termsOfUseAgreed(boolean value);
    public boolean realmGet$useMyLocationVisit();
    public void realmSet$useMyLocationVisit(boolean value);
    public boolean realmGet$useMyLocationPharmacy();
    public void realmSet$useMyLocationPharmacy(boolean value);
}
