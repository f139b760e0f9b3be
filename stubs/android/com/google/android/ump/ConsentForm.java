// Stand-in for the consent SDK's consent form (an ad service, not served here): only its listener.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }
}
