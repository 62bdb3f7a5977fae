// Stands in for Realm's Java API (io.realm.RealmModel): marks a class Realm can store.
package io.realm;

public interface RealmModel {
}
