// Stand-in for ML Kit's document scanner entry point (a device's scanner, not served here).
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {
    private GmsDocumentScanning() {}

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) { return new GmsDocumentScanner(options); }
}
