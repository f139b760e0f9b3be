// Stand-in for ML Kit's scan result (a device's scanner, not served here). The scanner answers with
// an Intent whose data is the scanned PDF's Uri and whose ClipData holds one Uri a page image (JPEG),
// in page order; no data means no PDF was returned.
package com.google.mlkit.vision.documentscanner;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class GmsDocumentScanningResult {
    private final Pdf pdf;
    private final List<Page> pages = new ArrayList<>();

    private GmsDocumentScanningResult(Intent data) {
        pdf = data.getData() == null ? null : new Pdf(data.getData());
        ClipData images = data.getClipData();
        for (int i = 0; images != null && i < images.getItemCount(); i++) pages.add(new Page(images.getItemAt(i).getUri()));
    }

    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) { return data == null ? null : new GmsDocumentScanningResult(data); }

    public Pdf getPdf() { return pdf; }

    public List<Page> getPages() { return pages; }

    public static final class Pdf {
        private final Uri uri;

        Pdf(Uri uri) { this.uri = uri; }

        public Uri getUri() { return uri; }
    }

    public static final class Page {
        private final Uri imageUri;

        Page(Uri imageUri) { this.imageUri = imageUri; }

        public Uri getImageUri() { return imageUri; }
    }
}
