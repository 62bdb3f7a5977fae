/*
 * Keeps one open Realm database per signed-in user and offers typed reads and writes over it.
 * openRealm names the file after the username from Preferences and encrypts it with the stored
 * key. It also chooses between a schema migration and a delete-on-mismatch policy by first reading
 * the file's current version. Every write runs through performTransaction, which skips the write
 * when no Realm is open and rolls back the whole block on any exception. performLogin must run
 * once per database to create the Profile, the three Visit slots (ids 1, 2, 3) and the single
 * Payment, MedicalHistory and Tokbox records, because most save and clear methods only update
 * records that already exist.
 */
package com.torsalia.urbani.persistence;

import android.text.TextUtils;

import com.torsalia.urbani.model.FacilitiesModel;
import com.torsalia.urbani.model.json.FileEntry;
import com.torsalia.urbani.model.json.InsuranceData;
import com.torsalia.urbani.model.json.MedicalHistoryData;
import com.torsalia.urbani.model.json.PharmacyData;
import com.torsalia.urbani.model.json.PharmacyDetailsData;
import com.torsalia.urbani.model.json.UserData;
import com.torsalia.urbani.model.json.VisitData;
import com.torsalia.urbani.model.realm.MedicalHistory;
import com.torsalia.urbani.model.realm.Payment;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.RealmFileEntry;
import com.torsalia.urbani.model.realm.Tokbox;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.presenter.StatePresenter;
import com.torsalia.urbani.utils.FileUtils;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.Preferences;
import com.torsalia.urbani.utils.StringUtils;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Date;

/**
 * Every getter returns a managed object that stays bound to the realm field, so those objects are
 * only usable until closeRealm or the next openRealm replaces the instance; the update methods
 * expect such managed objects from this same instance.
 */
public final class RealmHelper {
  public static final String DELETE_PHOTO = "delete";

  /**
   * Primary key of the visit being filled in. saveVisit without an id writes here, and this is the
   * only slot whose intake id is mirrored into Preferences and whose local files survive a save
   * that keeps the same intake id.
   */
  public static final long USER_VISIT_ID = 1;

  /**
   * Primary key of the second visit slot, read by getVisitProviderNotes. performLogin creates it,
   * and getVisit recreates it when it is missing.
   */
  public static final long VISIT_FOR_CARE_PLAN_ID = 2;

  /**
   * Primary key of the third visit slot, read by getVisitFromHistory. It is created the same way
   * as the second slot.
   */
  public static final long VISIT_FOR_HISTORY_SUMMARY_ID = 3;

  /**
   * Supplies the username and encryption key that openRealm needs, and receives intake-id updates
   * from the visit writes.
   */
  private final Preferences preferences;

  /**
   * Null before a successful open and after closeRealm. The getters return null in that state, and
   * performTransaction skips the write.
   */
  private Realm realm;

  /**
   * Opens at once without cleaning. If Preferences lacks a username or key at this point, realm
   * stays null until openRealm is called again.
   */
  public RealmHelper(Preferences preferences) {
    this.preferences = preferences;
    openRealm(false);
  }

  /**
   * Reopens the database for whatever user Preferences currently holds. With clean set, the user's
   * file is deleted first through a configuration that carries only the name, and
   * getRealmConfiguration deletes it again through the full configuration before the fresh
   * instance is opened.
   */
  public void openRealm(boolean clean) {
    // Releases any earlier instance first, because Realm refuses to delete a file that still has
    // open instances, and a clean reopen deletes the file.
    closeRealm();
    Logger.w("Opening realm");
    String username = preferences.getUsername();
    byte[] realmId = preferences.getRealmId();
    // A Realm opens only when both a username and a non-empty key are present; otherwise the field
    // is left null by the closeRealm call above.
    if (!TextUtils.isEmpty(username) && realmId.length > 0) {
      if (clean) {
        final boolean isDeleted = io.realm.Realm.deleteRealm(new RealmConfiguration.Builder().name(username).build());
        Logger.d("clean database deleting == " + isDeleted);
      }
      RealmConfiguration realmConfig = getRealmConfiguration(clean, username, realmId, true);
      realm = io.realm.Realm.getInstance(realmConfig);
    }

  }

  /**
   * Builds the configuration twice. The first build only probes the stored schema version through
   * a DynamicRealm; the builder is then given a migration or a delete-if-migration-needed policy
   * and built again. For example, a file reporting version 5 gets MigrationSchema attached, while
   * a file reporting 0 is allowed to be wiped when its schema differs from SCHEMA_VERSION.
   */
  private RealmConfiguration getRealmConfiguration(boolean clean, String username, byte[] realmId, boolean encrypted) {
    RealmConfiguration.Builder builder = new RealmConfiguration.Builder()
            .schemaVersion(MigrationSchema.SCHEMA_VERSION)
            .modules(new com.torsalia.urbani.model.realm.Module())
            .name(username);

    RealmConfiguration configuration;
    if (encrypted) {
      configuration = builder.encryptionKey(realmId).build();
    }else {
      configuration = builder.build();
    }

    // Opening the file dynamically reads its version without validating it against the model
    // classes, so a schema mismatch cannot fail this step. The instance is closed straight away so
    // that no handle remains open when the typed instance or a delete follows.
    DynamicRealm dynRealm = DynamicRealm.getInstance(configuration);
    long currentVersion = dynRealm.getVersion();
    dynRealm.close();
    Logger.d("REALM DB VERSION = %s, schema = %s", currentVersion, MigrationSchema.SCHEMA_VERSION);
    // A version of zero means no migration is attempted, so any schema difference is resolved by
    // deleting the file instead of converting it.
    if (currentVersion != 0) {
      builder.migration(new MigrationSchema());
    } else {
      Logger.d("REALM DB WILL DELETE DATABASE");
      builder.deleteRealmIfMigrationNeeded();
    }

    RealmConfiguration realmConfiguration;
    if (encrypted) {
      realmConfiguration = builder.encryptionKey(realmId).build();
    }else {
      realmConfiguration = builder.build();
    }

    // Compaction runs only for an unencrypted file opened without clean. openRealm always passes
    // encrypted as true, so that path never takes it.
    if (!encrypted && !clean) {
      Realm.compactRealm(realmConfiguration);
    }

    // Deleting here works only because the dynamic instance above is already closed and openRealm
    // closed the previous typed instance; getInstance in openRealm then recreates an empty file
    // from this configuration.
    if (clean){
      Realm.deleteRealm(realmConfiguration);
    }

    return realmConfiguration;
  }

  /**
   * Safe to call repeatedly, since the field is nulled after closing and later calls find nothing
   * to close.
   */
  public void closeRealm() {
    if (realm != null) {
      Logger.i("Closing realm");
      realm.close();
      realm = null;
    }
  }

  /**
   * Runs the block synchronously on the calling thread inside one write. Callers receive no
   * success flag: a failure is only logged, and every change made by the block is discarded. Write
   * transactions cannot nest on one Realm, because beginTransaction throws when a write is already
   * open; getVisit checks isInTransaction for that reason before choosing whether to call back in
   * here.
   */
  private void performTransaction(Realm.Transaction transaction) {
    if (realm == null) {
      Logger.w("No opened realm ignoring transaction");
      return;
    }
    Logger.w("Performing transaction");
    realm.beginTransaction();
    try {
      // The same instance that began the write is passed to the block, so objects created through
      // the argument and objects read from the field share this transaction.
      transaction.execute(realm);
    } catch (Exception e) {
      Logger.w(e);
      // Cancelling undoes every change made so far in the block, and the early return keeps
      // commitTransaction from running on a cancelled write.
      realm.cancelTransaction();
      Logger.w("Performing cancelled");
      return;
    }
    realm.commitTransaction();
    Logger.w("Performing committed");
  }

  /**
   * Overwrites the single record returned by getTokbox. When that record does not exist, for
   * example before performLogin, the call writes nothing. Host name, title and message body are
   * URL-decoded before storing, so "a%20b" or "a+b" is stored as "a b". Every other string is
   * stored after StringUtils.nullSafe only.
   */
  public void saveTokboxData(final String apiKey,
                             final String sessionId,
                             final String type,
                             final String token,
                             final String url,
                             final String hostName,
                             final String text,
                             final String messageBody,
                             final Long timestamp,
                             final String iceUrl,
                             final String iceUsername,
                             final String iceCredentials
  ) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        Logger.i("saving session %s %s, type = %s, timestamp = %s", sessionId, hostName, type, timestamp);
        Tokbox tokbox = getTokbox();
        if (tokbox != null) {
          tokbox.setApiKey(StringUtils.nullSafe(apiKey));
          tokbox.setSessionId(StringUtils.nullSafe(sessionId));
          tokbox.setType(StringUtils.nullSafe(type));
          tokbox.setToken(StringUtils.nullSafe(token));
          tokbox.setUrl(StringUtils.nullSafe(url));
          tokbox.setIceUrls(StringUtils.nullSafe(iceUrl));
          tokbox.setIceUsername(StringUtils.nullSafe(iceUsername));
          tokbox.setIceCredential(StringUtils.nullSafe(iceCredentials));
          // UTF-8 is always available in Java, so these catches only satisfy the checked
          // exception. A malformed escape such as a lone "%" throws IllegalArgumentException
          // instead, which is not caught here, so performTransaction cancels every field already
          // set in this call.
          try {
            tokbox.setHostName(URLDecoder.decode(StringUtils.nullSafe(hostName), "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            Logger.d(e);
          }
          try {
            tokbox.setTitle(URLDecoder.decode(StringUtils.nullSafe(text), "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            Logger.d(e);
          }
          try {
            tokbox.setNotifText(URLDecoder.decode(StringUtils.nullSafe(messageBody), "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            Logger.d(e);
          }
          // Stored as given and may be null; clearTokboxData passes null to blank it.
          tokbox.setTimestamp(timestamp);
        }
      }
    });
  }

  /**
   * Reuses the save path with empty strings and a null timestamp. The empty strings decode to
   * empty strings, so every field is blanked in one transaction.
   */
  public void clearTokboxData() {
    saveTokboxData("", "", "", "", "", "", "", "", null, "", "", "");
  }

  /**
   * Writes into the first slot; see the two-argument overload for how fields and attached files
   * are handled.
   */
  public void saveVisit(final VisitData visit) {
    saveVisit(visit, USER_VISIT_ID);
  }

  /**
   * Creates the MedicalHistory record when none exists, even if the data is null, so a null
   * argument still leaves one empty record behind. Scalar fields are overwritten on every call.
   * The list fields are replaced only when collectionsAreNotEquals reports a difference, so the
   * stored list stays untouched when the incoming one has the same elements in a different order.
   */
  public void saveMedicalHistory(final MedicalHistoryData medicalHistoryData) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        MedicalHistory medicalHistory = getMedicalHistory();
        if (medicalHistory == null) {
          medicalHistory = realm.createObject(MedicalHistory.class);
        }
        if (medicalHistoryData != null) {
          medicalHistory.setTakingMedications(medicalHistoryData.getTakingMedications());
          medicalHistory.setMedicationsList(medicalHistoryData.getMedicationsList());
          // A null on either side counts as a difference, so an incoming null list replaces a
          // stored list through the setter.
          if (collectionsAreNotEquals(medicalHistoryData.getAllergies(), medicalHistory.getAllergies())) {
            medicalHistory.setAllergies(medicalHistoryData.getAllergies());
          }
          if (collectionsAreNotEquals(medicalHistoryData.getAllergiesOther(), medicalHistory.getAllergiesOther())) {
            medicalHistory.setAllergiesOther(medicalHistoryData.getAllergiesOther());
          }
          if (collectionsAreNotEquals(medicalHistoryData.getPatientConditions(), medicalHistory.getPatientConditions())) {
            medicalHistory.setPatientConditions(medicalHistoryData.getPatientConditions());
          }
          if (collectionsAreNotEquals(medicalHistoryData.getPatientConditionsOther(), medicalHistory.getPatientConditionsOther())) {
            medicalHistory.setPatientConditionsOther(medicalHistoryData.getPatientConditionsOther());
          }
          if (collectionsAreNotEquals(medicalHistoryData.getPatientFamilyConditions(), medicalHistory.getPatientFamilyConditions())) {
            medicalHistory.setPatientFamilyConditions(medicalHistoryData.getPatientFamilyConditions());
          }
          if (collectionsAreNotEquals(medicalHistoryData.getPatientFamilyConditionsOther(), medicalHistory.getPatientFamilyConditionsOther())) {
            medicalHistory.setPatientFamilyConditionsOther(medicalHistoryData.getPatientFamilyConditionsOther());
          }
          if (collectionsAreNotEquals(medicalHistoryData.getSurgeries(), medicalHistory.getSurgeries())) {
            medicalHistory.setSurgeries(medicalHistoryData.getSurgeries());
          }
          if (collectionsAreNotEquals(medicalHistoryData.getSurgeriesOther(), medicalHistory.getSurgeriesOther())) {
            medicalHistory.setSurgeriesOther(medicalHistoryData.getSurgeriesOther());
          }
          medicalHistory.setHeightFeet(medicalHistoryData.getHeightFeet());
          medicalHistory.setHeightInches(medicalHistoryData.getHeightInches());
          medicalHistory.setHeightCentimetres(medicalHistoryData.getHeightCentimetres());
          medicalHistory.setWeightPounds(medicalHistoryData.getWeightPounds());
          medicalHistory.setWeightKilos(medicalHistoryData.getWeightKilos());
          medicalHistory.setCurrentSmoker(medicalHistoryData.getCurrentSmoker());
          medicalHistory.setSmokeWeeklyAmount(medicalHistoryData.getSmokeWeeklyAmount());
          medicalHistory.setAlcoholConsumption(medicalHistoryData.getAlcoholConsumption());
        }
      }
    });
  }

  /**
   * Compares by size and mutual containment, so order is ignored and either side being null gives
   * false. Element counts are not compared: [a, a, b] against [a, b, b] has sizes 3 and 3 and each
   * side contains all of the other, so the result is true.
   */
  private <T> boolean collectionsAreEquals(Collection<T> lhs, Collection<T> rhs) {
    return lhs != null && rhs != null
        && (lhs.size() == rhs.size())
        && lhs.containsAll(rhs)
        && (rhs.containsAll(lhs));
  }

  /**
   * True whenever either side is null, which makes saveMedicalHistory call the setter in that
   * case.
   */
  private <T> boolean collectionsAreNotEquals(Collection<T> lhs, Collection<T> rhs) {
    return !collectionsAreEquals(lhs, rhs);
  }

  /**
   * Writes only the taking-medications flag of a record the caller already holds; the record must
   * come from this helper's open Realm.
   */
  public void updateMedHistoryMedication(MedicalHistory medicalHistory, String takeMedication) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        medicalHistory.setTakingMedications(StringUtils.nullSafe(takeMedication));
      }
    });
  }

  /**
   * Copies every field out of the VisitData before the transaction, then writes into the slot
   * chosen by visitId. An id of 2 targets the care-plan slot, 3 the history slot, and any other
   * value the first slot through getVisit. If the chosen slot does not exist, nothing is written
   * at all, including the files.
   */
  public void saveVisit(final VisitData visit, final long visitId) {
    final String intakeId = visit.getIntakeId();
    final String doctorsSpec = visit.getDoctorsSpec();
    final String customContent = visit.getCustomContent();
    final String customUrl = visit.getCustomUrl();
    final String callbackNumber = visit.getCallbackNumber();
    final String reason = visit.getReason();
    final String pharmacyId = visit.getPharmacyId();
    final String pharmacyName = visit.getPharmacyName();
    final String pharmacyAddress = visit.getPharmacyAddress();
    final String pharmacyState = visit.getPharmacyState();
    final String pharmacyCity = visit.getPharmacyCity();
    final String pharmacyZip = visit.getPharmacyZip();
    final String comments = visit.getComments();
    // The stored state is whatever StatePresenter.getStateLongOrAsIs returns for the incoming
    // value, not the raw value.
    final String state = StatePresenter.getStateLongOrAsIs(visit.getVisitState());
    final String country = visit.getVisitCountry();
    final String transactionId = visit.getTransactionId();
    final String status = visit.getStatus();
    final float coPayAmount = visit.getCoPayAmount();
    final FileEntry[] files = visit.getFiles();
    final String attachments = visit.getAttachments();
    final String carePlan = visit.getCarePlan();
    final String visitSummary = visit.getVisitSummary();
    final String diagnosis = visit.getDiagnosis();
    final String prescriptions = visit.getPrescriptions();
    final String assignerName = visit.getAssignerName();
    final String appointmentId = visit.getAppointmentId();
    final String visitSummaryBase64 = visit.getVisitSummaryBase64();
    final String ccdDocument = visit.getCcdDocument();
    final String pdfDocUrl = visit.getPdfUrl();
    final boolean medicalHistoryFormEnabled = visit.isMedicalHistoryFormEnabled();
    // Missing dates fall back to the current time, so a visit written by this method never carries
    // null create or update dates.
    final Date dateCreate = visit.getDateCreate() != null ? visit.getDateCreate() : new Date();
    final Date dateUpdate = visit.getDateUpdate() != null ? visit.getDateUpdate() : new Date();
    final boolean isSurveyFilled = visit.isSurveyFilled();
    final InsuranceData insuranceData = visit.getInsuranceData();
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        Visit savedVisit;
        if (visitId == VISIT_FOR_CARE_PLAN_ID) {
          savedVisit = getVisitProviderNotes();
        }else if (visitId == VISIT_FOR_HISTORY_SUMMARY_ID) {
          savedVisit = getVisitFromHistory();
        } else {
          // Called inside the open write, so a repair performed by getVisit joins this transaction
          // instead of starting its own.
          savedVisit = getVisit();
        }
        if (savedVisit != null) {
          savedVisit.setServiceLine(StringUtils.nullSafe(doctorsSpec));
          savedVisit.setCallBackPhone(StringUtils.nullSafe(callbackNumber));
          Logger.d("setCallBackPhone callbackNumber = %s", callbackNumber);
          savedVisit.setReason(StringUtils.nullSafe(reason));
          savedVisit.setCustomUrl(StringUtils.nullSafe(customUrl));
          savedVisit.setCustomContent(StringUtils.nullSafe(customContent));
          // Decides whether the old attachments' local files are deleted from disk. The second and
          // third slots always delete them. The first slot deletes only when the intake id
          // changes: stored "A" with incoming "A" keeps the files on disk, while stored "A" with
          // incoming "B" deletes them. TextUtils.equals treats two nulls as equal.
          boolean isNeedDeleteFiles = true;
          if (visitId == USER_VISIT_ID) {
            final String prevIntakeId = savedVisit.getIntakeId();
            // The Preferences write is not part of the Realm transaction, so a rollback later in
            // this block leaves the new intake id in Preferences.
            preferences.setIntakeId(intakeId);
            isNeedDeleteFiles = !TextUtils.equals(prevIntakeId, intakeId);
          }
          savedVisit.setIntakeId(StringUtils.nullSafe(intakeId));
          savedVisit.setPharmacy(StringUtils.nullSafe(pharmacyName));
          savedVisit.setPharmacyId(StringUtils.nullSafe(pharmacyId));
          savedVisit.setPharmacyAddress(StringUtils.nullSafe(pharmacyAddress));
          savedVisit.setPharmacyState(StringUtils.nullSafe(pharmacyState));
          savedVisit.setPharmacyCity(StringUtils.nullSafe(pharmacyCity));
          savedVisit.setPharmacyZipCode(StringUtils.nullSafe(pharmacyZip));
          savedVisit.setComments(StringUtils.nullSafe(comments));
          savedVisit.setTransactionId(StringUtils.nullSafe(transactionId));
          savedVisit.setStatus(StringUtils.nullSafe(status));
          savedVisit.setCoPayAmount(coPayAmount);
          // A positive co-pay clears any coupon code; a co-pay of 0 leaves the existing coupon in
          // place.
          if (coPayAmount > 0) {
            savedVisit.setCouponCode("");
          }
          // These fields, unlike those above, are stored without StringUtils.nullSafe, so a null
          // from the VisitData is passed to the setter unchanged.
          savedVisit.setCarePlan(carePlan);
          savedVisit.setVisitSummary(visitSummary);
          savedVisit.setDiagnosis(diagnosis);
          savedVisit.setPrescriptions(prescriptions);
          savedVisit.setAssignerName(assignerName);
          savedVisit.setDateCreate(dateCreate);
          savedVisit.setDateUpdate(dateUpdate);
          savedVisit.setCountry(country);
          savedVisit.setState(state);
          savedVisit.setVisitSummaryBase64(visitSummaryBase64);
          savedVisit.setCcdDocument(ccdDocument);
          savedVisit.setPdfUrl(pdfDocUrl);
          savedVisit.setMedicalHistoryFormEnabled(medicalHistoryFormEnabled);
          savedVisit.setAttachments(attachments);
          savedVisit.setSurveyFilled(isSurveyFilled);
          savedVisit.setAppointmentId(appointmentId);
          // Without insurance data, the previously stored insurance fields are kept.
          if (insuranceData != null) {
            savedVisit.setInsuranceMemberId(insuranceData.getMemberId());
            savedVisit.setInsurancePlan(insuranceData.getInsurancePlan());
            savedVisit.setInsuranceFirstName(insuranceData.getFirstName());
            savedVisit.setInsuranceLastName(insuranceData.getLastName());
            savedVisit.setInsuranceBirthdate(insuranceData.getBirthdate());
            savedVisit.setInsuranceHolder(insuranceData.getSelectedInsuranceHolder());
            savedVisit.setInsuranceHolderOther(insuranceData.getInsuranceHolderOther());
          }
          // Existing links are always cleared before the incoming files are added, so the list
          // ends up mirroring the VisitData. Clearing a managed RealmList removes only the links,
          // not the RealmFileEntry objects themselves.
          RealmList<RealmFileEntry> realmFiles = savedVisit.getFiles();
          if (realmFiles == null) {
            realmFiles = new RealmList<>();
          }else if (!realmFiles.isEmpty()) {
            if (isNeedDeleteFiles) {
              for (RealmFileEntry realmFileEntry : realmFiles) {
                FileUtils.deleteFileFromDir(realmFileEntry.getFileName());
              }
            }
            realmFiles.clear();
          }
          if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
              final FileEntry fileData = files[i];
              Logger.d("fileName = " + fileData.getFileName());
              Logger.d("fileLink = " + fileData.getUrl());
              // The third constructor argument is true exactly when the entry arrived with a
              // non-empty URL.
              realmFiles.add(new RealmFileEntry(fileData.getUrl(), fileData.getFileName(), !TextUtils.isEmpty(fileData.getUrl())));
            }
          }
        }
      }
    });
  }

  /**
   * Resets the first slot field by field and deletes its attachments from disk. Fields not listed
   * here, such as the minor names and the attachment-disabled flag, keep their values. Because it
   * goes through getVisit, it may first repair a missing first slot.
   */
  public void clearVisitData() {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        Visit visit = getVisit();
        if (visit != null) {
          visit.setServiceLine("");
          visit.setChiefComplaintCode("");
          visit.setMedicalHistoryFormEnabled(false);
          visit.setFormType("");
          visit.setCustomContent("");
          visit.setCustomUrl("");
          visit.setReason("");
          visit.setComments("");
          visit.setCallBackPhoneUpdated(false);
          visit.setCallBackPhone("");
          visit.setCouponCode("");
          visit.setIntakeId("");
          // The intake id mirrored in Preferences is cleared together with the stored one; this
          // happens only when the first slot exists.
          preferences.setIntakeId(null);
          visit.setPharmacyEnabled(false);
          visit.setPharmacyState("");
          visit.setPharmacyCity("");
          visit.setPharmacyZipCode("");
          visit.setPharmacy("");
          visit.setPharmacyId("");
          visit.setPharmacyAddress("");
          visit.setTransactionId("");
          visit.setStatus("");
          visit.setCoPayAmount(0);
          visit.setCarePlan("");
          visit.setVisitSummary("");
          visit.setDiagnosis("");
          visit.setPrescriptions("");
          visit.setCountry("");
          visit.setSurveyFilled(false);
          visit.setAppointmentId("");
          visit.setState("");
          visit.setCity("");
          visit.setZipCode("");
          visit.setAssignerName("");
          visit.setVisitSummaryBase64("");
          visit.setCcdDocument("");
          visit.setPdfUrl("");
          visit.setAttachments(null);
          visit.setDateCreate(null);
          visit.setDateUpdate(null);
          visit.setInsuranceEnabled(false);
          visit.setInsuranceMemberId("");
          visit.setInsurancePlan("");
          visit.setInsuranceFirstName("");
          visit.setInsuranceLastName("");
          visit.setInsuranceBirthdate(null);
          visit.setInsuranceHolder("");
          visit.setInsuranceHolderOther("");
          visit.setNotEmergencyVisit(false);
          visit.setFacilityId("");
          visit.setFacilityName("");
          visit.setFacilityAddress1("");
          visit.setFacilityAddress2("");
          visit.setUsedFacilityCountry(false);
          visit.setUsedFacilityState(false);

          // Disk files are deleted while the list still holds their names; clearing first would
          // lose the names.
          RealmList<RealmFileEntry> realmFiles = visit.getFiles();
          if (realmFiles != null && !realmFiles.isEmpty()) {
            for (RealmFileEntry realmFileEntry : realmFiles) {
              FileUtils.deleteFileFromDir(realmFileEntry.getFileName());
            }
            realmFiles.clear();
          }
        }
      }
    });
  }

  /**
   * Performs the same reset as clearVisitData on the care-plan slot. Preferences is not touched,
   * and the visit summary PDF is deleted as well, but only when the slot exists.
   */
  public void clearVisitProviderNotes() {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        Visit visit = getVisitProviderNotes();
        if (visit != null) {
          visit.setServiceLine("");
          visit.setChiefComplaintCode("");
          visit.setMedicalHistoryFormEnabled(false);
          visit.setFormType("");
          visit.setCustomContent("");
          visit.setCustomUrl("");
          visit.setReason("");
          visit.setComments("");
          visit.setCallBackPhoneUpdated(false);
          visit.setCallBackPhone("");
          visit.setCouponCode("");
          visit.setIntakeId("");
          visit.setPharmacyEnabled(false);
          visit.setPharmacyState("");
          visit.setPharmacyCity("");
          visit.setPharmacy("");
          visit.setPharmacyId("");
          visit.setPharmacyZipCode("");
          visit.setPharmacyAddress("");
          visit.setTransactionId("");
          visit.setStatus("");
          visit.setCoPayAmount(0);
          visit.setCarePlan("");
          visit.setVisitSummary("");
          visit.setDiagnosis("");
          visit.setPrescriptions("");
          visit.setCountry("");
          visit.setSurveyFilled(false);
          visit.setAppointmentId("");
          visit.setState("");
          visit.setCity("");
          visit.setZipCode("");
          visit.setAssignerName("");
          visit.setVisitSummaryBase64("");
          visit.setCcdDocument("");
          visit.setPdfUrl("");
          visit.setAttachments(null);
          visit.setDateCreate(null);
          visit.setDateUpdate(null);
          visit.setInsuranceEnabled(false);
          visit.setInsuranceMemberId("");
          visit.setInsurancePlan("");
          visit.setInsuranceFirstName("");
          visit.setInsuranceLastName("");
          visit.setInsuranceBirthdate(null);
          visit.setInsuranceHolder("");
          visit.setInsuranceHolderOther("");
          visit.setNotEmergencyVisit(false);
          visit.setFacilityId("");
          visit.setFacilityName("");
          visit.setFacilityAddress1("");
          visit.setFacilityAddress2("");
          visit.setUsedFacilityCountry(false);
          visit.setUsedFacilityState(false);

          RealmList<RealmFileEntry> realmFiles = visit.getFiles();
          if (realmFiles != null && !realmFiles.isEmpty()) {
            for (RealmFileEntry realmFileEntry : realmFiles) {
              FileUtils.deleteFileFromDir(realmFileEntry.getFileName());
            }
            realmFiles.clear();
          }
          FileUtils.deleteVisitSummaryPdf();
        }
      }
    });
  }

  /**
   * Performs the same reset on the history slot.
   */
  public void clearVisitHistory() {

    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        Visit visit = getVisitFromHistory();
        if (visit != null) {
          visit.setServiceLine("");
          visit.setChiefComplaintCode("");
          visit.setMedicalHistoryFormEnabled(false);
          visit.setFormType("");
          visit.setCustomContent("");
          visit.setCustomUrl("");
          visit.setReason("");
          visit.setComments("");
          visit.setCallBackPhoneUpdated(false);
          visit.setCallBackPhone("");
          visit.setCouponCode("");
          visit.setIntakeId("");
          visit.setPharmacyEnabled(false);
          visit.setPharmacyState("");
          visit.setPharmacyCity("");
          visit.setPharmacy("");
          visit.setPharmacyId("");
          visit.setPharmacyZipCode("");
          visit.setPharmacyAddress("");
          visit.setTransactionId("");
          visit.setStatus("");
          visit.setCoPayAmount(0);
          visit.setCarePlan("");
          visit.setVisitSummary("");
          visit.setDiagnosis("");
          visit.setPrescriptions("");
          visit.setCountry("");
          visit.setSurveyFilled(false);
          visit.setAppointmentId("");
          visit.setState("");
          visit.setCity("");
          visit.setZipCode("");
          visit.setAssignerName("");
          visit.setVisitSummaryBase64("");
          visit.setCcdDocument("");
          visit.setPdfUrl("");
          visit.setAttachments(null);
          visit.setDateCreate(null);
          visit.setDateUpdate(null);
          visit.setInsuranceEnabled(false);
          visit.setInsuranceMemberId("");
          visit.setInsurancePlan("");
          visit.setInsuranceFirstName("");
          visit.setInsuranceLastName("");
          visit.setInsuranceBirthdate(null);
          visit.setInsuranceHolder("");
          visit.setInsuranceHolderOther("");
          visit.setNotEmergencyVisit(false);
          visit.setFacilityId("");
          visit.setFacilityName("");
          visit.setFacilityAddress1("");
          visit.setFacilityAddress2("");
          visit.setUsedFacilityCountry(false);
          visit.setUsedFacilityState(false);

          RealmList<RealmFileEntry> realmFiles = visit.getFiles();
          if (realmFiles != null && !realmFiles.isEmpty()) {
            for (RealmFileEntry realmFileEntry : realmFiles) {
              FileUtils.deleteFileFromDir(realmFileEntry.getFileName());
            }
            realmFiles.clear();
          }
        }
        // Sits outside the null check, so the visit summary PDF is deleted even when the history
        // slot is missing.
        FileUtils.deleteVisitSummaryPdf();
      }
    });
  }

  /**
   * Blanks the payment fields but keeps the record, so later updatePayment calls still have an
   * object to write to.
   */
  public void clearPaymentData() {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        Payment payment = getPayment();
        if (payment != null) {
          payment.setFirstName("");
          payment.setLastName("");
          payment.setAddress1("");
          payment.setAddress2("");
          payment.setCity("");
          payment.setState("");
          payment.setCountry("");
          payment.setZipCode("");
          payment.setCardType("");
          payment.setCardNumber("");
          payment.setUseProfileAddress(false);
        }
      }
    });
  }

  /**
   * Runs as two separate transactions: a failure in the payment reset does not undo the visit
   * reset.
   */
  public void clearVisitAndPaymentData() {
    clearVisitData();
    clearPaymentData();
  }

  /**
   * Creates the Profile keyed by username and all the single records the other methods rely on, in
   * one transaction. createObject with a primary key that already exists throws, so on a database
   * that already holds this profile or these slots the whole block is cancelled and nothing from
   * this call is stored.
   */
  public void performLogin(final String username,
                           final String password,
                           final String ssoToken,
                           final UserData userData) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        boolean isBirthSet = userData.getBirthDate() != null;
        Profile profile = realm.createObject(Profile.class, username);
        profile.setPassword(password);
        profile.setSsoToken(ssoToken);
        profile.setUserId(userData.getUserId());
        profile.setFirstName(StringUtils.nullSafe(userData.getFirstName()));
        profile.setLastName(StringUtils.nullSafe(userData.getLastName()));
        profile.setEmail(StringUtils.nullSafe(userData.getEmail()));
        profile.setBirthSet(isBirthSet);
        // The birth date is stored as epoch milliseconds. When none is supplied, the current time
        // is stored and birthSet is false, so readers must check birthSet before trusting the
        // date.
        profile.setBirthDate((isBirthSet ? userData.getBirthDate() : new Date()).getTime());
        profile.setTermsOfUseAgreed(userData.isTermsOfUseAgreed());
        profile.setSex(StringUtils.nullSafe(userData.getSex()));
        profile.setAddress1(StringUtils.nullSafe(userData.getAddress1()));
        profile.setAddress2(StringUtils.nullSafe(userData.getAddress2()));
        profile.setCity(StringUtils.nullSafe(userData.getCity()));
        profile.setStateInfo(StringUtils.nullSafe(userData.getState()));
        profile.setZipCode(StringUtils.nullSafe(userData.getZipCode()));
        profile.setCellPhone(StringUtils.nullSafe(userData.getCellPhone()));
        profile.setHomePhone(StringUtils.nullSafe(userData.getHomePhone()));
        profile.setPhotoUrl(StringUtils.nullSafe(userData.getPhotoUrl()));
        profile.setPreferedLanguageCode(StringUtils.nullSafe(userData.getPreferedLanguageCode()));

        // A supplied country wins. Otherwise "United States" is set only when
        // StatePresenter.getUsStateFullName returns a non-empty name for the stored state, and the
        // country is left unset in every other case.
        if (!TextUtils.isEmpty(userData.getCountry())) {
          profile.setCountry(userData.getCountry());
        } else {
          if (!TextUtils.isEmpty(StatePresenter.getUsStateFullName(profile.getStateInfo()))) {
            profile.setCountry("United States");
          }
        }
        // Creates the three visit slots plus one Tokbox (string key "1"), one Payment (numeric key
        // 1) and one MedicalHistory (no key), the records that the singleton getters and the saveX
        // methods later read.
        realm.createObject(Visit.class, USER_VISIT_ID);
        realm.createObject(Visit.class, VISIT_FOR_CARE_PLAN_ID);
        realm.createObject(Visit.class, VISIT_FOR_HISTORY_SUMMARY_ID);
        realm.createObject(Tokbox.class, String.valueOf(1));
        realm.createObject(Payment.class, 1);
        realm.createObject(MedicalHistory.class);
      }
    });
  }

  /**
   * Returns the first Profile, or null when no Realm is open or none was stored.
   */
  public Profile getProfile() {
    return realm != null ? realm.where(Profile.class).findFirst() : null;
  }

  /**
   * Returns null before performLogin or saveMedicalHistory has created the record.
   */
  public MedicalHistory getMedicalHistory() {
    return realm != null ? realm.where(MedicalHistory.class).findFirst() : null;
  }

  /**
   * If no visit has id 1, the first stored visit is copied under that id and the care-plan and
   * history slots (2 and 3) are created when missing. Inside an open transaction this joins it,
   * otherwise it opens its own.
   */
  public Visit getVisit() {
    // The first slot is looked up by primary key; every other path in this method runs only when
    // that lookup fails.
    Visit visit = realm != null ? realm.where(Visit.class).equalTo("id", USER_VISIT_ID).findFirst() : null;
    if (visit == null) {
      // Falls back to whatever visit findFirst returns, without any ordering, and uses it as the
      // template for the missing first slot.
      visit = realm != null ? realm.where(Visit.class).findFirst() : null;
      if (visit != null) {
        final Visit defaultVisit = visit;
        Realm.Transaction repair = new Realm.Transaction() {
          @Override
          public void execute(Realm realm) {
            // copyFromRealm returns a detached copy, so changing its id leaves the source record
            // untouched; Realm does not allow changing the primary key of a managed object.
            // insertOrUpdate then stores the copy as a new record under id 1.
            Visit userVisit = realm.copyFromRealm(defaultVisit);
            userVisit.setId(USER_VISIT_ID);
            realm.insertOrUpdate(userVisit);
            if (realm.where(Visit.class).equalTo("id", VISIT_FOR_CARE_PLAN_ID).findFirst() == null) {
              realm.createObject(Visit.class, VISIT_FOR_CARE_PLAN_ID);
            }
            if (realm.where(Visit.class).equalTo("id", VISIT_FOR_HISTORY_SUMMARY_ID).findFirst() == null) {
              realm.createObject(Visit.class, VISIT_FOR_HISTORY_SUMMARY_ID);
            }

          }
        };
        // Nested write transactions are not allowed, so when a caller such as saveVisit already
        // holds the write, the repair runs inline; otherwise it gets its own transaction.
        if (realm.isInTransaction()) {
          repair.execute(realm);
        } else {
          performTransaction(repair);
        }
        // The copy written above is unmanaged, so the managed record is looked up again. If the
        // repair was cancelled, the template visit found earlier is returned instead.
        Visit repaired = realm.where(Visit.class).equalTo("id", USER_VISIT_ID).findFirst();
        if (repaired != null) {
          visit = repaired;
        }
      }
    }
    return visit;
  }

  /**
   * Returns null when no Realm is open or the slot was never created.
   */
  public Visit getVisitProviderNotes() {
    return realm != null ? realm.where(Visit.class)
            .equalTo("id", VISIT_FOR_CARE_PLAN_ID)
            .findFirst() : null;
  }

  public Visit getVisitFromHistory() {
    return realm != null ? realm.where(Visit.class)
            .equalTo("id", VISIT_FOR_HISTORY_SUMMARY_ID)
            .findFirst() : null;
  }

  /**
   * Prefers the care-plan slot, but only when it holds a non-empty intake id; otherwise it returns
   * the first slot, which getVisit may repair.
   */
  public Visit getVisitForProviderNotes() {
    Visit visitProviderNote = getVisitProviderNotes();
    if (visitProviderNote == null || TextUtils.isEmpty(visitProviderNote.getIntakeId())) {
      visitProviderNote = getVisit();
    }
    return visitProviderNote;
  }

  /**
   * Clears the care-plan slot only when it holds an intake id, so an empty slot and the visit
   * summary PDF are left alone.
   */
  public void clearVisitForProviderNotes() {
    Visit visitProviderNote = getVisitProviderNotes();
    if (visitProviderNote != null && !TextUtils.isEmpty(visitProviderNote.getIntakeId())) {
      clearVisitProviderNotes();
    }
  }

  /**
   * The history reset, and with it the PDF deletion, runs only when the history slot exists and
   * holds an intake id.
   */
  public void clearVisitForHistory() {
    Visit historyVisit = getVisitFromHistory();
    if (historyVisit != null && !TextUtils.isEmpty(historyVisit.getIntakeId())) {
      clearVisitHistory();
    }
  }


  /**
   * Returns the single record written by saveTokboxData, or null before performLogin.
   */
  public Tokbox getTokbox() {
    return realm != null ? realm.where(Tokbox.class).findFirst() : null;
  }

  /**
   * Returns the single payment record created by performLogin, or null before it or when no Realm
   * is open.
   */
  public Payment getPayment() {
    return realm != null ? realm.where(Payment.class).findFirst() : null;
  }

  /**
   * Each updatePayment method sets one field of a payment the caller already holds and stores the
   * value as given, with no StringUtils.nullSafe step.
   */
  public void updatePaymentFirstName(final Payment payment, final String value) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        payment.setFirstName(value);
      }
    });
  }

  public void updatePaymentLastName(final Payment payment, final String value) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        payment.setLastName(value);
      }
    });
  }

  public void updatePaymentAddress1(final Payment payment, final String value) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        payment.setAddress1(value);
      }
    });
  }

  public void updatePaymentAddress2(final Payment payment, final String value) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        payment.setAddress2(value);
      }
    });
  }

  public void updatePaymentCity(final Payment payment, final String value) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        payment.setCity(value);
      }
    });
  }

  public void updatePaymentState(final Payment payment, final String value) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        payment.setState(value);
      }
    });
  }

  public void updatePaymentCountry(final Payment payment, final String value) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        payment.setCountry(value);
      }
    });
  }

  public void updatePaymentZipCode(final Payment payment, final String value) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        payment.setZipCode(value);
      }
    });
  }

  public void updatePaymentCardType(final Payment payment, final String value) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        payment.setCardType(value);
      }
    });
  }

  public void updatePaymentCardNumber(final Payment payment, final String value) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        payment.setCardNumber(value);
      }
    });
  }

  public void updatePaymentUseProfile(final Payment payment, final boolean value) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        payment.setUseProfileAddress(value);
      }
    });
  }


  /**
   * The raw intake id, null included, also goes to Preferences, while the stored field goes
   * through StringUtils.nullSafe. Like the Preferences write in saveVisit, this one is not undone
   * by a cancelled transaction.
   */
  public void updateVisitIntakeCoPayStatus(final Visit visit, final String intakeId, final float coPayAmount, final String status, final String transactionId) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setIntakeId(StringUtils.nullSafe(intakeId));
        preferences.setIntakeId(intakeId);
        visit.setCoPayAmount(coPayAmount);
        visit.setStatus(StringUtils.nullSafe(status));
        visit.setTransactionId(StringUtils.nullSafe(transactionId));
      }
    });

  }

  /**
   * Each insurance update writes one field of the given visit. Strings pass through
   * StringUtils.nullSafe; the birth date is stored as given and may be null.
   */
  public void updateInsuranceFirstName(final Visit visit, final String firstName) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setInsuranceFirstName(StringUtils.nullSafe(firstName));
      }
    });
  }

  public void updateInsuranceLastName(final Visit visit, final String lastName) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setInsuranceLastName(StringUtils.nullSafe(lastName));
      }
    });
  }

  public void updateInsuranceBirthdate(final Visit visit, final Date date) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setInsuranceBirthdate(date);
      }
    });
  }

  public void updateInsuranceMemberId(final Visit visit, final String memberId) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setInsuranceMemberId(StringUtils.nullSafe(memberId));
      }
    });
  }

  public void updateInsurancePlan(final Visit visit, final String plan) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setInsurancePlan(StringUtils.nullSafe(plan));
      }
    });
  }

  public void updateInsuranceHolder(final Visit visit, final String holder) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setInsuranceHolder(StringUtils.nullSafe(holder));
      }
    });
  }

  public void updateInsuranceHolderOther(final Visit visit, final String holderOther) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setInsuranceHolderOther(StringUtils.nullSafe(holderOther));
      }
    });
  }

  /**
   * The visit-level setters from here on each open their own transaction, so setting several
   * fields costs several commits and a failure in one leaves the others applied.
   */
  public void updateVisitReason(final Visit visit, final String reason) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setReason(StringUtils.nullSafe(reason));
      }
    });
  }

  public void updateVisitNotEmergency(final Visit visit, final boolean notEmergency) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setNotEmergencyVisit(notEmergency);
      }
    });
  }

  public void updateVisitComments(final Visit visit, final String comments) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setComments(StringUtils.nullSafe(comments));
      }
    });
  }

  /**
   * The two overloads take the key and the URL in opposite positions; this one maps them by name
   * and keeps the local file name.
   */
  public void updateVisitFileUploadedUrl(final RealmFileEntry fileEntry, final String uploadedKey, final String photoUrl) {
    updateVisitFileUploadedUrl(fileEntry, photoUrl, uploadedKey, false);
  }

  /**
   * A null entry is ignored. Otherwise the entry is always marked uploaded, and its local URL is
   * erased only when requested.
   */
  public void updateVisitFileUploadedUrl(final RealmFileEntry fileEntry, final String photoUrl, final String uploadedKey, final boolean eraseLocalName) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        if (fileEntry != null) {
          fileEntry.setServerFileUrl(photoUrl);
          fileEntry.setKey(uploadedKey);
          if (eraseLocalName) {
            fileEntry.setLocalFileUrl(null);
          }
          fileEntry.setUploaded(true);
        }
      }
    });
  }

  /**
   * Changes only the uploaded flag; the URLs and key are left as they are.
   */
  public void updateVisitFileUploaded(final RealmFileEntry fileEntry, final boolean uploaded) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        fileEntry.setUploaded(uploaded);
      }
    });
  }

  /**
   * A null entry is ignored; the local URL is stored as given.
   */
  public void updateVisitFileLocalUrl(final RealmFileEntry fileEntry, final String localPhotoUrl) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        if (fileEntry != null) {
          fileEntry.setLocalFileUrl(localPhotoUrl);
        }
      }
    });
  }

  /**
   * Appends the entry to the visit's file list inside the transaction.
   */
  public void addVisitFile(final Visit visit, final RealmFileEntry realmFileEntry) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        RealmList<RealmFileEntry> visitFiles = visit.getFiles();
        if (visitFiles == null) {
          visitFiles = new RealmList<>();
        }
        visitFiles.add(realmFileEntry);
      }
    });
  }

  /**
   * The one-element array carries the result out of the anonymous transaction. Only entries with a
   * non-empty local URL are removed. The result is false when no Realm is open, the list is null,
   * the local URL is empty or the entry is not in the list. The disk file is deleted only after
   * its link was actually removed.
   */
  public boolean removeVisitFile(final Visit visit, final RealmFileEntry realmFile) {
    final boolean[] removeResult = new boolean[1];
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        RealmList<RealmFileEntry> visitFiles = visit.getFiles();
        if (visitFiles != null) {
          if (!TextUtils.isEmpty(realmFile.getLocalFileUrl())) {
            final boolean isDeleteFromList = visitFiles.remove(realmFile);
            removeResult[0] = isDeleteFromList;
            if (isDeleteFromList) {
              FileUtils.deleteFileFromDir(realmFile.getFileName());
            }
          }
        }
      }
    });
    return removeResult[0];
  }

  /**
   * Deletes every attached file from disk and clears the links, then assigns an empty list, so the
   * visit always ends with an empty, non-null file list.
   */
  public void clearVisitFiles(final Visit visit) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        RealmList<RealmFileEntry> visitFiles = visit.getFiles();
        if (visitFiles != null && !visitFiles.isEmpty()) {
          for (RealmFileEntry realmFileEntry : visitFiles) {
            FileUtils.deleteFileFromDir(realmFileEntry.getFileName());
          }
          visitFiles.clear();
        }
        visit.setFiles(new RealmList<RealmFileEntry>());
      }
    });
  }

  public void updateVisitCouponCode(final Visit visit, final String couponCode) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setCouponCode(StringUtils.nullSafe(couponCode));
      }
    });
  }

  /**
   * Also raises the callback-phone-updated flag, which only clearVisitData and its two siblings
   * reset; saveVisit writes the phone without touching the flag.
   */
  public void updateVisitCallbackPhone(final Visit visit, final String phone) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setCallBackPhone(StringUtils.nullSafe(phone));
        visit.setCallBackPhoneUpdated(true);
        Logger.d("updateVisitCallbackPhone callbackNumber = %s", phone);
      }
    });
  }

  public void updateVisitSurveyFilled(final Visit visit, final boolean isFilled) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setSurveyFilled(isFilled);
      }
    });
  }

  /**
   * Writes only country and state. The overload below also replaces the facility, the addresses,
   * the city and the zip.
   */
  public void updateVisitLocation(final Visit visit, final String country, final String state) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setCountry(StringUtils.nullSafe(country));
        visit.setState(StringUtils.nullSafe(state));
      }
    });
  }

  /**
   * A null facility blanks the facility id and name, while the address and location fields are
   * written from the arguments either way.
   */
  public void updateVisitLocation(final Visit visit, final FacilitiesModel facility, final String address1, final String address2,
                                  final String country, final String state, final String city, final String zip) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        if (facility != null) {
          visit.setFacilityId(StringUtils.nullSafe(facility.getId()));
          visit.setFacilityName(StringUtils.nullSafe(facility.getName()));
        } else {
          visit.setFacilityId("");
          visit.setFacilityName("");
        }
        visit.setFacilityAddress1(StringUtils.nullSafe(address1));
        visit.setFacilityAddress2(StringUtils.nullSafe(address2));
        visit.setCountry(StringUtils.nullSafe(country));
        visit.setState(StringUtils.nullSafe(state));
        visit.setCity(StringUtils.nullSafe(city));
        visit.setZipCode(StringUtils.nullSafe(zip));
      }
    });
  }

  /**
   * Sets only the country; state, city and facility are left as they are.
   */
  public void updateVisitCountry(final Visit visit, final String country) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setCountry(StringUtils.nullSafe(country));
      }
    });
  }

  /**
   * Each of these two methods records one flag on the visit and changes nothing else.
   */
  public void updateVisitUsedFacilityCountry(final Visit visit, final boolean countryUsed) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setUsedFacilityCountry(countryUsed);
      }
    });
  }

  public void updateVisitUsedFacilityState(final Visit visit, final boolean stateUsed) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setUsedFacilityState(stateUsed);
      }
    });
  }

  /**
   * Stores the state as given after StringUtils.nullSafe, with none of the StatePresenter
   * conversion that saveVisit applies.
   */
  public void updateVisitState(final Visit visit, final String state) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setState(StringUtils.nullSafe(state));
      }
    });
  }

  public void updateVisitCity(final Visit visit, final String city) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setCity(StringUtils.nullSafe(city));
      }
    });
  }

  /**
   * These profile flags are stored directly on the profile the caller passes in.
   */
  public void updateUseMyLocationVisit(final Profile profile, final boolean useMyLocation) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        profile.setUseMyLocationVisit(useMyLocation);
      }
    });
  }

  public void updateUseMyLocationPharmacy(final Profile profile, final boolean useMyLocation) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        profile.setUseMyLocationPharmacy(useMyLocation);
      }
    });
  }

  /**
   * Sets the same field as updateTermsOfUse.
   */
  public void updateAgreeTermOfService(final Profile profile, final boolean agreeTermOfService) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        profile.setTermsOfUseAgreed(agreeTermOfService);
      }
    });
  }

  /**
   * Blanks the six pharmacy fields but leaves pharmacyEnabled and the visit's own city unchanged.
   */
  public void resetVisitPharmacy(final Visit visit) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setPharmacyId("");
        visit.setPharmacy("");
        visit.setPharmacyAddress("");
        visit.setPharmacyCity("");
        visit.setPharmacyState("");
        visit.setPharmacyZipCode("");
      }
    });
  }

  /**
   * Besides the pharmacy fields, copies the pharmacy city into the visit city. Values are stored
   * as given, without StringUtils.nullSafe.
   */
  public void updateVisitPharmacy(final Visit visit, final PharmacyData pharmacyData) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setPharmacy(pharmacyData.getName());
        visit.setPharmacyId(pharmacyData.getPharmacyId());
        visit.setPharmacyState(pharmacyData.getState());
        visit.setPharmacyCity(pharmacyData.getCity());
        visit.setCity(pharmacyData.getCity());
        visit.setPharmacyZipCode(pharmacyData.getZip());
        visit.setPharmacyAddress(pharmacyData.getAddress1());
      }
    });
  }

  /**
   * A null facility makes this a no-op; clearVisitFacility is the way to blank the fields.
   */
  public void updateVisitFacilityFull(final Visit visit, final FacilitiesModel facility) {
    if (facility != null) {
      performTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          visit.setFacilityId(facility.getId());
          visit.setFacilityName(facility.getName());
        }
      });
    }
  }

  public void clearVisitFacility(final Visit visit) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setFacilityId("");
        visit.setFacilityName("");
      }
    });
  }

  /**
   * The two facility address setters store their values as given, without StringUtils.nullSafe.
   */
  public void updateVisitFacilityAddress1(final Visit visit, final String address1) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setFacilityAddress1(address1);
      }
    });
  }

  public void updateVisitFacilityAddress2(final Visit visit, final String address2) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setFacilityAddress2(address2);
      }
    });
  }

  /**
   * Unlike the PharmacyData overload, this one leaves the visit city unchanged.
   */
  public void updateVisitPharmacy(final Visit visit, final PharmacyDetailsData pharmacyData) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setPharmacy(pharmacyData.getPharmacyName());
        visit.setPharmacyId(pharmacyData.getPharmacyId());
        visit.setPharmacyState(pharmacyData.getPharmacyState());
        visit.setPharmacyCity(pharmacyData.getPharmacyCity());
        visit.setPharmacyZipCode(pharmacyData.getPharmacyZip());
        visit.setPharmacyAddress(pharmacyData.getPharmacyAddress());
      }
    });
  }

  /**
   * Handles a pharmacy known only by name and place: id, address and zip are blanked, and the city
   * is copied into the visit city as well.
   */
  public void updateVisitPharmacy(final Visit visit, final String pharmacy, final String pharmacyCity, final String pharmacyState) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setPharmacy(StringUtils.nullSafe(pharmacy));
        visit.setPharmacyId("");
        visit.setPharmacyState(StringUtils.nullSafe(pharmacyState));
        visit.setPharmacyCity(StringUtils.nullSafe(pharmacyCity));
        visit.setCity(StringUtils.nullSafe(pharmacyCity));
        visit.setPharmacyAddress("");
        visit.setPharmacyZipCode("");
      }
    });
  }

  /**
   * The pharmacy state and zip setters each write one field after StringUtils.nullSafe.
   */
  public void updateVisitPharmacyState(final Visit visit, final String state) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setPharmacyState(StringUtils.nullSafe(state));
      }
    });
  }

  public void updateVisitPharmacyZip(final Visit visit, final String zip) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setPharmacyZipCode(StringUtils.nullSafe(zip));
      }
    });
  }

  /**
   * Sets only the photo URL, with null turned into a safe value by StringUtils.nullSafe.
   */
  public void updateProfilePhotoUrl(final Profile profile, final String photoUrl) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        profile.setPhotoUrl(StringUtils.nullSafe(photoUrl));
      }
    });
  }

  /**
   * Stores both names as given, then passes the visit to insertOrUpdate, which no other setter in
   * this class does.
   */
  public void updateVisitMinorName(final Visit visit, final String firstName, final String lastName) {
    performTransaction(realm -> {
      visit.setMinorName(firstName);
      visit.setMinorLastName(lastName);
      realm.insertOrUpdate(visit);
    });
  }

  /**
   * Applies the same mapping as performLogin, but user id, password and SSO token are kept. An
   * empty country leaves the stored one unchanged with no state-based fallback, the language code
   * is stored without StringUtils.nullSafe, and the minor flag is also written.
   */
  public void updateProfile(final Profile profile, final UserData userData) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        final boolean isBirthSet = userData.getBirthDate() != null;
        profile.setFirstName(StringUtils.nullSafe(userData.getFirstName()));
        profile.setLastName(StringUtils.nullSafe(userData.getLastName()));
        profile.setEmail(StringUtils.nullSafe(userData.getEmail()));
        profile.setBirthSet(isBirthSet);
        profile.setBirthDate((isBirthSet ? userData.getBirthDate() : new Date()).getTime());
        profile.setSex(StringUtils.nullSafe(userData.getSex()));
        profile.setAddress1(StringUtils.nullSafe(userData.getAddress1()));
        profile.setAddress2(StringUtils.nullSafe(userData.getAddress2()));
        profile.setCity(StringUtils.nullSafe(userData.getCity()));
        profile.setStateInfo(StringUtils.nullSafe(userData.getState()));
        profile.setZipCode(StringUtils.nullSafe(userData.getZipCode()));
        profile.setCellPhone(StringUtils.nullSafe(userData.getCellPhone()));
        profile.setHomePhone(StringUtils.nullSafe(userData.getHomePhone()));
        profile.setPhotoUrl(StringUtils.nullSafe(userData.getPhotoUrl()));
        profile.setTermsOfUseAgreed(userData.isTermsOfUseAgreed());
        profile.setPreferedLanguageCode(userData.getPreferedLanguageCode());
        profile.setMinor(userData.isPatientMinor());
        if (!TextUtils.isEmpty(userData.getCountry())) {
          profile.setCountry(userData.getCountry());
        }
      }
    });
  }

  /**
   * Sets only the profile country; the stored state is left unchanged.
   */
  public void updateProfileCountry(final Profile profile, final String country) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        profile.setCountry(StringUtils.nullSafe(country));
      }
    });

  }

  /**
   * Sets only the profile state; the country is left unchanged.
   */
  public void updateProfileState(final Profile profile, final String state) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        profile.setStateInfo(StringUtils.nullSafe(state));
      }
    });
  }

  /**
   * The setters from here down mostly write one visit field each; string values pass through
   * StringUtils.nullSafe except the chief complaint code and appointment id.
   */
  public void updateVisitServiceLine(final Visit visit, final String serviceLine) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setServiceLine(StringUtils.nullSafe(serviceLine));
      }
    });
  }

  public void updateVisitMedicalHistoryEnabled(final Visit visit, final boolean enabled) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setMedicalHistoryFormEnabled(enabled);
      }
    });
  }

  public void updateVisitFormType(final Visit visit, final String formType) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setFormType(StringUtils.nullSafe(formType));
      }
    });
  }

  /**
   * The attachment-disabled flag is not reset by clearVisitData, clearVisitProviderNotes or
   * clearVisitHistory.
   */
  public void updateVisitAttachmentDisabled(final Visit visit, final boolean attachmentDisabled) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setAttachmentDisabled(attachmentDisabled);
      }
    });
  }

  public void updateVisitCustomContent(final Visit visit, final String customContent) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setCustomContent(StringUtils.nullSafe(customContent));
      }
    });
  }

  public void updateVisitInsuranceEnabled(final Visit visit, final boolean insuranceEnabled) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setInsuranceEnabled(insuranceEnabled);
      }
    });
  }

  public void updateVisitPharmacyEnabled(final Visit visit, final boolean pharmacyEnabled) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setPharmacyEnabled(pharmacyEnabled);
      }
    });
  }

  public void updateVisitChiefComplaintCode(final Visit visit, final String chiefComplaintCode) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setChiefComplaintCode(chiefComplaintCode);
      }
    });
  }

  public void updateVisitCustomUrl(final Visit visit, final String customUrl) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setCustomUrl(StringUtils.nullSafe(customUrl));
      }
    });
  }

  public void updateVisitFromAppointmentId(final Visit visit, final String appointmentId) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setAppointmentId(appointmentId);
      }
    });
  }

  /**
   * Unlike saveVisit, changing the amount here leaves the coupon code as it is.
   */
  public void updateVisitCoPayAmount(final Visit visit, final float amount) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setCoPayAmount(amount);
      }
    });
  }

  /**
   * The search setters write the pharmacy city, state or zip, not the visit's own location fields.
   */
  public void updateVisitSearchPharmacyByCity(final Visit visit, final String city) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setPharmacyCity(StringUtils.nullSafe(city));
      }
    });
  }

  public void updateVisitSearchPharmacyByState(final Visit visit, final String state) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setPharmacyState(StringUtils.nullSafe(state));
      }
    });
  }

  /**
   * Writes the visit's own zip, separate from the pharmacy zip set by
   * updateVisitSearchPharmacyByZipCode.
   */
  public void updateVisitZipCode(final Visit visit, final String zipCode) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setZipCode(StringUtils.nullSafe(zipCode));
      }
    });
  }

  public void updateVisitSearchPharmacyByZipCode(final Visit visit, final String zipCode) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        visit.setPharmacyZipCode(StringUtils.nullSafe(zipCode));
      }
    });
  }

  /**
   * Writes the same terms-of-use field as updateAgreeTermOfService.
   */
  public void updateTermsOfUse(final Profile profile, final boolean accepted) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        profile.setTermsOfUseAgreed(accepted);
      }
    });
  }

  /**
   * The password is written to the record returned by getProfile, the first stored Profile.
   */
  public void updatePassword(final Profile profile, final String newPassword) {
    performTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        getProfile().setPassword(newPassword);
      }
    });
  }

}
