// Stand-in for the OpenTok Android SDK's Subscriber (the served SDK wraps an engine no registry serves).
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {

    public Subscriber(Context context, Stream stream) {
        super(context, stream);
    }
}
