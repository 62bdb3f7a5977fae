// Stands in for Realm's Java API (io.realm.exceptions.RealmPrimaryKeyConstraintException): a primary key already in use.
package io.realm.exceptions;

public class RealmPrimaryKeyConstraintException extends RuntimeException {
    public RealmPrimaryKeyConstraintException(String message) {
        super(message);
    }
}
