// Stand-in for Google Mobile Ads' InitializationStatus: carries nothing; see README.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
