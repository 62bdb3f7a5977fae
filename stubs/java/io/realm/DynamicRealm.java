// Stands in for Realm's Java API (io.realm.DynamicRealm): a realm opened without the model classes.
package io.realm;

public class DynamicRealm {
    /** Null while the realm file does not exist. */
    private final Realm.Store store;

    DynamicRealm(Realm.Store store) {
        this.store = store;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(Realm.open(configuration));
    }

    /** The stored schema version; 0 for a realm that does not exist yet. */
    public long getVersion() {
        return store != null ? store.version : 0;
    }

    public RealmSchema getSchema() {
        return store != null ? store.schema : new RealmSchema();
    }

    public void close() {
    }
}
