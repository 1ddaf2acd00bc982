// Stand-in for Google Play Billing's BillingClient: set-up always succeeds, no store is reached; see README.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BillingClient {

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Logs at once; later, on the main thread, reports set-up finished with OK. */
    public void startConnection(BillingClientStateListener listener) {
        Log.d("Billing", "startConnection");
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static class Builder {

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
