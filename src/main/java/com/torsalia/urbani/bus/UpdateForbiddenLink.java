/*
 * Immutable pair of a RealmFileEntry and a flag. The constructor's forbiddenMore argument is
 * stored as forbiddenSecondTime.
 */
package com.torsalia.urbani.bus;

import com.torsalia.urbani.model.realm.RealmFileEntry;

public class UpdateForbiddenLink {

    public final RealmFileEntry realmFileEntry;
    public final boolean forbiddenSecondTime;


    public UpdateForbiddenLink(RealmFileEntry realmFileEntry, boolean forbiddenMore) {
        this.realmFileEntry = realmFileEntry;
        this.forbiddenSecondTime = forbiddenMore;
    }
}
