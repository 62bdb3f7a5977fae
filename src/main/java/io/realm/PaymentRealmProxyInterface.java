/*
 * Declares the realmGet$/realmSet$ accessor pairs for a payment record: a long id, name, address
 * and card Strings, and a boolean useProfileAddress.
 */
package io.realm;

public interface PaymentRealmProxyInterface {
    public long realmGet$id();
    public void realmSet$id(long value);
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
    public String realmGet$state();
    public void realmSet$state(String value);
    public String realmGet$zipCode();
    public void realmSet$zipCode(String value);
    public String realmGet$country();
    public void realmSet$country(String value);
    public String realmGet$cardType();
    public void realmSet$cardType(String value);
    public String realmGet$cardNumber();
    public void realmSet$cardNumber(String value);
    /**
     * useProfileAddress is a primitive boolean, so unlike the String fields it has no null value.
     */
    public boolean realmGet$useProfileAddress();
    public void realmSet$useProfileAddress(boolean value);
}
