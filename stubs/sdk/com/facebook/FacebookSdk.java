// Stand-in for the Facebook SDK's FacebookSdk: logs the call, talks to nobody; see README.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        Log.d("Facebook", "sdkInitialize");
    }
}
