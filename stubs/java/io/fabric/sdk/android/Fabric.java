// Stand-in for Fabric (io.fabric.sdk.android:fabric is not served): remembers the kits it starts, sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The first call sets Fabric up for the process; later calls return the same instance, as the
 * real SDK does.
 */
public class Fabric {

    private static Fabric singleton;

    private final List<Crashlytics> kits;

    private Fabric(Crashlytics[] kits) {
        this.kits = Collections.unmodifiableList(Arrays.asList(kits));
    }

    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
