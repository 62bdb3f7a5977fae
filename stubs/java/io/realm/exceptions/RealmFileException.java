// Stands in for Realm's Java API (io.realm.exceptions.RealmFileException): a realm file that cannot be opened.
package io.realm.exceptions;

public class RealmFileException extends RuntimeException {
    public RealmFileException(String message) {
        super(message);
    }
}
