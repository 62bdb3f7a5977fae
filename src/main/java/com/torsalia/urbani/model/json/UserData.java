/*
 * Gson-filled view of the user's profile that is read-only apart from the photo URL. Every field
 * has a getter, and setPhotoUrl is the only setter, so photoUrl is the one value that can change
 * after parsing. The keys mix styles ("UserId", "isPatientMinor" and snake case), and each must
 * match the JSON exactly because Gson compares names case-sensitively.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * The user's profile as the server returns it (login "UserData" and the profile requests).
 * Serializable so it can travel in a Bundle.
 */
public final class UserData implements Serializable {

    /**
     * "UserId" starts with a capital letter, unlike the snake-case keys around it; a lowercase key
     * in the JSON would not fill this field.
     */
    @SerializedName("UserId")
    private String userId;
    @SerializedName("username")
    private String userName;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("email")
    private String email;
    /**
     * Read through DateAdapter; an empty value gives null, which means "not set".
     */
    @SerializedName("birth_date")
    private Date birthDate;
    @SerializedName("sex")
    private String sex;
    @SerializedName("address1")
    private String address1;
    @SerializedName("address2")
    private String address2;
    @SerializedName("city")
    private String city;
    @SerializedName("state")
    private String state;
    /**
     * Shares the key "postal_code" with ProfileData's zipCode, so a value read here goes back out
     * under the same key.
     */
    @SerializedName("postal_code")
    private String zipCode;
    @SerializedName("country")
    private String country;
    @SerializedName("cell_phone")
    private String cellPhone;
    @SerializedName("home_phone")
    private String homePhone;
    @SerializedName("photo_url")
    private String photoUrl;
    @SerializedName("prefered_language_code")
    private String preferedLanguageCode;
    /**
     * Both flags are primitive booleans, so a missing key reads as false instead of null.
     */
    @SerializedName("terms_of_use_agreed")
    private boolean termsOfUseAgreed;
    @SerializedName("isPatientMinor")
    private boolean patientMinor;
    /**
     * Base64 image data of the photo; UnpackPhotoTask writes it to a file.
     */
    @SerializedName("photo")
    private String rawPhoto;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the stored Date object itself, not a copy, so a caller that changes it also changes
     * this profile's value.
     */
    public Date getBirthDate() {
        return birthDate;
    }

    public String getSex() {
        return sex;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCountry() {
        return country;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Changes only this in-memory object; nothing in this class sends the new URL anywhere.
     */
    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPreferedLanguageCode() {
        return preferedLanguageCode;
    }

    public boolean isTermsOfUseAgreed() {
        return termsOfUseAgreed;
    }

    public boolean isPatientMinor() {
        return patientMinor;
    }

    public String getRawPhoto() {
        return rawPhoto;
    }
}
