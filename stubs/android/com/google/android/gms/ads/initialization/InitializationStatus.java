// Stand-in for Google Mobile Ads' start-up status (an ad service, not served here): it holds nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {}
