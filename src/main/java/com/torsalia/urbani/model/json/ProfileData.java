/*
 * Mutable set of profile strings, filled through setters and serialized by Gson under "userdata".
 * Every field is a String, birth date included, so any formatting or conversion happens before the
 * setter is called. None of the setters check, trim or convert their input. Under Gson's default
 * settings a null field is left out of the body, while an empty string is sent as "".
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * Profile fields sent under "userdata" when saving the profile. The keys are those of UserData.
 */
public class ProfileData {

    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("email")
    private String email;
    @SerializedName("cell_phone")
    private String cellPhone;
    @SerializedName("home_phone")
    private String homePhone;
    @SerializedName("address1")
    private String address1;
    @SerializedName("address2")
    private String address2;
    @SerializedName("city")
    private String city;
    /**
     * The Java name zipCode maps to the key "postal_code", the same key UserData reads. Renaming
     * the field leaves the key alone; only changing the annotation changes it.
     */
    @SerializedName("postal_code")
    private String zipCode;
    @SerializedName("state")
    private String state;
    @SerializedName("country")
    private String country;
    /**
     * The key keeps the spelling "prefered_language_code", which is the one UserData uses. If it
     * changes here alone, the two classes no longer line up.
     */
    @SerializedName("prefered_language_code")
    private String preferedLanguageCode;
    /**
     * Stored exactly as given; nothing in this class limits the allowed values.
     */
    @SerializedName("sex")
    private String sex;
    /**
     * Text as "MM/dd/yyyy", not a Date.
     */
    @SerializedName("birth_date")
    private String birthDate;
    /**
     * "delete" removes the photo, "" keeps it; otherwise the download URL without its scheme.
     */
    @SerializedName("photo_url")
    private String photoUrl;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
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

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPreferedLanguageCode() {
        return preferedLanguageCode;
    }

    public void setPreferedLanguageCode(String preferedLanguageCode) {
        this.preferedLanguageCode = preferedLanguageCode;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthDate() {
        return birthDate;
    }

    /**
     * No format check is made, so a date in any other layout than the one in the field's rule is
     * sent as is.
     */
    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Nothing here strips a scheme or checks the value, so whatever is passed goes out under
     * "photo_url" unchanged.
     */
    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
