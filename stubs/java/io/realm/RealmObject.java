// Stands in for Realm's Java API (io.realm.RealmObject): base class of the stored model classes.
package io.realm;

public abstract class RealmObject implements RealmModel {
    /** Set when the object's stored data is gone (deleted realm, cancelled creation); not a stored field. */
    transient boolean deleted;

    public final boolean isValid() {
        return !deleted;
    }
}
