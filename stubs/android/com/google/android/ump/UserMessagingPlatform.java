// Stand-in for Google's consent SDK, the User Messaging Platform (an ad service, not served here): the
// consent form is always required and is dismissed at once with consent given; the privacy options
// form calls back at once with no error. Consent is kept in the app's SharedPreferences.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) { return new ConsentInformation(context); }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation.store(activity).edit().putBoolean("consentGiven", true).apply();
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) { listener.onConsentFormDismissed(null); }
}
