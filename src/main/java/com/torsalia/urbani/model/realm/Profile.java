package com.torsalia.urbani.model.realm;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.utils.Preferences;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The signed-in user's profile, stored as the only Profile row of the user's realm. Strings are
 * kept as given (RealmHelper stores "" rather than null for most of them).
 */
public class Profile extends RealmObject {

    private String userId;
    private String email;
    /**
     * One profile per realm, keyed by the login name; it is set only when the row is created.
     */
    @PrimaryKey
    private String username;
    private String password;
    private String firstName;
    private String lastName;
    private String address1;
    private String address2;
    private String city;
    private String country;
    private String cellPhone;
    private String zipCode;
    private String stateInfo;
    private String homePhone;
    private String photoUrl;
    private String ssoToken;
    /**
     * Spelled with a capital P, as the stored field name.
     */
    private String PreferedLanguageCode;
    /**
     * Milliseconds since the epoch. Meaningful only when birthSet is true; otherwise it holds the
     * time the profile was stored.
     */
    private long birthDate;
    private boolean birthSet;
    private String sex;
    private boolean minor;
    private boolean termsOfUseAgreed;
    private boolean useMyLocationVisit;
    private boolean useMyLocationPharmacy;

    /**
     * A profile is filled when it holds every field the profile form requires: first and last
     * name, birth date, sex, address line 1, city, country, state, zip code, both phones and email.
     * With no demography the form requires nothing, so any profile counts as filled. A null profile
     * is not filled.
     */
    public static boolean isFilled(Profile profile) {
        if (profile == null) {
            return false;
        }
        Preferences preferences = Application.getPreferences();
        if (preferences != null && preferences.getNoDemography()) {
            return true;
        }
        return profile.birthSet
                && isSet(profile.firstName)
                && isSet(profile.lastName)
                && isSet(profile.sex)
                && isSet(profile.address1)
                && isSet(profile.city)
                && isSet(profile.country)
                && isSet(profile.stateInfo)
                && isSet(profile.zipCode)
                && isSet(profile.cellPhone)
                && isSet(profile.homePhone)
                && isSet(profile.email);
    }

    /**
     * Whitespace-only counts as empty, as in the form's checks.
     */
    private static boolean isSet(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getStateInfo() {
        return stateInfo;
    }

    public void setStateInfo(String stateInfo) {
        this.stateInfo = stateInfo;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

    public String getPreferedLanguageCode() {
        return PreferedLanguageCode;
    }

    public void setPreferedLanguageCode(String PreferedLanguageCode) {
        this.PreferedLanguageCode = PreferedLanguageCode;
    }

    public long getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(long birthDate) {
        this.birthDate = birthDate;
    }

    public boolean isBirthSet() {
        return birthSet;
    }

    public void setBirthSet(boolean birthSet) {
        this.birthSet = birthSet;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public boolean isMinor() {
        return minor;
    }

    public void setMinor(boolean minor) {
        this.minor = minor;
    }

    public boolean isTermsOfUseAgreed() {
        return termsOfUseAgreed;
    }

    public void setTermsOfUseAgreed(boolean termsOfUseAgreed) {
        this.termsOfUseAgreed = termsOfUseAgreed;
    }

    public boolean getUseMyLocationVisit() {
        return useMyLocationVisit;
    }

    public void setUseMyLocationVisit(boolean useMyLocationVisit) {
        this.useMyLocationVisit = useMyLocationVisit;
    }

    public boolean getUseMyLocationPharmacy() {
        return useMyLocationPharmacy;
    }

    public void setUseMyLocationPharmacy(boolean useMyLocationPharmacy) {
        this.useMyLocationPharmacy = useMyLocationPharmacy;
    }
}
