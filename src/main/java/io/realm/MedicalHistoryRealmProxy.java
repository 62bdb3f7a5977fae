/*
 * Maps the MedicalHistory model onto one row of a Realm table, with column indexes resolved once
 * per schema into MedicalHistoryColumnInfo. Instance getters and setters read and write those
 * columns through a ProxyState that holds the owning Realm, the backing row and the construction
 * flags. Eight string-list fields are backed by native value lists and are wrapped lazily in
 * cached RealmList objects. Static helpers move data in and out of the table: from a JSONObject or
 * a JSON stream, by copying unmanaged objects into a Realm, by bulk insert and insertOrUpdate
 * through native table calls, and by detaching a managed row into a plain MedicalHistory.
 * realm$injectObjectContext must run before any accessor, and setters write default-flagged values
 * only while construction is still in progress.
 */
package io.realm;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;

import com.torsalia.urbani.model.realm.MedicalHistory;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsList;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicalHistoryRealmProxy extends MedicalHistory
    implements RealmObjectProxy, MedicalHistoryRealmProxyInterface {

    /**
     * Holds the native column index of each persisted MedicalHistory property, so accessors can
     * address a column by number instead of looking it up by name on every read or write.
     */
    static final class MedicalHistoryColumnInfo extends ColumnInfo {
        /**
         * Each index below is filled by addColumnDetails from the schema, and accessors and the
         * static insert helpers pass it straight to Row, Table and OsList calls, so a wrong index
         * silently reads or writes a different column.
         */
        long takingMedicationsIndex;
        long medicationsListIndex;
        long heightFeetIndex;
        long heightInchesIndex;
        long heightCentimetresIndex;
        long weightPoundsIndex;
        long weightKilosIndex;
        long allergiesIndex;
        long allergiesOtherIndex;
        long patientConditionsIndex;
        long patientConditionsOtherIndex;
        long patientFamilyConditionsIndex;
        long patientFamilyConditionsOtherIndex;
        long surgeriesIndex;
        long surgeriesOtherIndex;
        long alcoholConsumptionIndex;
        long currentSmokerIndex;
        long smokeWeeklyAmountIndex;

        /**
         * Resolves every column index from the live schema; the names used here must match those
         * registered in createExpectedObjectSchemaInfo, or the lookup cannot find the column.
         */
        MedicalHistoryColumnInfo(OsSchemaInfo schemaInfo) {
            // 18 is the number of columns registered below, matching the 18 properties in the
            // expected schema and in FIELD_NAMES; adding a field means updating all three
            // together.
            super(18);
            // The class name passed here must match getSimpleClassName and the schema builder
            // name, because the schema is keyed by it.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("MedicalHistory");
            this.takingMedicationsIndex = addColumnDetails("takingMedications", objectSchemaInfo);
            this.medicationsListIndex = addColumnDetails("medicationsList", objectSchemaInfo);
            this.heightFeetIndex = addColumnDetails("heightFeet", objectSchemaInfo);
            this.heightInchesIndex = addColumnDetails("heightInches", objectSchemaInfo);
            this.heightCentimetresIndex = addColumnDetails("heightCentimetres", objectSchemaInfo);
            this.weightPoundsIndex = addColumnDetails("weightPounds", objectSchemaInfo);
            this.weightKilosIndex = addColumnDetails("weightKilos", objectSchemaInfo);
            this.allergiesIndex = addColumnDetails("allergies", objectSchemaInfo);
            this.allergiesOtherIndex = addColumnDetails("allergiesOther", objectSchemaInfo);
            this.patientConditionsIndex = addColumnDetails("patientConditions", objectSchemaInfo);
            this.patientConditionsOtherIndex = addColumnDetails("patientConditionsOther", objectSchemaInfo);
            this.patientFamilyConditionsIndex = addColumnDetails("patientFamilyConditions", objectSchemaInfo);
            this.patientFamilyConditionsOtherIndex = addColumnDetails("patientFamilyConditionsOther", objectSchemaInfo);
            this.surgeriesIndex = addColumnDetails("surgeries", objectSchemaInfo);
            this.surgeriesOtherIndex = addColumnDetails("surgeriesOther", objectSchemaInfo);
            this.alcoholConsumptionIndex = addColumnDetails("alcoholConsumption", objectSchemaInfo);
            this.currentSmokerIndex = addColumnDetails("currentSmoker", objectSchemaInfo);
            this.smokeWeeklyAmountIndex = addColumnDetails("smokeWeeklyAmount", objectSchemaInfo);
        }

        /**
         * Copy constructor behind copy(boolean): the base class records whether the copy may
         * change, then copy(src, this) transfers the index values.
         */
        MedicalHistoryColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new MedicalHistoryColumnInfo(this, mutable);
        }

        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final MedicalHistoryColumnInfo src = (MedicalHistoryColumnInfo) rawSrc;
            final MedicalHistoryColumnInfo dst = (MedicalHistoryColumnInfo) rawDst;
            dst.takingMedicationsIndex = src.takingMedicationsIndex;
            dst.medicationsListIndex = src.medicationsListIndex;
            dst.heightFeetIndex = src.heightFeetIndex;
            dst.heightInchesIndex = src.heightInchesIndex;
            dst.heightCentimetresIndex = src.heightCentimetresIndex;
            dst.weightPoundsIndex = src.weightPoundsIndex;
            dst.weightKilosIndex = src.weightKilosIndex;
            dst.allergiesIndex = src.allergiesIndex;
            dst.allergiesOtherIndex = src.allergiesOtherIndex;
            dst.patientConditionsIndex = src.patientConditionsIndex;
            dst.patientConditionsOtherIndex = src.patientConditionsOtherIndex;
            dst.patientFamilyConditionsIndex = src.patientFamilyConditionsIndex;
            dst.patientFamilyConditionsOtherIndex = src.patientFamilyConditionsOtherIndex;
            dst.surgeriesIndex = src.surgeriesIndex;
            dst.surgeriesOtherIndex = src.surgeriesOtherIndex;
            dst.alcoholConsumptionIndex = src.alcoholConsumptionIndex;
            dst.currentSmokerIndex = src.currentSmokerIndex;
            dst.smokeWeeklyAmountIndex = src.smokeWeeklyAmountIndex;
        }
    }

    /**
     * Built once at class load and handed out by getExpectedObjectSchemaInfo; it describes the
     * table layout this proxy expects to find.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();
    /**
     * Property names in the same order as the schema builder and the column info, exposed
     * read-only through getFieldNames.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>(18);
        fieldNames.add("takingMedications");
        fieldNames.add("medicationsList");
        fieldNames.add("heightFeet");
        fieldNames.add("heightInches");
        fieldNames.add("heightCentimetres");
        fieldNames.add("weightPounds");
        fieldNames.add("weightKilos");
        fieldNames.add("allergies");
        fieldNames.add("allergiesOther");
        fieldNames.add("patientConditions");
        fieldNames.add("patientConditionsOther");
        fieldNames.add("patientFamilyConditions");
        fieldNames.add("patientFamilyConditionsOther");
        fieldNames.add("surgeries");
        fieldNames.add("surgeriesOther");
        fieldNames.add("alcoholConsumption");
        fieldNames.add("currentSmoker");
        fieldNames.add("smokeWeeklyAmount");
        // Wrapping as unmodifiable keeps callers of getFieldNames from altering the shared static
        // list; an add or remove throws UnsupportedOperationException.
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Column indexes for the Realm this proxy belongs to, taken from the object context in
     * realm$injectObjectContext.
     */
    private MedicalHistoryColumnInfo columnInfo;
    /**
     * Holds the owning Realm, the backing row, the default-value flag and the excluded-field list;
     * every accessor reads through it, so it must be set before any getter or setter runs.
     */
    private ProxyState<MedicalHistory> proxyState;
    /**
     * Lazily created RealmList wrappers over the row's native string lists, one per list field;
     * each getter fills its field on first use and returns that same wrapper on later calls.
     */
    private RealmList<String> allergiesRealmList;
    private RealmList<String> allergiesOtherRealmList;
    private RealmList<String> patientConditionsRealmList;
    private RealmList<String> patientConditionsOtherRealmList;
    private RealmList<String> patientFamilyConditionsRealmList;
    private RealmList<String> patientFamilyConditionsOtherRealmList;
    private RealmList<String> surgeriesRealmList;
    private RealmList<String> surgeriesOtherRealmList;

    /**
     * The body dereferences proxyState, so it must already be assigned when this runs;
     * realm$injectObjectContext is the method that assigns it, and because the field has no
     * initializer a value set during superclass construction is kept. Marking construction
     * finished moves every setter from the default-value branch to the normal write path.
     */
    MedicalHistoryRealmProxy() {
        proxyState.setConstructionFinished();
    }

    /**
     * Binds this proxy to the Realm, row, column info and construction flags that the creating
     * code placed in the thread-local object context before constructing it.
     */
    @SuppressWarnings("cast")
    public void realm$injectObjectContext() {
        // A second call returns here, so the state set by the first call is never replaced.
        if (this.proxyState != null) {
            return;
        }

        // The context is per thread, so it must have been filled on this same thread just before
        // the proxy was constructed.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        // The cast succeeds only when the context was prepared with column info for the
        // MedicalHistory table.
        this.columnInfo = (MedicalHistoryColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<MedicalHistory>(this);
        // The Realm and row set here are what every later accessor reads and writes through.
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // These two flags decide setter behaviour while construction is still running: whether
        // initial values are written at all, and which list fields are skipped.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * Reads the column from the backing row on every call; scalar fields are not cached on the
     * proxy.
     */
    @SuppressWarnings("cast")
    public String realmGet$takingMedications() {
        // Fails fast if the owning Realm instance is closed or used from a thread other than the
        // one that opened it, before the row is touched.
        proxyState.getRealm$realm().checkIfValid();
        // The column is nullable, so a stored null comes back as null rather than an empty string.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.takingMedicationsIndex);
    }

    /**
     * Writes to the row in one of two ways, depending on whether the proxy is still being
     * constructed.
     */
    public void realmSet$takingMedications(String value) {
        // True only during construction, when the model's own initial values reach this setter.
        if (proxyState.isUnderConstruction()) {
            // When the creator refused default values, initial values from construction are
            // dropped and the column keeps whatever the new row already holds.
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // Writes through the table with the last argument true, marking the value as a
            // default; no validity check runs here because the Realm is in the middle of creating
            // the object.
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.takingMedicationsIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.takingMedicationsIndex, row.getIndex(), value, true);
            }
            // Returning here keeps the normal write path below, with its validity check, from
            // running a second time.
            return;
        }
        // After construction every write requires a valid Realm, and the underlying write also
        // needs an open write transaction.
        proxyState.getRealm$realm().checkIfValid();
        // A null argument sets the column to null rather than storing an empty string.
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.takingMedicationsIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.takingMedicationsIndex, value);
        }
    }

    /**
     * Same read path as takingMedications, for the medicationsList column; null comes back when
     * the column holds null.
     */
    @SuppressWarnings("cast")
    public String realmGet$medicationsList() {
        proxyState.getRealm$realm().checkIfValid();
        // The cast is a no-op on a String return and only keeps the accessors uniform.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.medicationsListIndex);
    }

    /**
     * Same two-branch write as realmSet$takingMedications, applied to the medicationsList column.
     */
    public void realmSet$medicationsList(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.medicationsListIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.medicationsListIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.medicationsListIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.medicationsListIndex, value);
        }
    }

    /**
     * The column is stored as a long; the cast keeps the low 32 bits, which covers every value the
     * int setter can write.
     */
    @SuppressWarnings("cast")
    public int realmGet$heightFeet() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.heightFeetIndex);
    }

    /**
     * Integer columns are required, so there is no null branch; during construction with defaults
     * accepted, a Java field default of 0 is written as 0.
     */
    public void realmSet$heightFeet(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            // Default-flagged write, used only while the proxy is under construction.
            row.getTable().setLong(columnInfo.heightFeetIndex, row.getIndex(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        // Normal write path; the int widens to long without loss.
        proxyState.getRow$realm().setLong(columnInfo.heightFeetIndex, value);
    }

    /**
     * Reads heightInches; the stored int is returned without any range check against feet or
     * centimetres.
     */
    @SuppressWarnings("cast")
    public int realmGet$heightInches() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.heightInchesIndex);
    }

    /**
     * Same construction and normal branches as realmSet$heightFeet, for heightInches; the three
     * height columns are written independently, so nothing here keeps them consistent with each
     * other.
     */
    public void realmSet$heightInches(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.heightInchesIndex, row.getIndex(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.heightInchesIndex, value);
    }

    /**
     * Reads heightCentimetres through the same long-to-int path as the other integer getters.
     */
    @SuppressWarnings("cast")
    public int realmGet$heightCentimetres() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.heightCentimetresIndex);
    }

    /**
     * Writes heightCentimetres; no conversion from feet and inches happens here.
     */
    public void realmSet$heightCentimetres(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.heightCentimetresIndex, row.getIndex(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.heightCentimetresIndex, value);
    }

    /**
     * Reads weightPounds through the same long-to-int path.
     */
    @SuppressWarnings("cast")
    public int realmGet$weightPounds() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.weightPoundsIndex);
    }

    /**
     * Writes weightPounds independently of weightKilos; setting one does not update the other.
     */
    public void realmSet$weightPounds(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.weightPoundsIndex, row.getIndex(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.weightPoundsIndex, value);
    }

    /**
     * Reads weightKilos through the same long-to-int path.
     */
    @SuppressWarnings("cast")
    public int realmGet$weightKilos() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.weightKilosIndex);
    }

    /**
     * Writes weightKilos with the same branching as the other integer setters.
     */
    public void realmSet$weightKilos(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.weightKilosIndex, row.getIndex(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.weightKilosIndex, value);
    }

    /**
     * Returns a live RealmList bound to the row's native string list, so reads and writes through
     * it reach the database directly.
     */
    @SuppressWarnings("cast")
    public RealmList<java.lang.String> realmGet$allergies() {
        // The validity check runs on every call, including calls that return the cached wrapper.
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (allergiesRealmList != null) {
            return allergiesRealmList;
        } else {
            // Asks the row for the value list at this column as STRING_LIST; the wrapper built
            // from it is stored, so later calls return the identical object.
            OsList osList = proxyState.getRow$realm().getValueList(columnInfo.allergiesIndex, RealmFieldType.STRING_LIST);
            allergiesRealmList = new RealmList<java.lang.String>(java.lang.String.class, osList, proxyState.getRealm$realm());
            return allergiesRealmList;
        }
    }

    /**
     * Replaces the whole stored list with the contents of value.
     */
    public void realmSet$allergies(RealmList<java.lang.String> value) {
        // During construction a list is written only when defaults are accepted and the field is
        // not excluded; when both hold, execution falls through to the full write below.
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // Excluded names come from createOrUpdateUsingJsonObject, which lists each list field
            // present in the JSON so that the model's initial list is not written before the JSON
            // value.
            if (proxyState.getExcludeFields$realm().contains("allergies")) {
                return;
            }
        }

        // Reached both after construction and during an accepted construction write, so the
        // validity check runs in both cases.
        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getValueList(columnInfo.allergiesIndex, RealmFieldType.STRING_LIST);
        // Clears the stored list before copying, so the result holds only the new elements; for
        // example a stored [a, b] set to [c] becomes [c].
        osList.removeAll();
        // A null argument leaves the stored list empty rather than null; the column itself remains
        // a list.
        if (value == null) {
            return;
        }
        // Copies elements in their iteration order; duplicates are kept, since nothing checks for
        // them.
        for (java.lang.String linkedObject: value) {
            // Null elements are stored as null entries, which the schema permits because the value
            // list was declared with required false.
            if (linkedObject == null) {
                osList.addNull();
                continue;
            }
            osList.addString(linkedObject);
        }
    }

    /**
     * Same cached live-list getter as realmGet$allergies, for the allergiesOther column.
     */
    @SuppressWarnings("cast")
    public RealmList<java.lang.String> realmGet$allergiesOther() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (allergiesOtherRealmList != null) {
            return allergiesOtherRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getValueList(columnInfo.allergiesOtherIndex, RealmFieldType.STRING_LIST);
            allergiesOtherRealmList = new RealmList<java.lang.String>(java.lang.String.class, osList, proxyState.getRealm$realm());
            return allergiesOtherRealmList;
        }
    }

    /**
     * Same clear-and-refill write as realmSet$allergies, using allergiesOther both as the column
     * and as the exclusion name.
     */
    public void realmSet$allergiesOther(RealmList<java.lang.String> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("allergiesOther")) {
                return;
            }
        }

        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getValueList(columnInfo.allergiesOtherIndex, RealmFieldType.STRING_LIST);
        osList.removeAll();
        if (value == null) {
            return;
        }
        for (java.lang.String linkedObject: value) {
            if (linkedObject == null) {
                osList.addNull();
                continue;
            }
            osList.addString(linkedObject);
        }
    }

    /**
     * Live list over patientConditions; the wrapper is created once and reused for this proxy.
     */
    @SuppressWarnings("cast")
    public RealmList<java.lang.String> realmGet$patientConditions() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (patientConditionsRealmList != null) {
            return patientConditionsRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getValueList(columnInfo.patientConditionsIndex, RealmFieldType.STRING_LIST);
            patientConditionsRealmList = new RealmList<java.lang.String>(java.lang.String.class, osList, proxyState.getRealm$realm());
            return patientConditionsRealmList;
        }
    }

    /**
     * Clears patientConditions and copies value in order; null elements become null entries and a
     * null value leaves the list empty.
     */
    public void realmSet$patientConditions(RealmList<java.lang.String> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("patientConditions")) {
                return;
            }
        }

        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getValueList(columnInfo.patientConditionsIndex, RealmFieldType.STRING_LIST);
        osList.removeAll();
        if (value == null) {
            return;
        }
        for (java.lang.String linkedObject: value) {
            if (linkedObject == null) {
                osList.addNull();
                continue;
            }
            osList.addString(linkedObject);
        }
    }

    /**
     * Cached live list over patientConditionsOther.
     */
    @SuppressWarnings("cast")
    public RealmList<java.lang.String> realmGet$patientConditionsOther() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (patientConditionsOtherRealmList != null) {
            return patientConditionsOtherRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getValueList(columnInfo.patientConditionsOtherIndex, RealmFieldType.STRING_LIST);
            patientConditionsOtherRealmList = new RealmList<java.lang.String>(java.lang.String.class, osList, proxyState.getRealm$realm());
            return patientConditionsOtherRealmList;
        }
    }

    /**
     * Clear-and-refill write for patientConditionsOther, skipped during construction when the
     * field is excluded or defaults are refused.
     */
    public void realmSet$patientConditionsOther(RealmList<java.lang.String> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("patientConditionsOther")) {
                return;
            }
        }

        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getValueList(columnInfo.patientConditionsOtherIndex, RealmFieldType.STRING_LIST);
        osList.removeAll();
        if (value == null) {
            return;
        }
        for (java.lang.String linkedObject: value) {
            if (linkedObject == null) {
                osList.addNull();
                continue;
            }
            osList.addString(linkedObject);
        }
    }

    /**
     * Cached live list over patientFamilyConditions.
     */
    @SuppressWarnings("cast")
    public RealmList<java.lang.String> realmGet$patientFamilyConditions() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (patientFamilyConditionsRealmList != null) {
            return patientFamilyConditionsRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getValueList(columnInfo.patientFamilyConditionsIndex, RealmFieldType.STRING_LIST);
            patientFamilyConditionsRealmList = new RealmList<java.lang.String>(java.lang.String.class, osList, proxyState.getRealm$realm());
            return patientFamilyConditionsRealmList;
        }
    }

    /**
     * Clear-and-refill write for patientFamilyConditions; the exclusion check uses the same
     * property name that the JSON loader adds.
     */
    public void realmSet$patientFamilyConditions(RealmList<java.lang.String> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("patientFamilyConditions")) {
                return;
            }
        }

        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getValueList(columnInfo.patientFamilyConditionsIndex, RealmFieldType.STRING_LIST);
        osList.removeAll();
        if (value == null) {
            return;
        }
        for (java.lang.String linkedObject: value) {
            if (linkedObject == null) {
                osList.addNull();
                continue;
            }
            osList.addString(linkedObject);
        }
    }

    /**
     * Cached live list over patientFamilyConditionsOther.
     */
    @SuppressWarnings("cast")
    public RealmList<java.lang.String> realmGet$patientFamilyConditionsOther() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (patientFamilyConditionsOtherRealmList != null) {
            return patientFamilyConditionsOtherRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getValueList(columnInfo.patientFamilyConditionsOtherIndex, RealmFieldType.STRING_LIST);
            patientFamilyConditionsOtherRealmList = new RealmList<java.lang.String>(java.lang.String.class, osList, proxyState.getRealm$realm());
            return patientFamilyConditionsOtherRealmList;
        }
    }

    /**
     * Clear-and-refill write for patientFamilyConditionsOther, with the same null and exclusion
     * rules as the other list setters.
     */
    public void realmSet$patientFamilyConditionsOther(RealmList<java.lang.String> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("patientFamilyConditionsOther")) {
                return;
            }
        }

        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getValueList(columnInfo.patientFamilyConditionsOtherIndex, RealmFieldType.STRING_LIST);
        osList.removeAll();
        if (value == null) {
            return;
        }
        for (java.lang.String linkedObject: value) {
            if (linkedObject == null) {
                osList.addNull();
                continue;
            }
            osList.addString(linkedObject);
        }
    }

    /**
     * Cached live list over surgeries.
     */
    @SuppressWarnings("cast")
    public RealmList<java.lang.String> realmGet$surgeries() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (surgeriesRealmList != null) {
            return surgeriesRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getValueList(columnInfo.surgeriesIndex, RealmFieldType.STRING_LIST);
            surgeriesRealmList = new RealmList<java.lang.String>(java.lang.String.class, osList, proxyState.getRealm$realm());
            return surgeriesRealmList;
        }
    }

    /**
     * Clear-and-refill write for surgeries; the order of value is preserved in storage.
     */
    public void realmSet$surgeries(RealmList<java.lang.String> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("surgeries")) {
                return;
            }
        }

        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getValueList(columnInfo.surgeriesIndex, RealmFieldType.STRING_LIST);
        osList.removeAll();
        if (value == null) {
            return;
        }
        for (java.lang.String linkedObject: value) {
            if (linkedObject == null) {
                osList.addNull();
                continue;
            }
            osList.addString(linkedObject);
        }
    }

    /**
     * Cached live list over surgeriesOther.
     */
    @SuppressWarnings("cast")
    public RealmList<java.lang.String> realmGet$surgeriesOther() {
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (surgeriesOtherRealmList != null) {
            return surgeriesOtherRealmList;
        } else {
            OsList osList = proxyState.getRow$realm().getValueList(columnInfo.surgeriesOtherIndex, RealmFieldType.STRING_LIST);
            surgeriesOtherRealmList = new RealmList<java.lang.String>(java.lang.String.class, osList, proxyState.getRealm$realm());
            return surgeriesOtherRealmList;
        }
    }

    /**
     * Clear-and-refill write for surgeriesOther.
     */
    public void realmSet$surgeriesOther(RealmList<java.lang.String> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("surgeriesOther")) {
                return;
            }
        }

        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getValueList(columnInfo.surgeriesOtherIndex, RealmFieldType.STRING_LIST);
        osList.removeAll();
        if (value == null) {
            return;
        }
        for (java.lang.String linkedObject: value) {
            if (linkedObject == null) {
                osList.addNull();
                continue;
            }
            osList.addString(linkedObject);
        }
    }

    /**
     * Reads alcoholConsumption as a nullable string.
     */
    @SuppressWarnings("cast")
    public String realmGet$alcoholConsumption() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.alcoholConsumptionIndex);
    }

    /**
     * Writes alcoholConsumption with the same construction and null handling as the other string
     * setters; the text is stored as given, with no check against a fixed set of answers.
     */
    public void realmSet$alcoholConsumption(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.alcoholConsumptionIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.alcoholConsumptionIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.alcoholConsumptionIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.alcoholConsumptionIndex, value);
        }
    }

    /**
     * Reads currentSmoker as a nullable string, not as a boolean.
     */
    @SuppressWarnings("cast")
    public String realmGet$currentSmoker() {
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.currentSmokerIndex);
    }

    /**
     * Writes currentSmoker; null clears the column.
     */
    public void realmSet$currentSmoker(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.currentSmokerIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.currentSmokerIndex, row.getIndex(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.currentSmokerIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.currentSmokerIndex, value);
        }
    }

    /**
     * Reads smokeWeeklyAmount from a required integer column, so the result is never null.
     */
    @SuppressWarnings("cast")
    public int realmGet$smokeWeeklyAmount() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.smokeWeeklyAmountIndex);
    }

    /**
     * Writes smokeWeeklyAmount without reference to currentSmoker; the two columns are not kept in
     * step here.
     */
    public void realmSet$smokeWeeklyAmount(int value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            row.getTable().setLong(columnInfo.smokeWeeklyAmountIndex, row.getIndex(), value, true);
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        proxyState.getRow$realm().setLong(columnInfo.smokeWeeklyAmountIndex, value);
    }

    /**
     * Describes the table this proxy expects: its name, and each column's name, type and
     * nullability, in the same order as FIELD_NAMES and the column info.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // 18 persisted properties and 0 computed ones.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("MedicalHistory", 18, 0);
        // The three flags are primary key, indexed and required; no property here is a primary key
        // or indexed, and string columns are left nullable.
        builder.addPersistedProperty("takingMedications", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("medicationsList", RealmFieldType.STRING, false, false, false);
        // Integer columns are marked required, which is why both JSON loaders reject null for
        // them.
        builder.addPersistedProperty("heightFeet", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("heightInches", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("heightCentimetres", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("weightPounds", RealmFieldType.INTEGER, false, false, true);
        builder.addPersistedProperty("weightKilos", RealmFieldType.INTEGER, false, false, true);
        // String value lists; the false flag lets the lists hold null elements, matching the
        // addNull branches in the setters and insert helpers.
        builder.addPersistedValueListProperty("allergies", RealmFieldType.STRING_LIST, false);
        builder.addPersistedValueListProperty("allergiesOther", RealmFieldType.STRING_LIST, false);
        builder.addPersistedValueListProperty("patientConditions", RealmFieldType.STRING_LIST, false);
        builder.addPersistedValueListProperty("patientConditionsOther", RealmFieldType.STRING_LIST, false);
        builder.addPersistedValueListProperty("patientFamilyConditions", RealmFieldType.STRING_LIST, false);
        builder.addPersistedValueListProperty("patientFamilyConditionsOther", RealmFieldType.STRING_LIST, false);
        builder.addPersistedValueListProperty("surgeries", RealmFieldType.STRING_LIST, false);
        builder.addPersistedValueListProperty("surgeriesOther", RealmFieldType.STRING_LIST, false);
        builder.addPersistedProperty("alcoholConsumption", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("currentSmoker", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("smokeWeeklyAmount", RealmFieldType.INTEGER, false, false, true);
        return builder.build();
    }

    /**
     * Returns the shared schema built at class load, the same instance on every call.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Builds a fresh column-index map for the given schema by resolving each property name to its
     * index.
     */
    public static MedicalHistoryColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new MedicalHistoryColumnInfo(schemaInfo);
    }

    /**
     * Table and schema name for this model, which must match the names used by the schema builder
     * and the column info.
     */
    public static String getSimpleClassName() {
        return "MedicalHistory";
    }

    /**
     * Returns the shared unmodifiable name list.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Creates one managed MedicalHistory and fills it from a JSONObject; keys absent from the JSON
     * leave a column at whatever construction wrote. The Realm must be in a write transaction for
     * the object to be created.
     */
    @SuppressWarnings("cast")
    public static MedicalHistory createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Capacity 8 fits the eight list fields, which are the only names ever added.
        final List<String> excludeFields = new ArrayList<String>(8);
        // Each list field whose key is present, even with a null value, is excluded so its initial
        // list is not written during construction; the JSON then fills it below.
        if (json.has("allergies")) {
            excludeFields.add("allergies");
        }
        if (json.has("allergiesOther")) {
            excludeFields.add("allergiesOther");
        }
        if (json.has("patientConditions")) {
            excludeFields.add("patientConditions");
        }
        if (json.has("patientConditionsOther")) {
            excludeFields.add("patientConditionsOther");
        }
        if (json.has("patientFamilyConditions")) {
            excludeFields.add("patientFamilyConditions");
        }
        if (json.has("patientFamilyConditionsOther")) {
            excludeFields.add("patientFamilyConditionsOther");
        }
        if (json.has("surgeries")) {
            excludeFields.add("surgeries");
        }
        if (json.has("surgeriesOther")) {
            excludeFields.add("surgeriesOther");
        }
        // Creates the row with defaults accepted, so initial values from the model constructor are
        // written except for the excluded list fields.
        MedicalHistory obj = realm.createObjectInternal(MedicalHistory.class, true, excludeFields);

        // The object returned is a proxy whose construction has finished, so the setters below
        // take the normal managed write path.
        final MedicalHistoryRealmProxyInterface objProxy = (MedicalHistoryRealmProxyInterface) obj;
        // A present key with JSON null sets the nullable string to null; an absent key leaves the
        // column untouched.
        if (json.has("takingMedications")) {
            if (json.isNull("takingMedications")) {
                objProxy.realmSet$takingMedications(null);
            } else {
                objProxy.realmSet$takingMedications((String) json.getString("takingMedications"));
            }
        }
        if (json.has("medicationsList")) {
            if (json.isNull("medicationsList")) {
                objProxy.realmSet$medicationsList(null);
            } else {
                objProxy.realmSet$medicationsList((String) json.getString("medicationsList"));
            }
        }
        // Integer columns are required, so a JSON null throws IllegalArgumentException; the throw
        // happens after the row was created, leaving the caller to decide whether to cancel the
        // transaction.
        if (json.has("heightFeet")) {
            if (json.isNull("heightFeet")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'heightFeet' to null.");
            } else {
                // getInt throws JSONException when the value cannot be read as an int, for example
                // a non-numeric string.
                objProxy.realmSet$heightFeet((int) json.getInt("heightFeet"));
            }
        }
        if (json.has("heightInches")) {
            if (json.isNull("heightInches")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'heightInches' to null.");
            } else {
                objProxy.realmSet$heightInches((int) json.getInt("heightInches"));
            }
        }
        if (json.has("heightCentimetres")) {
            if (json.isNull("heightCentimetres")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'heightCentimetres' to null.");
            } else {
                objProxy.realmSet$heightCentimetres((int) json.getInt("heightCentimetres"));
            }
        }
        if (json.has("weightPounds")) {
            if (json.isNull("weightPounds")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'weightPounds' to null.");
            } else {
                objProxy.realmSet$weightPounds((int) json.getInt("weightPounds"));
            }
        }
        if (json.has("weightKilos")) {
            if (json.isNull("weightKilos")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'weightKilos' to null.");
            } else {
                objProxy.realmSet$weightKilos((int) json.getInt("weightKilos"));
            }
        }
        // The eight list fields are filled through ProxyUtils using the live lists from the
        // getters, so their writes go straight to the row.
        ProxyUtils.setRealmListWithJsonObject(objProxy.realmGet$allergies(), json, "allergies");
        ProxyUtils.setRealmListWithJsonObject(objProxy.realmGet$allergiesOther(), json, "allergiesOther");
        ProxyUtils.setRealmListWithJsonObject(objProxy.realmGet$patientConditions(), json, "patientConditions");
        ProxyUtils.setRealmListWithJsonObject(objProxy.realmGet$patientConditionsOther(), json, "patientConditionsOther");
        ProxyUtils.setRealmListWithJsonObject(objProxy.realmGet$patientFamilyConditions(), json, "patientFamilyConditions");
        ProxyUtils.setRealmListWithJsonObject(objProxy.realmGet$patientFamilyConditionsOther(), json, "patientFamilyConditionsOther");
        ProxyUtils.setRealmListWithJsonObject(objProxy.realmGet$surgeries(), json, "surgeries");
        ProxyUtils.setRealmListWithJsonObject(objProxy.realmGet$surgeriesOther(), json, "surgeriesOther");
        // Nullable string fields follow the same present, null and absent handling as
        // takingMedications.
        if (json.has("alcoholConsumption")) {
            if (json.isNull("alcoholConsumption")) {
                objProxy.realmSet$alcoholConsumption(null);
            } else {
                objProxy.realmSet$alcoholConsumption((String) json.getString("alcoholConsumption"));
            }
        }
        if (json.has("currentSmoker")) {
            if (json.isNull("currentSmoker")) {
                objProxy.realmSet$currentSmoker(null);
            } else {
                objProxy.realmSet$currentSmoker((String) json.getString("currentSmoker"));
            }
        }
        // Last required integer; a JSON null throws just as for the height and weight fields.
        if (json.has("smokeWeeklyAmount")) {
            if (json.isNull("smokeWeeklyAmount")) {
                throw new IllegalArgumentException("Trying to set non-nullable field 'smokeWeeklyAmount' to null.");
            } else {
                objProxy.realmSet$smokeWeeklyAmount((int) json.getInt("smokeWeeklyAmount"));
            }
        }
        // Returns the managed proxy itself, not a detached copy.
        return obj;
    }

    /**
     * Reads one JSON object from a stream into an unmanaged MedicalHistory, then copies it into
     * the Realm in a single step.
     */
    @SuppressWarnings("cast")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static MedicalHistory createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // Values are set on a plain object first, so nothing touches the database until the copy
        // at the end, and fields not present in the stream keep the model's own initial values.
        MedicalHistory obj = new MedicalHistory();
        final MedicalHistoryRealmProxyInterface objProxy = (MedicalHistoryRealmProxyInterface) obj;
        // The reader must be positioned at the start of an object; beginObject throws otherwise.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("takingMedications")) {
                // peek checks for a null token without consuming it; null tokens are then consumed
                // with skipValue so the stream stays aligned on the next name.
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$takingMedications((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$takingMedications(null);
                }
            } else if (name.equals("medicationsList")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$medicationsList((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$medicationsList(null);
                }
            } else if (name.equals("heightFeet")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$heightFeet((int) reader.nextInt());
                } else {
                    // The null is consumed before throwing, but the exception still ends parsing,
                    // so no object is copied into the Realm.
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'heightFeet' to null.");
                }
            } else if (name.equals("heightInches")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$heightInches((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'heightInches' to null.");
                }
            } else if (name.equals("heightCentimetres")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$heightCentimetres((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'heightCentimetres' to null.");
                }
            } else if (name.equals("weightPounds")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$weightPounds((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'weightPounds' to null.");
                }
            } else if (name.equals("weightKilos")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$weightKilos((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'weightKilos' to null.");
                }
            } else if (name.equals("allergies")) {
                // ProxyUtils reads the array value from the stream and returns a list, which the
                // setter stores on the unmanaged object.
                objProxy.realmSet$allergies(ProxyUtils.createRealmListWithJsonStream(java.lang.String.class, reader));
            } else if (name.equals("allergiesOther")) {
                objProxy.realmSet$allergiesOther(ProxyUtils.createRealmListWithJsonStream(java.lang.String.class, reader));
            } else if (name.equals("patientConditions")) {
                objProxy.realmSet$patientConditions(ProxyUtils.createRealmListWithJsonStream(java.lang.String.class, reader));
            } else if (name.equals("patientConditionsOther")) {
                objProxy.realmSet$patientConditionsOther(ProxyUtils.createRealmListWithJsonStream(java.lang.String.class, reader));
            } else if (name.equals("patientFamilyConditions")) {
                objProxy.realmSet$patientFamilyConditions(ProxyUtils.createRealmListWithJsonStream(java.lang.String.class, reader));
            } else if (name.equals("patientFamilyConditionsOther")) {
                objProxy.realmSet$patientFamilyConditionsOther(ProxyUtils.createRealmListWithJsonStream(java.lang.String.class, reader));
            } else if (name.equals("surgeries")) {
                objProxy.realmSet$surgeries(ProxyUtils.createRealmListWithJsonStream(java.lang.String.class, reader));
            } else if (name.equals("surgeriesOther")) {
                objProxy.realmSet$surgeriesOther(ProxyUtils.createRealmListWithJsonStream(java.lang.String.class, reader));
            } else if (name.equals("alcoholConsumption")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$alcoholConsumption((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$alcoholConsumption(null);
                }
            } else if (name.equals("currentSmoker")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$currentSmoker((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$currentSmoker(null);
                }
            } else if (name.equals("smokeWeeklyAmount")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$smokeWeeklyAmount((int) reader.nextInt());
                } else {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'smokeWeeklyAmount' to null.");
                }
            } else {
                // A name that matches no field has its value skipped whatever its type, so extra
                // keys in the JSON are ignored.
                reader.skipValue();
            }
        }
        // Consumes the closing brace, leaving the caller's reader positioned after this object.
        reader.endObject();
        // The copy into the Realm is where the data is actually stored; the object returned is the
        // managed one, not the plain object built above.
        return realm.copyToRealm(obj);
    }

    /**
     * Returns a managed MedicalHistory for object in realm, copying only when no managed
     * counterpart already exists.
     */
    public static MedicalHistory copyOrUpdate(Realm realm, MedicalHistory object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // Only a proxy with a non-null Realm counts as managed; unmanaged objects skip these
        // checks and go to the cache and copy.
        if (object instanceof RealmObjectProxy
                && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null) {
            BaseRealm otherRealm = ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm();
            // Managed objects cannot cross threads: a proxy from another thread's Realm raises
            // IllegalArgumentException even when both instances open the same file.
            if (otherRealm.threadId != realm.threadId) {
                throw new IllegalArgumentException("Objects which belong to Realm instances in other" +
                        " threads cannot be copied into this Realm instance.");
            }
            // The same file path means the object already lives in this Realm, so it is returned
            // as is and no second row is made.
            if (otherRealm.getPath().equals(realm.getPath())) {
                return object;
            }
        }
        BaseRealm.objectContext.get();
        // The cache maps source objects to managed copies already made in this operation; a hit
        // returns that earlier copy instead of creating a duplicate row.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (MedicalHistory) cachedRealmObject;
        } else {
            return copy(realm, object, update, cache);
        }
    }

    /**
     * Creates a new managed row and copies every field of newObject into it through the proxy
     * setters.
     */
    public static MedicalHistory copy(Realm realm, MedicalHistory newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (MedicalHistory) cachedRealmObject;
        } else {
            // Defaults are refused and nothing is excluded, so construction writes no initial
            // values and every column takes its value from the source below.
            MedicalHistory realmObject = realm.createObjectInternal(MedicalHistory.class, false, Collections.<String>emptyList());
            // Registered before the fields are copied, keyed by the source object, so a repeated
            // reference to it later in this operation finds this copy.
            cache.put(newObject, (RealmObjectProxy) realmObject);
            final MedicalHistoryRealmProxyInterface realmObjectSource = (MedicalHistoryRealmProxyInterface) newObject;
            final MedicalHistoryRealmProxyInterface realmObjectCopy = (MedicalHistoryRealmProxyInterface) realmObject;

            // Construction is finished here, so each setter runs its normal write path with a
            // validity check.
            realmObjectCopy.realmSet$takingMedications(realmObjectSource.realmGet$takingMedications());
            realmObjectCopy.realmSet$medicationsList(realmObjectSource.realmGet$medicationsList());
            realmObjectCopy.realmSet$heightFeet(realmObjectSource.realmGet$heightFeet());
            realmObjectCopy.realmSet$heightInches(realmObjectSource.realmGet$heightInches());
            realmObjectCopy.realmSet$heightCentimetres(realmObjectSource.realmGet$heightCentimetres());
            realmObjectCopy.realmSet$weightPounds(realmObjectSource.realmGet$weightPounds());
            realmObjectCopy.realmSet$weightKilos(realmObjectSource.realmGet$weightKilos());
            // List setters clear and refill the new row's lists from the source lists; a null
            // source list leaves the copy's list empty.
            realmObjectCopy.realmSet$allergies(realmObjectSource.realmGet$allergies());
            realmObjectCopy.realmSet$allergiesOther(realmObjectSource.realmGet$allergiesOther());
            realmObjectCopy.realmSet$patientConditions(realmObjectSource.realmGet$patientConditions());
            realmObjectCopy.realmSet$patientConditionsOther(realmObjectSource.realmGet$patientConditionsOther());
            realmObjectCopy.realmSet$patientFamilyConditions(realmObjectSource.realmGet$patientFamilyConditions());
            realmObjectCopy.realmSet$patientFamilyConditionsOther(realmObjectSource.realmGet$patientFamilyConditionsOther());
            realmObjectCopy.realmSet$surgeries(realmObjectSource.realmGet$surgeries());
            realmObjectCopy.realmSet$surgeriesOther(realmObjectSource.realmGet$surgeriesOther());
            realmObjectCopy.realmSet$alcoholConsumption(realmObjectSource.realmGet$alcoholConsumption());
            realmObjectCopy.realmSet$currentSmoker(realmObjectSource.realmGet$currentSmoker());
            realmObjectCopy.realmSet$smokeWeeklyAmount(realmObjectSource.realmGet$smokeWeeklyAmount());
            return realmObject;
        }
    }

    /**
     * Writes object into a new row with native table calls, bypassing the proxy setters, and
     * returns the row index.
     */
    public static long insert(Realm realm, MedicalHistory object, Map<RealmModel, Long> cache) {
        // An object already managed by a Realm at the same path is not inserted again; its
        // existing row index is returned instead.
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex();
        }
        // Table, native pointer and column info are fetched once and reused for every column write
        // below.
        Table table = realm.getTable(MedicalHistory.class);
        long tableNativePtr = table.getNativePtr();
        // Column indexes come from the target Realm's schema rather than from the object, so
        // unmanaged objects can be written as well.
        MedicalHistoryColumnInfo columnInfo = (MedicalHistoryColumnInfo) realm.getSchema().getColumnInfo(MedicalHistory.class);
        // Each call creates a new row; with no primary key there is nothing to match an existing
        // row on, so two calls with equal unmanaged objects produce two rows.
        long rowIndex = OsObject.createRow(table);
        // Recorded before the columns are written, so the map already shows which row this source
        // object went to.
        cache.put(object, rowIndex);
        // Null strings are skipped rather than written, so the new row keeps its initial value for
        // that column.
        String realmGet$takingMedications = ((MedicalHistoryRealmProxyInterface) object).realmGet$takingMedications();
        if (realmGet$takingMedications != null) {
            // The false argument marks this as an ordinary value, not a default.
            Table.nativeSetString(tableNativePtr, columnInfo.takingMedicationsIndex, rowIndex, realmGet$takingMedications, false);
        }
        String realmGet$medicationsList = ((MedicalHistoryRealmProxyInterface) object).realmGet$medicationsList();
        if (realmGet$medicationsList != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.medicationsListIndex, rowIndex, realmGet$medicationsList, false);
        }
        // Integer fields are written unconditionally, since an int cannot be null.
        Table.nativeSetLong(tableNativePtr, columnInfo.heightFeetIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$heightFeet(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.heightInchesIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$heightInches(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.heightCentimetresIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$heightCentimetres(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.weightPoundsIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$weightPounds(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.weightKilosIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$weightKilos(), false);

        // A null list is skipped; otherwise each element is appended, nulls included, to the new
        // row's list, which starts empty.
        RealmList<java.lang.String> allergiesList = ((MedicalHistoryRealmProxyInterface) object).realmGet$allergies();
        if (allergiesList != null) {
            // getUncheckedRow skips index validation; the row was created just above, so the index
            // is known to exist.
            OsList allergiesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.allergiesIndex);
            for (java.lang.String allergiesItem : allergiesList) {
                if (allergiesItem == null) {
                    allergiesOsList.addNull();
                } else {
                    allergiesOsList.addString(allergiesItem);
                }
            }
        }

        // The remaining list fields follow the same skip-on-null and append-in-order rule.
        RealmList<java.lang.String> allergiesOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$allergiesOther();
        if (allergiesOtherList != null) {
            OsList allergiesOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.allergiesOtherIndex);
            for (java.lang.String allergiesOtherItem : allergiesOtherList) {
                if (allergiesOtherItem == null) {
                    allergiesOtherOsList.addNull();
                } else {
                    allergiesOtherOsList.addString(allergiesOtherItem);
                }
            }
        }

        RealmList<java.lang.String> patientConditionsList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientConditions();
        if (patientConditionsList != null) {
            OsList patientConditionsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientConditionsIndex);
            for (java.lang.String patientConditionsItem : patientConditionsList) {
                if (patientConditionsItem == null) {
                    patientConditionsOsList.addNull();
                } else {
                    patientConditionsOsList.addString(patientConditionsItem);
                }
            }
        }

        RealmList<java.lang.String> patientConditionsOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientConditionsOther();
        if (patientConditionsOtherList != null) {
            OsList patientConditionsOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientConditionsOtherIndex);
            for (java.lang.String patientConditionsOtherItem : patientConditionsOtherList) {
                if (patientConditionsOtherItem == null) {
                    patientConditionsOtherOsList.addNull();
                } else {
                    patientConditionsOtherOsList.addString(patientConditionsOtherItem);
                }
            }
        }

        RealmList<java.lang.String> patientFamilyConditionsList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientFamilyConditions();
        if (patientFamilyConditionsList != null) {
            OsList patientFamilyConditionsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientFamilyConditionsIndex);
            for (java.lang.String patientFamilyConditionsItem : patientFamilyConditionsList) {
                if (patientFamilyConditionsItem == null) {
                    patientFamilyConditionsOsList.addNull();
                } else {
                    patientFamilyConditionsOsList.addString(patientFamilyConditionsItem);
                }
            }
        }

        RealmList<java.lang.String> patientFamilyConditionsOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientFamilyConditionsOther();
        if (patientFamilyConditionsOtherList != null) {
            OsList patientFamilyConditionsOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientFamilyConditionsOtherIndex);
            for (java.lang.String patientFamilyConditionsOtherItem : patientFamilyConditionsOtherList) {
                if (patientFamilyConditionsOtherItem == null) {
                    patientFamilyConditionsOtherOsList.addNull();
                } else {
                    patientFamilyConditionsOtherOsList.addString(patientFamilyConditionsOtherItem);
                }
            }
        }

        RealmList<java.lang.String> surgeriesList = ((MedicalHistoryRealmProxyInterface) object).realmGet$surgeries();
        if (surgeriesList != null) {
            OsList surgeriesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.surgeriesIndex);
            for (java.lang.String surgeriesItem : surgeriesList) {
                if (surgeriesItem == null) {
                    surgeriesOsList.addNull();
                } else {
                    surgeriesOsList.addString(surgeriesItem);
                }
            }
        }

        RealmList<java.lang.String> surgeriesOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$surgeriesOther();
        if (surgeriesOtherList != null) {
            OsList surgeriesOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.surgeriesOtherIndex);
            for (java.lang.String surgeriesOtherItem : surgeriesOtherList) {
                if (surgeriesOtherItem == null) {
                    surgeriesOtherOsList.addNull();
                } else {
                    surgeriesOtherOsList.addString(surgeriesOtherItem);
                }
            }
        }

        // The last two strings follow the same skip-on-null rule as the first two.
        String realmGet$alcoholConsumption = ((MedicalHistoryRealmProxyInterface) object).realmGet$alcoholConsumption();
        if (realmGet$alcoholConsumption != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.alcoholConsumptionIndex, rowIndex, realmGet$alcoholConsumption, false);
        }
        String realmGet$currentSmoker = ((MedicalHistoryRealmProxyInterface) object).realmGet$currentSmoker();
        if (realmGet$currentSmoker != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.currentSmokerIndex, rowIndex, realmGet$currentSmoker, false);
        }
        Table.nativeSetLong(tableNativePtr, columnInfo.smokeWeeklyAmountIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$smokeWeeklyAmount(), false);
        return rowIndex;
    }

    /**
     * Bulk form of insert: table, pointer and column info are looked up once and reused for all
     * objects.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(MedicalHistory.class);
        long tableNativePtr = table.getNativePtr();
        MedicalHistoryColumnInfo columnInfo = (MedicalHistoryColumnInfo) realm.getSchema().getColumnInfo(MedicalHistory.class);
        MedicalHistory object = null;
        while (objects.hasNext()) {
            // Each element is cast to MedicalHistory; an element of another model type throws
            // ClassCastException.
            object = (MedicalHistory) objects.next();
            // An object already in the cache was written earlier in this operation, so it is
            // skipped rather than inserted twice.
            if(cache.containsKey(object)) {
                continue;
            }
            // Objects already managed in this Realm are recorded with their existing row index and
            // not copied.
            if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                cache.put(object, ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex());
                continue;
            }
            // From here on the per-object steps match the single-object insert.
            long rowIndex = OsObject.createRow(table);
            cache.put(object, rowIndex);
            String realmGet$takingMedications = ((MedicalHistoryRealmProxyInterface) object).realmGet$takingMedications();
            if (realmGet$takingMedications != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.takingMedicationsIndex, rowIndex, realmGet$takingMedications, false);
            }
            String realmGet$medicationsList = ((MedicalHistoryRealmProxyInterface) object).realmGet$medicationsList();
            if (realmGet$medicationsList != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.medicationsListIndex, rowIndex, realmGet$medicationsList, false);
            }
            Table.nativeSetLong(tableNativePtr, columnInfo.heightFeetIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$heightFeet(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.heightInchesIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$heightInches(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.heightCentimetresIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$heightCentimetres(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.weightPoundsIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$weightPounds(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.weightKilosIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$weightKilos(), false);

            // List handling is the same as in the single-object insert: null lists are skipped and
            // elements are appended in order.
            RealmList<java.lang.String> allergiesList = ((MedicalHistoryRealmProxyInterface) object).realmGet$allergies();
            if (allergiesList != null) {
                OsList allergiesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.allergiesIndex);
                for (java.lang.String allergiesItem : allergiesList) {
                    if (allergiesItem == null) {
                        allergiesOsList.addNull();
                    } else {
                        allergiesOsList.addString(allergiesItem);
                    }
                }
            }

            RealmList<java.lang.String> allergiesOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$allergiesOther();
            if (allergiesOtherList != null) {
                OsList allergiesOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.allergiesOtherIndex);
                for (java.lang.String allergiesOtherItem : allergiesOtherList) {
                    if (allergiesOtherItem == null) {
                        allergiesOtherOsList.addNull();
                    } else {
                        allergiesOtherOsList.addString(allergiesOtherItem);
                    }
                }
            }

            RealmList<java.lang.String> patientConditionsList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientConditions();
            if (patientConditionsList != null) {
                OsList patientConditionsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientConditionsIndex);
                for (java.lang.String patientConditionsItem : patientConditionsList) {
                    if (patientConditionsItem == null) {
                        patientConditionsOsList.addNull();
                    } else {
                        patientConditionsOsList.addString(patientConditionsItem);
                    }
                }
            }

            RealmList<java.lang.String> patientConditionsOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientConditionsOther();
            if (patientConditionsOtherList != null) {
                OsList patientConditionsOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientConditionsOtherIndex);
                for (java.lang.String patientConditionsOtherItem : patientConditionsOtherList) {
                    if (patientConditionsOtherItem == null) {
                        patientConditionsOtherOsList.addNull();
                    } else {
                        patientConditionsOtherOsList.addString(patientConditionsOtherItem);
                    }
                }
            }

            RealmList<java.lang.String> patientFamilyConditionsList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientFamilyConditions();
            if (patientFamilyConditionsList != null) {
                OsList patientFamilyConditionsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientFamilyConditionsIndex);
                for (java.lang.String patientFamilyConditionsItem : patientFamilyConditionsList) {
                    if (patientFamilyConditionsItem == null) {
                        patientFamilyConditionsOsList.addNull();
                    } else {
                        patientFamilyConditionsOsList.addString(patientFamilyConditionsItem);
                    }
                }
            }

            RealmList<java.lang.String> patientFamilyConditionsOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientFamilyConditionsOther();
            if (patientFamilyConditionsOtherList != null) {
                OsList patientFamilyConditionsOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientFamilyConditionsOtherIndex);
                for (java.lang.String patientFamilyConditionsOtherItem : patientFamilyConditionsOtherList) {
                    if (patientFamilyConditionsOtherItem == null) {
                        patientFamilyConditionsOtherOsList.addNull();
                    } else {
                        patientFamilyConditionsOtherOsList.addString(patientFamilyConditionsOtherItem);
                    }
                }
            }

            RealmList<java.lang.String> surgeriesList = ((MedicalHistoryRealmProxyInterface) object).realmGet$surgeries();
            if (surgeriesList != null) {
                OsList surgeriesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.surgeriesIndex);
                for (java.lang.String surgeriesItem : surgeriesList) {
                    if (surgeriesItem == null) {
                        surgeriesOsList.addNull();
                    } else {
                        surgeriesOsList.addString(surgeriesItem);
                    }
                }
            }

            RealmList<java.lang.String> surgeriesOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$surgeriesOther();
            if (surgeriesOtherList != null) {
                OsList surgeriesOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.surgeriesOtherIndex);
                for (java.lang.String surgeriesOtherItem : surgeriesOtherList) {
                    if (surgeriesOtherItem == null) {
                        surgeriesOtherOsList.addNull();
                    } else {
                        surgeriesOtherOsList.addString(surgeriesOtherItem);
                    }
                }
            }

            String realmGet$alcoholConsumption = ((MedicalHistoryRealmProxyInterface) object).realmGet$alcoholConsumption();
            if (realmGet$alcoholConsumption != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.alcoholConsumptionIndex, rowIndex, realmGet$alcoholConsumption, false);
            }
            String realmGet$currentSmoker = ((MedicalHistoryRealmProxyInterface) object).realmGet$currentSmoker();
            if (realmGet$currentSmoker != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.currentSmokerIndex, rowIndex, realmGet$currentSmoker, false);
            }
            Table.nativeSetLong(tableNativePtr, columnInfo.smokeWeeklyAmountIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$smokeWeeklyAmount(), false);
        }
    }

    /**
     * Like insert, but every column is written explicitly: null strings are stored as null and
     * each list is cleared before being filled.
     */
    public static long insertOrUpdate(Realm realm, MedicalHistory object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex();
        }
        Table table = realm.getTable(MedicalHistory.class);
        long tableNativePtr = table.getNativePtr();
        MedicalHistoryColumnInfo columnInfo = (MedicalHistoryColumnInfo) realm.getSchema().getColumnInfo(MedicalHistory.class);
        // A new row is created on every call, so here the update part reduces to writing every
        // column, nulls included.
        long rowIndex = OsObject.createRow(table);
        cache.put(object, rowIndex);
        String realmGet$takingMedications = ((MedicalHistoryRealmProxyInterface) object).realmGet$takingMedications();
        if (realmGet$takingMedications != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.takingMedicationsIndex, rowIndex, realmGet$takingMedications, false);
        } else {
            // Explicit null write, where insert would leave the column untouched.
            Table.nativeSetNull(tableNativePtr, columnInfo.takingMedicationsIndex, rowIndex, false);
        }
        String realmGet$medicationsList = ((MedicalHistoryRealmProxyInterface) object).realmGet$medicationsList();
        if (realmGet$medicationsList != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.medicationsListIndex, rowIndex, realmGet$medicationsList, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.medicationsListIndex, rowIndex, false);
        }
        // Integers are written the same way as in insert.
        Table.nativeSetLong(tableNativePtr, columnInfo.heightFeetIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$heightFeet(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.heightInchesIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$heightInches(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.heightCentimetresIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$heightCentimetres(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.weightPoundsIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$weightPounds(), false);
        Table.nativeSetLong(tableNativePtr, columnInfo.weightKilosIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$weightKilos(), false);

        // The list is cleared before filling; on the freshly created row it is already empty, so
        // the stored contents end up the same as after insert.
        OsList allergiesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.allergiesIndex);
        allergiesOsList.removeAll();
        // A null source list leaves the stored list empty.
        RealmList<java.lang.String> allergiesList = ((MedicalHistoryRealmProxyInterface) object).realmGet$allergies();
        if (allergiesList != null) {
            for (java.lang.String allergiesItem : allergiesList) {
                if (allergiesItem == null) {
                    allergiesOsList.addNull();
                } else {
                    allergiesOsList.addString(allergiesItem);
                }
            }
        }

        OsList allergiesOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.allergiesOtherIndex);
        allergiesOtherOsList.removeAll();
        RealmList<java.lang.String> allergiesOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$allergiesOther();
        if (allergiesOtherList != null) {
            for (java.lang.String allergiesOtherItem : allergiesOtherList) {
                if (allergiesOtherItem == null) {
                    allergiesOtherOsList.addNull();
                } else {
                    allergiesOtherOsList.addString(allergiesOtherItem);
                }
            }
        }

        OsList patientConditionsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientConditionsIndex);
        patientConditionsOsList.removeAll();
        RealmList<java.lang.String> patientConditionsList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientConditions();
        if (patientConditionsList != null) {
            for (java.lang.String patientConditionsItem : patientConditionsList) {
                if (patientConditionsItem == null) {
                    patientConditionsOsList.addNull();
                } else {
                    patientConditionsOsList.addString(patientConditionsItem);
                }
            }
        }

        OsList patientConditionsOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientConditionsOtherIndex);
        patientConditionsOtherOsList.removeAll();
        RealmList<java.lang.String> patientConditionsOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientConditionsOther();
        if (patientConditionsOtherList != null) {
            for (java.lang.String patientConditionsOtherItem : patientConditionsOtherList) {
                if (patientConditionsOtherItem == null) {
                    patientConditionsOtherOsList.addNull();
                } else {
                    patientConditionsOtherOsList.addString(patientConditionsOtherItem);
                }
            }
        }

        OsList patientFamilyConditionsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientFamilyConditionsIndex);
        patientFamilyConditionsOsList.removeAll();
        RealmList<java.lang.String> patientFamilyConditionsList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientFamilyConditions();
        if (patientFamilyConditionsList != null) {
            for (java.lang.String patientFamilyConditionsItem : patientFamilyConditionsList) {
                if (patientFamilyConditionsItem == null) {
                    patientFamilyConditionsOsList.addNull();
                } else {
                    patientFamilyConditionsOsList.addString(patientFamilyConditionsItem);
                }
            }
        }

        OsList patientFamilyConditionsOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientFamilyConditionsOtherIndex);
        patientFamilyConditionsOtherOsList.removeAll();
        RealmList<java.lang.String> patientFamilyConditionsOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientFamilyConditionsOther();
        if (patientFamilyConditionsOtherList != null) {
            for (java.lang.String patientFamilyConditionsOtherItem : patientFamilyConditionsOtherList) {
                if (patientFamilyConditionsOtherItem == null) {
                    patientFamilyConditionsOtherOsList.addNull();
                } else {
                    patientFamilyConditionsOtherOsList.addString(patientFamilyConditionsOtherItem);
                }
            }
        }

        OsList surgeriesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.surgeriesIndex);
        surgeriesOsList.removeAll();
        RealmList<java.lang.String> surgeriesList = ((MedicalHistoryRealmProxyInterface) object).realmGet$surgeries();
        if (surgeriesList != null) {
            for (java.lang.String surgeriesItem : surgeriesList) {
                if (surgeriesItem == null) {
                    surgeriesOsList.addNull();
                } else {
                    surgeriesOsList.addString(surgeriesItem);
                }
            }
        }

        OsList surgeriesOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.surgeriesOtherIndex);
        surgeriesOtherOsList.removeAll();
        RealmList<java.lang.String> surgeriesOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$surgeriesOther();
        if (surgeriesOtherList != null) {
            for (java.lang.String surgeriesOtherItem : surgeriesOtherList) {
                if (surgeriesOtherItem == null) {
                    surgeriesOtherOsList.addNull();
                } else {
                    surgeriesOtherOsList.addString(surgeriesOtherItem);
                }
            }
        }

        // The trailing nullable strings get the same explicit-null handling.
        String realmGet$alcoholConsumption = ((MedicalHistoryRealmProxyInterface) object).realmGet$alcoholConsumption();
        if (realmGet$alcoholConsumption != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.alcoholConsumptionIndex, rowIndex, realmGet$alcoholConsumption, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.alcoholConsumptionIndex, rowIndex, false);
        }
        String realmGet$currentSmoker = ((MedicalHistoryRealmProxyInterface) object).realmGet$currentSmoker();
        if (realmGet$currentSmoker != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.currentSmokerIndex, rowIndex, realmGet$currentSmoker, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.currentSmokerIndex, rowIndex, false);
        }
        Table.nativeSetLong(tableNativePtr, columnInfo.smokeWeeklyAmountIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$smokeWeeklyAmount(), false);
        return rowIndex;
    }

    /**
     * Bulk form of insertOrUpdate; like the bulk insert, it skips objects already in the cache and
     * objects already managed in this Realm.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(MedicalHistory.class);
        long tableNativePtr = table.getNativePtr();
        MedicalHistoryColumnInfo columnInfo = (MedicalHistoryColumnInfo) realm.getSchema().getColumnInfo(MedicalHistory.class);
        MedicalHistory object = null;
        while (objects.hasNext()) {
            object = (MedicalHistory) objects.next();
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                cache.put(object, ((RealmObjectProxy)object).realmGet$proxyState().getRow$realm().getIndex());
                continue;
            }
            // Per-object writes match the single-object insertOrUpdate, including explicit nulls
            // and list clearing.
            long rowIndex = OsObject.createRow(table);
            cache.put(object, rowIndex);
            String realmGet$takingMedications = ((MedicalHistoryRealmProxyInterface) object).realmGet$takingMedications();
            if (realmGet$takingMedications != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.takingMedicationsIndex, rowIndex, realmGet$takingMedications, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.takingMedicationsIndex, rowIndex, false);
            }
            String realmGet$medicationsList = ((MedicalHistoryRealmProxyInterface) object).realmGet$medicationsList();
            if (realmGet$medicationsList != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.medicationsListIndex, rowIndex, realmGet$medicationsList, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.medicationsListIndex, rowIndex, false);
            }
            Table.nativeSetLong(tableNativePtr, columnInfo.heightFeetIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$heightFeet(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.heightInchesIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$heightInches(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.heightCentimetresIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$heightCentimetres(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.weightPoundsIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$weightPounds(), false);
            Table.nativeSetLong(tableNativePtr, columnInfo.weightKilosIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$weightKilos(), false);

            // Same clear-then-fill list handling as the single-object insertOrUpdate.
            OsList allergiesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.allergiesIndex);
            allergiesOsList.removeAll();
            RealmList<java.lang.String> allergiesList = ((MedicalHistoryRealmProxyInterface) object).realmGet$allergies();
            if (allergiesList != null) {
                for (java.lang.String allergiesItem : allergiesList) {
                    if (allergiesItem == null) {
                        allergiesOsList.addNull();
                    } else {
                        allergiesOsList.addString(allergiesItem);
                    }
                }
            }

            OsList allergiesOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.allergiesOtherIndex);
            allergiesOtherOsList.removeAll();
            RealmList<java.lang.String> allergiesOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$allergiesOther();
            if (allergiesOtherList != null) {
                for (java.lang.String allergiesOtherItem : allergiesOtherList) {
                    if (allergiesOtherItem == null) {
                        allergiesOtherOsList.addNull();
                    } else {
                        allergiesOtherOsList.addString(allergiesOtherItem);
                    }
                }
            }

            OsList patientConditionsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientConditionsIndex);
            patientConditionsOsList.removeAll();
            RealmList<java.lang.String> patientConditionsList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientConditions();
            if (patientConditionsList != null) {
                for (java.lang.String patientConditionsItem : patientConditionsList) {
                    if (patientConditionsItem == null) {
                        patientConditionsOsList.addNull();
                    } else {
                        patientConditionsOsList.addString(patientConditionsItem);
                    }
                }
            }

            OsList patientConditionsOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientConditionsOtherIndex);
            patientConditionsOtherOsList.removeAll();
            RealmList<java.lang.String> patientConditionsOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientConditionsOther();
            if (patientConditionsOtherList != null) {
                for (java.lang.String patientConditionsOtherItem : patientConditionsOtherList) {
                    if (patientConditionsOtherItem == null) {
                        patientConditionsOtherOsList.addNull();
                    } else {
                        patientConditionsOtherOsList.addString(patientConditionsOtherItem);
                    }
                }
            }

            OsList patientFamilyConditionsOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientFamilyConditionsIndex);
            patientFamilyConditionsOsList.removeAll();
            RealmList<java.lang.String> patientFamilyConditionsList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientFamilyConditions();
            if (patientFamilyConditionsList != null) {
                for (java.lang.String patientFamilyConditionsItem : patientFamilyConditionsList) {
                    if (patientFamilyConditionsItem == null) {
                        patientFamilyConditionsOsList.addNull();
                    } else {
                        patientFamilyConditionsOsList.addString(patientFamilyConditionsItem);
                    }
                }
            }

            OsList patientFamilyConditionsOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.patientFamilyConditionsOtherIndex);
            patientFamilyConditionsOtherOsList.removeAll();
            RealmList<java.lang.String> patientFamilyConditionsOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$patientFamilyConditionsOther();
            if (patientFamilyConditionsOtherList != null) {
                for (java.lang.String patientFamilyConditionsOtherItem : patientFamilyConditionsOtherList) {
                    if (patientFamilyConditionsOtherItem == null) {
                        patientFamilyConditionsOtherOsList.addNull();
                    } else {
                        patientFamilyConditionsOtherOsList.addString(patientFamilyConditionsOtherItem);
                    }
                }
            }

            OsList surgeriesOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.surgeriesIndex);
            surgeriesOsList.removeAll();
            RealmList<java.lang.String> surgeriesList = ((MedicalHistoryRealmProxyInterface) object).realmGet$surgeries();
            if (surgeriesList != null) {
                for (java.lang.String surgeriesItem : surgeriesList) {
                    if (surgeriesItem == null) {
                        surgeriesOsList.addNull();
                    } else {
                        surgeriesOsList.addString(surgeriesItem);
                    }
                }
            }

            OsList surgeriesOtherOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.surgeriesOtherIndex);
            surgeriesOtherOsList.removeAll();
            RealmList<java.lang.String> surgeriesOtherList = ((MedicalHistoryRealmProxyInterface) object).realmGet$surgeriesOther();
            if (surgeriesOtherList != null) {
                for (java.lang.String surgeriesOtherItem : surgeriesOtherList) {
                    if (surgeriesOtherItem == null) {
                        surgeriesOtherOsList.addNull();
                    } else {
                        surgeriesOtherOsList.addString(surgeriesOtherItem);
                    }
                }
            }

            String realmGet$alcoholConsumption = ((MedicalHistoryRealmProxyInterface) object).realmGet$alcoholConsumption();
            if (realmGet$alcoholConsumption != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.alcoholConsumptionIndex, rowIndex, realmGet$alcoholConsumption, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.alcoholConsumptionIndex, rowIndex, false);
            }
            String realmGet$currentSmoker = ((MedicalHistoryRealmProxyInterface) object).realmGet$currentSmoker();
            if (realmGet$currentSmoker != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.currentSmokerIndex, rowIndex, realmGet$currentSmoker, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.currentSmokerIndex, rowIndex, false);
            }
            Table.nativeSetLong(tableNativePtr, columnInfo.smokeWeeklyAmountIndex, rowIndex, ((MedicalHistoryRealmProxyInterface) object).realmGet$smokeWeeklyAmount(), false);
        }
    }

    /**
     * Builds an unmanaged MedicalHistory holding the current values of a managed one, limited to
     * maxDepth levels.
     */
    public static MedicalHistory createDetachedCopy(MedicalHistory realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // A depth beyond the limit or a null source yields null; for example, with maxDepth 0 a
        // call at depth 0 copies and a call at depth 1 returns null.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        // The cache maps each source to its detached copy and the shallowest depth at which it was
        // copied.
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        MedicalHistory unmanagedObject;
        if (cachedObject == null) {
            unmanagedObject = new MedicalHistory();
            // A new copy is cached before its fields are filled, recording the depth of this
            // visit.
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                // A copy made at the same or a shallower depth is reused unchanged; for example,
                // cached at depth 1 and reached again at depth 2, the depth-1 copy is returned.
                return (MedicalHistory)cachedObject.object;
            }
            // Reached at a shallower depth than before, so the same object is refilled and its
            // recorded depth lowered; cached at depth 3 and revisited at depth 1, minDepth becomes
            // 1.
            unmanagedObject = (MedicalHistory)cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        final MedicalHistoryRealmProxyInterface unmanagedCopy = (MedicalHistoryRealmProxyInterface) unmanagedObject;
        final MedicalHistoryRealmProxyInterface realmSource = (MedicalHistoryRealmProxyInterface) realmObject;
        // Scalar values are read from the managed source and stored on the plain object; none of
        // the fields links to another object, so nothing here recurses or increases the depth.
        unmanagedCopy.realmSet$takingMedications(realmSource.realmGet$takingMedications());
        unmanagedCopy.realmSet$medicationsList(realmSource.realmGet$medicationsList());
        unmanagedCopy.realmSet$heightFeet(realmSource.realmGet$heightFeet());
        unmanagedCopy.realmSet$heightInches(realmSource.realmGet$heightInches());
        unmanagedCopy.realmSet$heightCentimetres(realmSource.realmGet$heightCentimetres());
        unmanagedCopy.realmSet$weightPounds(realmSource.realmGet$weightPounds());
        unmanagedCopy.realmSet$weightKilos(realmSource.realmGet$weightKilos());

        // Deep copy of allergies
        unmanagedCopy.realmSet$allergies(new RealmList<java.lang.String>());
        // Each list is copied into a fresh unmanaged RealmList, so the detached object shares no
        // list storage with the row.
        unmanagedCopy.realmGet$allergies().addAll(realmSource.realmGet$allergies());

        // Deep copy of allergiesOther
        unmanagedCopy.realmSet$allergiesOther(new RealmList<java.lang.String>());
        unmanagedCopy.realmGet$allergiesOther().addAll(realmSource.realmGet$allergiesOther());

        // Deep copy of patientConditions
        unmanagedCopy.realmSet$patientConditions(new RealmList<java.lang.String>());
        unmanagedCopy.realmGet$patientConditions().addAll(realmSource.realmGet$patientConditions());

        // Deep copy of patientConditionsOther
        unmanagedCopy.realmSet$patientConditionsOther(new RealmList<java.lang.String>());
        unmanagedCopy.realmGet$patientConditionsOther().addAll(realmSource.realmGet$patientConditionsOther());

        // Deep copy of patientFamilyConditions
        unmanagedCopy.realmSet$patientFamilyConditions(new RealmList<java.lang.String>());
        unmanagedCopy.realmGet$patientFamilyConditions().addAll(realmSource.realmGet$patientFamilyConditions());

        // Deep copy of patientFamilyConditionsOther
        unmanagedCopy.realmSet$patientFamilyConditionsOther(new RealmList<java.lang.String>());
        unmanagedCopy.realmGet$patientFamilyConditionsOther().addAll(realmSource.realmGet$patientFamilyConditionsOther());

        // Deep copy of surgeries
        unmanagedCopy.realmSet$surgeries(new RealmList<java.lang.String>());
        unmanagedCopy.realmGet$surgeries().addAll(realmSource.realmGet$surgeries());

        // Deep copy of surgeriesOther
        unmanagedCopy.realmSet$surgeriesOther(new RealmList<java.lang.String>());
        unmanagedCopy.realmGet$surgeriesOther().addAll(realmSource.realmGet$surgeriesOther());
        // Strings are immutable, so copying the reference is enough for a detached value.
        unmanagedCopy.realmSet$alcoholConsumption(realmSource.realmGet$alcoholConsumption());
        unmanagedCopy.realmSet$currentSmoker(realmSource.realmGet$currentSmoker());
        unmanagedCopy.realmSet$smokeWeeklyAmount(realmSource.realmGet$smokeWeeklyAmount());

        // The same instance may be handed out again from the cache by later calls in the same
        // operation.
        return unmanagedObject;
    }

    /**
     * Summarises the row as text, showing scalar fields by value and each list only by its size.
     */
    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        // A deleted object, or one whose Realm is closed, prints a fixed marker instead of reading
        // from an invalid row.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("MedicalHistory = proxy[");
        stringBuilder.append("{takingMedications:");
        // Null strings print as the word null; the getter runs twice, reading the column twice.
        stringBuilder.append(realmGet$takingMedications() != null ? realmGet$takingMedications() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{medicationsList:");
        stringBuilder.append(realmGet$medicationsList() != null ? realmGet$medicationsList() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{heightFeet:");
        stringBuilder.append(realmGet$heightFeet());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{heightInches:");
        stringBuilder.append(realmGet$heightInches());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{heightCentimetres:");
        stringBuilder.append(realmGet$heightCentimetres());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{weightPounds:");
        stringBuilder.append(realmGet$weightPounds());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{weightKilos:");
        stringBuilder.append(realmGet$weightKilos());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{allergies:");
        // Lists show only their element count, for example RealmList<String>[3] for three
        // allergies; their contents are not printed.
        stringBuilder.append("RealmList<String>[").append(realmGet$allergies().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{allergiesOther:");
        stringBuilder.append("RealmList<String>[").append(realmGet$allergiesOther().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{patientConditions:");
        stringBuilder.append("RealmList<String>[").append(realmGet$patientConditions().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{patientConditionsOther:");
        stringBuilder.append("RealmList<String>[").append(realmGet$patientConditionsOther().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{patientFamilyConditions:");
        stringBuilder.append("RealmList<String>[").append(realmGet$patientFamilyConditions().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{patientFamilyConditionsOther:");
        stringBuilder.append("RealmList<String>[").append(realmGet$patientFamilyConditionsOther().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{surgeries:");
        stringBuilder.append("RealmList<String>[").append(realmGet$surgeries().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{surgeriesOther:");
        stringBuilder.append("RealmList<String>[").append(realmGet$surgeriesOther().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{alcoholConsumption:");
        stringBuilder.append(realmGet$alcoholConsumption() != null ? realmGet$alcoholConsumption() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{currentSmoker:");
        stringBuilder.append(realmGet$currentSmoker() != null ? realmGet$currentSmoker() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{smokeWeeklyAmount:");
        stringBuilder.append(realmGet$smokeWeeklyAmount());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Exposes the proxy's state to the static helpers above, which use it to decide whether an
     * object is already managed and in which Realm.
     */
    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Hash built from the Realm file path, the table name and the row index, the same three values
     * that equals compares, so equal proxies hash alike.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        // Standard 17/31 combining; a null path or name contributes 0. The row index is folded to
        // 32 bits: index 5 gives 5, and index 2^32 + 5 gives (2^32 + 5) ^ 1 = 2^32 + 4, which
        // casts to 4.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they point to the same row of the same table in the same Realm
     * file; field values are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only another MedicalHistoryRealmProxy can be equal, so an unmanaged MedicalHistory with
        // identical values is not.
        if (o == null || getClass() != o.getClass()) return false;

        MedicalHistoryRealmProxy aMedicalHistory = (MedicalHistoryRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aMedicalHistory.proxyState.getRealm$realm().getPath();
        // Paths are compared null-safely, with two nulls counting as equal.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aMedicalHistory.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Row indexes must match as well; proxies for different rows with identical field values
        // are unequal.
        if (proxyState.getRow$realm().getIndex() != aMedicalHistory.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }

}
