/*
 * Declares the accessor contract for a stored visit record, one realmGet$/realmSet$ pair per
 * persisted field. The fields fall into groups: identifiers, creation and update dates, facility
 * and address data, insurance details, pharmacy data, clinical text, summary documents, and
 * boolean flags that turn features on or off. The only other model type it refers to is
 * RealmFileEntry. That type appears as a RealmList of attached files, and its own accessors follow
 * the same pair pattern.
 */
package io.realm;

import com.torsalia.urbani.model.realm.RealmFileEntry;

import java.util.Date;

public interface VisitRealmProxyInterface {
    /**
     * The id is a primitive long, so it cannot be null. Passing a null Long to the setter would
     * throw on unboxing.
     */
    public long realmGet$id();
    public void realmSet$id(long value);
    public String realmGet$intakeId();
    public void realmSet$intakeId(String value);
    public String realmGet$appointmentId();
    public void realmSet$appointmentId(String value);
    public String realmGet$facilityId();
    public void realmSet$facilityId(String value);
    public String realmGet$facilityName();
    public void realmSet$facilityName(String value);
    /**
     * Both dates are nullable references, unlike the primitive id.
     */
    public Date realmGet$dateCreate();
    public void realmSet$dateCreate(Date value);
    public Date realmGet$dateUpdate();
    public void realmSet$dateUpdate(Date value);
    public String realmGet$formType();
    public void realmSet$formType(String value);
    public String realmGet$reason();
    public void realmSet$reason(String value);
    public String realmGet$prescriptions();
    public void realmSet$prescriptions(String value);
    public String realmGet$status();
    public void realmSet$status(String value);
    /**
     * Flags in this contract are primitive booleans. They have no null state, so an absent value
     * cannot be told apart from false.
     */
    public boolean realmGet$isNotEmergencyVisit();
    public void realmSet$isNotEmergencyVisit(boolean value);
    public String realmGet$serviceLine();
    public void realmSet$serviceLine(String value);
    public String realmGet$callBackPhone();
    public void realmSet$callBackPhone(String value);
    public boolean realmGet$callBackPhoneUpdated();
    public void realmSet$callBackPhoneUpdated(boolean value);
    public String realmGet$minorFirstName();
    public void realmSet$minorFirstName(String value);
    public String realmGet$minorLastName();
    public void realmSet$minorLastName(String value);
    /**
     * The insurance fields below are independent strings plus one date. Nothing in this contract
     * makes them depend on insuranceEnabled.
     */
    public boolean realmGet$insuranceEnabled();
    public void realmSet$insuranceEnabled(boolean value);
    public String realmGet$insuranceHolder();
    public void realmSet$insuranceHolder(String value);
    public String realmGet$insuranceHolderOther();
    public void realmSet$insuranceHolderOther(String value);
    public String realmGet$insuranceFirstName();
    public void realmSet$insuranceFirstName(String value);
    public String realmGet$insuranceLastName();
    public void realmSet$insuranceLastName(String value);
    public Date realmGet$insuranceBirthdate();
    public void realmSet$insuranceBirthdate(Date value);
    public String realmGet$insurancePlan();
    public void realmSet$insurancePlan(String value);
    public String realmGet$insuranceMemberId();
    public void realmSet$insuranceMemberId(String value);
    public String realmGet$chiefComplaintCode();
    public void realmSet$chiefComplaintCode(String value);
    public String realmGet$diagnosis();
    public void realmSet$diagnosis(String value);
    public String realmGet$assignerName();
    public void realmSet$assignerName(String value);
    public String realmGet$comments();
    public void realmSet$comments(String value);
    public boolean realmGet$usedFacilityState();
    public void realmSet$usedFacilityState(boolean value);
    public String realmGet$transactionId();
    public void realmSet$transactionId(String value);
    public boolean realmGet$isPharmacyEnabled();
    public void realmSet$isPharmacyEnabled(boolean value);
    public String realmGet$pharmacyId();
    public void realmSet$pharmacyId(String value);
    public String realmGet$pharmacy();
    public void realmSet$pharmacy(String value);
    public String realmGet$pharmacyAddress();
    public void realmSet$pharmacyAddress(String value);
    public String realmGet$couponCode();
    public void realmSet$couponCode(String value);
    public String realmGet$caryPlan();
    public void realmSet$caryPlan(String value);
    /**
     * The co-pay is a float, so an amount such as 0.1 is held approximately. An amount such as
     * 25.5 is exact in binary.
     */
    public float realmGet$coPayAmount();
    public void realmSet$coPayAmount(float value);
    public String realmGet$facilityAddress1();
    public void realmSet$facilityAddress1(String value);
    public String realmGet$facilityAddress2();
    public void realmSet$facilityAddress2(String value);
    public String realmGet$city();
    public void realmSet$city(String value);
    public String realmGet$state();
    public void realmSet$state(String value);
    public String realmGet$zipCode();
    public void realmSet$zipCode(String value);
    public String realmGet$country();
    public void realmSet$country(String value);
    public String realmGet$pharmacyCity();
    public void realmSet$pharmacyCity(String value);
    public String realmGet$pharmacyState();
    public void realmSet$pharmacyState(String value);
    public String realmGet$pharmacyZipCode();
    public void realmSet$pharmacyZipCode(String value);
    public boolean realmGet$usedFacilityCountry();
    public void realmSet$usedFacilityCountry(boolean value);
    /**
     * Each element of the files list is a RealmFileEntry with its own uploaded flag, local and
     * server URLs, and key. The setter replaces the whole list rather than adding single entries.
     */
    public RealmList<RealmFileEntry> realmGet$files();
    public void realmSet$files(RealmList<RealmFileEntry> value);
    public String realmGet$customUrl();
    public void realmSet$customUrl(String value);
    public String realmGet$customContent();
    public void realmSet$customContent(String value);
    public boolean realmGet$medicalHistoryFormEnabled();
    public void realmSet$medicalHistoryFormEnabled(boolean value);
    public boolean realmGet$attachmentDisabled();
    public void realmSet$attachmentDisabled(boolean value);
    /**
     * attachments is a plain String, kept apart from the files list above. This contract does not
     * relate the two.
     */
    public String realmGet$attachments();
    public void realmSet$attachments(String value);
    public boolean realmGet$isSurveyFilled();
    public void realmSet$isSurveyFilled(boolean value);
    /**
     * The summary is held in several separate string forms: ccdDocument, visitSummary,
     * visitSummaryBase64 and pdfUrl. Each has its own setter, so nothing here keeps them in step.
     */
    public String realmGet$ccdDocument();
    public void realmSet$ccdDocument(String value);
    public String realmGet$visitSummary();
    public void realmSet$visitSummary(String value);
    public String realmGet$visitSummaryBase64();
    public void realmSet$visitSummaryBase64(String value);
    public String realmGet$pdfUrl();
    public void realmSet$pdfUrl(String value);
}
