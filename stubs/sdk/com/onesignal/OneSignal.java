// Stand-in for OneSignal: the builder chain only logs "init", no push service; see README.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {

    private OneSignal() {
    }

    public enum OSInFocusDisplayOption {
        Notification
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {

        private Builder() {
        }

        /**
         * The option is ignored here, unlike OneSignal, whose builder keeps it to choose how
         * notifications show while the app is in focus.
         */
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
            Log.d("OneSignal", "init");
        }
    }
}
