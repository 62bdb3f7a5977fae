// Stands in for Realm's Java API (io.realm.RealmMigration): upgrades a realm written with an older schema version.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
