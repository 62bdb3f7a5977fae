/*
 * Insurance details that Gson maps to and from the snake case keys on the fields. Every field
 * except insuranceHolderOther has a setter, so that field is filled only from parsed JSON. The
 * same class is used in request bodies such as CopayAmountData and in answers that return it.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Insurance details sent and returned as "insurance_model".
 */
public final class InsuranceData {

    @SerializedName("member_id")
    private String memberId;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("insurance_plan")
    private String insurancePlan;
    /**
     * The holder as the shown text (self, spouse or other).
     */
    @SerializedName("insurance_holder")
    private String selectedInsuranceHolder;
    /**
     * This field has a getter but no setter, so it stays null on objects built in code and holds a
     * value only after parsing.
     */
    @SerializedName("insurance_holder_other")
    private String insuranceHolderOther;
    /**
     * Written and read through DateAdapter.
     */
    @SerializedName("birthdate")
    private Date birthdate;

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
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

    public String getInsurancePlan() {
        return insurancePlan;
    }

    public void setInsurancePlan(String insurancePlan) {
        this.insurancePlan = insurancePlan;
    }

    public String getSelectedInsuranceHolder() {
        return selectedInsuranceHolder;
    }

    public void setSelectedInsuranceHolder(String selectedInsuranceHolder) {
        this.selectedInsuranceHolder = selectedInsuranceHolder;
    }

    public String getInsuranceHolderOther() {
        return insuranceHolderOther;
    }

    /**
     * Returns the stored Date itself, so changing that object changes this model too.
     */
    public Date getBirthdate() {
        return birthdate;
    }

    /**
     * Stores the given Date itself, so later changes the caller makes to it show up here.
     */
    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }
}
