// Stand-in for ML Kit's document scanner options (a device's scanner, not served here): the choices
// that the stand-in scanner's Intent carries.
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScannerOptions {
    /**
     * Only the full scanner mode is defined in this stub, unlike ML Kit, which also offers the
     * base modes with fewer editing features.
     */
    public static final int SCANNER_MODE_FULL = 1, RESULT_FORMAT_JPEG = 101, RESULT_FORMAT_PDF = 102;
    final boolean galleryImportAllowed;
    final int pageLimit, scannerMode;
    final int[] resultFormats;

    private GmsDocumentScannerOptions(Builder builder) {
        galleryImportAllowed = builder.galleryImportAllowed; pageLimit = builder.pageLimit; scannerMode = builder.scannerMode; resultFormats = builder.resultFormats;
    }

    public static final class Builder {
        private boolean galleryImportAllowed;
        private int pageLimit, scannerMode = SCANNER_MODE_FULL;
        private int[] resultFormats = {RESULT_FORMAT_JPEG, RESULT_FORMAT_PDF};

        public Builder setGalleryImportAllowed(boolean allowed) { galleryImportAllowed = allowed; return this; }

        public Builder setPageLimit(int limit) { pageLimit = limit; return this; }

        public Builder setScannerMode(int mode) { scannerMode = mode; return this; }

        public Builder setResultFormats(int format, int... more) {
            resultFormats = new int[more.length + 1]; resultFormats[0] = format; System.arraycopy(more, 0, resultFormats, 1, more.length); return this;
        }

        public GmsDocumentScannerOptions build() { return new GmsDocumentScannerOptions(this); }
    }
}
