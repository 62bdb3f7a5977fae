package com.torsalia.urbani;

import com.scottyab.rootbeer.RootBeer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RootBeer's `which su` runs on the host under Robolectric and finds the host's own su; on the
 * phone the tests stand for, the shell finds none. Every other root check runs as it is.
 */
@Implements(RootBeer.class)
public class CleanPhoneShadow {

    @Implementation
    protected boolean checkSuExists() {
        return false;
    }
}
