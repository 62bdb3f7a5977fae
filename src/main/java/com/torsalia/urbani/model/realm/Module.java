/*
 * Groups these six model classes into one Realm module that a configuration can use for its
 * schema.
 */
package com.torsalia.urbani.model.realm;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {
        Profile.class,
        Tokbox.class,
        Visit.class,
        Payment.class,
        RealmFileEntry.class,
        MedicalHistory.class
})
public class Module {
}
