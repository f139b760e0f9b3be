// Stand-in for ML Kit's document scanner client (a device's scanner, not served here): the scan
// starts through a PendingIntent whose Intent carries the options as extras.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    public static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";
    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) { this.options = options; }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent scan = new Intent(ACTION_SCAN).putExtra("pageLimit", options.pageLimit).putExtra("galleryImportAllowed", options.galleryImportAllowed)
            .putExtra("scannerMode", options.scannerMode).putExtra("resultFormats", options.resultFormats);
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, scan, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
    }
}
