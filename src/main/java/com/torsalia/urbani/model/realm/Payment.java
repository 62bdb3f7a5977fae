/*
 * Stores one payment record in Realm: a cardholder name, a two-line postal address, card type and
 * number, and a flag about the profile address. Every field is reached only through a plain getter
 * and setter, with no checks or formatting. The id field is the primary key that identifies the
 * record.
 */
package com.torsalia.urbani.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Payment extends RealmObject {

    /**
     * Realm primary key: each stored Payment must have a distinct id, and lookups or updates by
     * key use this value.
     */
    @PrimaryKey
    private long id;
    private String firstName;
    private String lastName;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String country;
    private String zipCode;
    private String cardType;
    /**
     * Kept as a String, so any formatting or leading zeros in the value are preserved as given.
     */
    private String cardNumber;
    /**
     * Stored next to the address fields; nothing in this class reads it to choose between this
     * address and any other.
     */
    private boolean useProfileAddress;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public boolean isUseProfileAddress() {
        return useProfileAddress;
    }

    public void setUseProfileAddress(boolean useProfileAddress) {
        this.useProfileAddress = useProfileAddress;
    }
}
