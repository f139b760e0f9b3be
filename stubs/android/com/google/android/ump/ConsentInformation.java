// Stand-in for the consent SDK's consent information (an ad service, not served here): the update
// always succeeds, privacy options are required, and ads may be requested once the consent form has
// been dismissed.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }

    public interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(FormError error); }

    private final Context context;

    ConsentInformation(Context context) { this.context = context; }

    static SharedPreferences store(Context context) { return context.getSharedPreferences("consent", Context.MODE_PRIVATE); }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters, OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) { success.onConsentInfoUpdateSuccess(); }

    public boolean canRequestAds() { return store(context).getBoolean("consentGiven", false); }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() { return PrivacyOptionsRequirementStatus.REQUIRED; }
}
