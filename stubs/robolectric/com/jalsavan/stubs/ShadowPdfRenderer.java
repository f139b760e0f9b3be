// Stand-in for Android's PdfRenderer, a renderer that Robolectric lacks: a Robolectric shadow of
// PdfRenderer and PdfRenderer.Page, loaded for every run by robolectric.properties, that hands the
// work to Apache PDFBox (page count, page size in points, the page drawn into the Bitmap).
package com.jalsavan.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private PDDocument document;

    /**
     * The descriptor stays open: the app closes it after the renderer.
     */
    @Implementation protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation protected int getPageCount() { return document.getNumberOfPages(); }

    @Implementation protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        ShadowPage shadow = Shadow.extract(page);
        shadow.document = document; shadow.index = index;
        return page;
    }

    @Implementation protected void close() throws IOException { document.close(); }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        @Implementation protected void __constructor__(PdfRenderer renderer, int index) {}

        private PDRectangle box() { return document.getPage(index).getMediaBox(); }

        @Implementation protected int getWidth() { return Math.round(box().getWidth()); }

        @Implementation protected int getHeight() { return Math.round(box().getHeight()); }

        /**
         * Draws the whole page scaled to the bitmap's width; the clip and matrix are not used.
         */
        @Implementation protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) throws IOException {
            BufferedImage image = new PDFRenderer(document).renderImage(index, bitmap.getWidth() / box().getWidth());
            int width = Math.min(bitmap.getWidth(), image.getWidth()), height = Math.min(bitmap.getHeight(), image.getHeight());
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation protected void close() {}
    }
}
