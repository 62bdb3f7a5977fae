/*
 * Upgrades a stored Realm schema one step at a time up to version 7, adding fields to Visit and
 * Profile and creating the MedicalHistory class. migrate runs a chain of if-blocks: each handles
 * one version and then increments oldVersion, so a database at any older version passes through
 * every later step in order. Each field is checked with hasField before it is added, so a field
 * that already exists is left alone.
 */
package com.torsalia.urbani.persistence;

import com.torsalia.urbani.model.realm.MedicalHistory;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.Logger;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

/**
 * For migrations see {@link #migrate}.
 */
class MigrationSchema implements RealmMigration {
    /**
     * current Schema version
     * increment because of model changed - field deleted or added
     */
    protected static final long SCHEMA_VERSION = 7L;

    /**
     * Name of the Visit column added in the step from version 1; the same constant is used to
     * check for the field and to add it.
     */
    private final String VISIT_FIELD_PDF_URL = "pdfUrl";

    MigrationSchema() {
    }

    /**
     * The steps must stay in ascending version order, and each must end by incrementing oldVersion
     * so the next block runs. Example: a file at version 3 runs the blocks for 3, 4, 5 and 6 and
     * ends at 7.
     */
    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, final long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();
        Logger.d("MigrationSchema oldVersion = %s", oldVersion);
        // Version 0 has no step of its own and is treated as 1, so it still receives pdfUrl and
        // every later change.
        if (oldVersion == 0) {
            ++oldVersion;
        }
        Logger.d("MigrationSchema oldVersion = %s", oldVersion);
        // Add Visit -> pdfUrl.
        if (oldVersion == 1) {
            RealmObjectSchema visitSchema = schema.get(Visit.class.getSimpleName());

            Logger.d("visitSchema hasField pdfUrl = %s", visitSchema.hasField(VISIT_FIELD_PDF_URL));
            if (!visitSchema.hasField(VISIT_FIELD_PDF_URL)) {
                visitSchema.addField(VISIT_FIELD_PDF_URL, String.class);
            }

            ++oldVersion;
        }
        // The step from version 2 creates MedicalHistory only if no class of that name exists yet,
        // then adds the Visit form flag.
        if (oldVersion == 2) {
            if (!schema.contains(MedicalHistory.class.getSimpleName())) {
                RealmObjectSchema medicalHistory = schema.create(MedicalHistory.class.getSimpleName());

                medicalHistory.addField("takingMedications", String.class);
                medicalHistory.addField("medicationsList", String.class);
                medicalHistory.addField("heightFeet", int.class);
                medicalHistory.addField("heightInches", int.class);
                medicalHistory.addField("heightCentimetres", int.class);
                medicalHistory.addField("weightPounds", int.class);
                medicalHistory.addField("weightKilos", int.class);
                medicalHistory.addField("smokeWeeklyAmount", int.class);
                medicalHistory.addField("alcoholConsumption", String.class);
                medicalHistory.addField("currentSmoker", String.class);

                // The list fields hold plain strings, and each of allergies, conditions, family
                // conditions and surgeries has a separate Other list beside it.
                medicalHistory.addRealmListField("allergies", String.class);
                medicalHistory.addRealmListField("allergiesOther", String.class);

                medicalHistory.addRealmListField("patientConditions", String.class);
                medicalHistory.addRealmListField("patientConditionsOther", String.class);

                medicalHistory.addRealmListField("patientFamilyConditions", String.class);
                medicalHistory.addRealmListField("patientFamilyConditionsOther", String.class);

                medicalHistory.addRealmListField("surgeries", String.class);
                medicalHistory.addRealmListField("surgeriesOther", String.class);
            }

            RealmObjectSchema visitSchema = schema.get(Visit.class.getSimpleName());
            if (!visitSchema.hasField("medicalHistoryFormEnabled")) {
                visitSchema.addField("medicalHistoryFormEnabled", boolean.class);
            }
            ++oldVersion;
        }
        if (oldVersion == 3) {
            RealmObjectSchema visitSchema = schema.get(Visit.class.getSimpleName());
            if (!visitSchema.hasField("chiefComplaintCode")) {
                visitSchema.addField("chiefComplaintCode", String.class);
            }
            ++oldVersion;
        }
        if (oldVersion == 4) {
            RealmObjectSchema visitSchema = schema.get(Visit.class.getSimpleName());
            if (!visitSchema.hasField("isNotEmergencyVisit")) {
                visitSchema.addField("isNotEmergencyVisit", boolean.class);
            }
            ++oldVersion;
        }
        // The step from version 5 adds the facility id, name and address lines as strings, plus
        // two boolean flags; each field has its own check, so a partly added set gets completed.
        if (oldVersion == 5) {
            RealmObjectSchema visitSchema = schema.get(Visit.class.getSimpleName());
            if (!visitSchema.hasField("facilityId")) {
                visitSchema.addField("facilityId", String.class);
            }
            if (!visitSchema.hasField("facilityName")) {
                visitSchema.addField("facilityName", String.class);
            }
            if (!visitSchema.hasField("facilityAddress1")) {
                visitSchema.addField("facilityAddress1", String.class);
            }
            if (!visitSchema.hasField("facilityAddress2")) {
                visitSchema.addField("facilityAddress2", String.class);
            }
            if (!visitSchema.hasField("usedFacilityCountry")) {
                visitSchema.addField("usedFacilityCountry", boolean.class);
            }
            if (!visitSchema.hasField("usedFacilityState")) {
                visitSchema.addField("usedFacilityState", boolean.class);
            }
            ++oldVersion;
        }
        // The step from version 6 is the only one that touches Profile; after it, oldVersion
        // equals SCHEMA_VERSION.
        if (oldVersion == 6) {
            final RealmObjectSchema profileSchema = schema.get(Profile.class.getSimpleName());
            if (!profileSchema.hasField("minor")) {
                profileSchema.addField("minor", boolean.class);
            }

            RealmObjectSchema visitSchema = schema.get(Visit.class.getSimpleName());
            if (!visitSchema.hasField("minorFirstName")) {
                visitSchema.addField("minorFirstName", String.class);
            }
            if (!visitSchema.hasField("minorLastName")) {
                visitSchema.addField("minorLastName", String.class);
            }
            if (!visitSchema.hasField("attachmentDisabled")) {
                visitSchema.addField("attachmentDisabled", boolean.class);
            }
            ++oldVersion;
        }
    }

    /**
     * All instances of this migration are treated as equal.
     */
    @Override
    public int hashCode() {
        // A fixed value keeps hashCode consistent with equals, which accepts any MigrationSchema.
        return 7;
    }

    /**
     * All instances of this migration are treated as equal.
     */
    @Override
    public boolean equals(Object obj) {
        // With this equality, two Realm configurations that each build their own MigrationSchema
        // compare as equal.
        return obj instanceof MigrationSchema;
    }
}
