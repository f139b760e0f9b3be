package com.jalsavan.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives MainActivity as a person would: finds views by their text, clicks them, answers the
 * system picker and waits for background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    File documents;

    @Before public void start() {
        // FileProvider keeps its roots in a static cache, which would hold the last test's folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        documents = new File(activity.getFilesDir(), "documents");
    }

    /**
     * The first shown view whose text or content description is text, or null.
     */
    View find(String text) { return find(activity.getWindow().getDecorView(), text); }

    static View find(View view, String text) {
        if (view.isShown() && (text.equals(String.valueOf(view.getContentDescription())) || view instanceof TextView && text.contentEquals(((TextView) view).getText()))) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The view that follows the label, such as a tool screen's spinner or text field.
     */
    @SuppressWarnings("unchecked") <T extends View> T after(String label) {
        View view = find(label);
        ViewGroup parent = (ViewGroup) view.getParent();
        return (T) parent.getChildAt(parent.indexOfChild(view) + 1);
    }

    /**
     * Rebuilds the activity from its saved state, as a rotation does while another app is in front.
     */
    void recreate() { activity = controller.recreate().get(); }

    void click(String text) { View view = find(text); assertNotNull(text, view); view.performClick(); idle(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Runs the main looper until text shows, while the background task works.
     */
    void waitFor(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 180000; find(text) == null; Thread.sleep(20)) {
            assertTrue("Not shown: " + text + "; " + dialogMessage(), System.currentTimeMillis() < end);
            idle();
        }
    }

    /**
     * Answers the document picker that the last click opened with file, which lies in documents.
     */
    void pick(File file) {
        Uri uri = FileProvider.getUriForFile(activity, "com.jalsavan.app.files", file);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    File document(String name, byte[] bytes) throws IOException {
        File file = new File(documents, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    File resource(String name) throws IOException { return document(name, getClass().getResourceAsStream("/documents/" + name).readAllBytes()); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String dialogMessage() { return dialog() == null ? "" : String.valueOf(shadowOf(dialog()).getMessage()); }

    /**
     * Runs the main looper until an error dialog shows, and returns its message.
     */
    static String waitForError() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 180000; dialog() == null || !dialog().isShowing() || shadowOf(dialog()).getMessage() == null; Thread.sleep(20)) {
            assertTrue("No error shown", System.currentTimeMillis() < end);
            idle();
        }
        return dialogMessage();
    }

    static void confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }

    /**
     * The files that the app saved: their names start with a timestamp and "_".
     */
    File[] saved() { return documents.listFiles((folder, name) -> name.matches("\\d+_.*")); }

    static byte[] pdf(String... pages) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            for (String text : pages) {
                PDPage page = new PDPage(); document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.beginText(); stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14); stream.newLineAtOffset(72, 700); stream.showText(text); stream.endText();
                }
            }
            document.save(bytes);
            return bytes.toByteArray();
        }
    }

    static String pdfText(File file) throws IOException {
        try (PDDocument document = Loader.loadPDF(file)) { return new PDFTextStripper().getText(document); }
    }
}
