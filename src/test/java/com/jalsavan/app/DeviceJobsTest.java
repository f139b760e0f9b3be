/*
 * Robolectric tests of the jobs that run on the device, driven through AppTest's helpers: they
 * click views by their visible text, answer pickers and the scanner through Robolectric shadows,
 * then check the screen, dialogs, toasts, started intents and the files saved in the documents
 * folder. Covered are the home screen and its start-up cleanup, back navigation, the PDF reader,
 * the scanner request and its result, My files, the result screen's share and copy, outside links,
 * and the home banner. No test here reaches the conversion server.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class DeviceJobsTest extends AppTest {
    /**
     * Each card named in the array must be shown on home. Two "input-" copies are then made in the
     * cache folder, and one is dated two days back (2 × 86400000 ms).
     */
    @Test public void homeShowsTheToolsAndDropsOldPickedCopies() throws Exception {
        for (String text : new String[]{"Scan Documents", "Word → PDF", "Excel → PDF", "PDF → Word", "PDF → Excel", "Translate", "Read scan · OCR"}) assertNotNull(text, find(text));
        File old = File.createTempFile("input-", ".pdf", activity.getCacheDir()), fresh = File.createTempFile("input-", ".pdf", activity.getCacheDir());
        old.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        // A second activity is built because the cleanup runs during setup: the first activity was
        // set up before these files existed. The two-day-old copy must be removed and the new one
        // kept.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test public void backReturnsHomeWaitsForWorkAndExitsOnHome() throws Exception {
        click("My files");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotNull(find("Scan Documents"));
        click("＋  Open a document");
        pick(document("a.pdf", pdf("one")));
        // This back press comes while the picked PDF is still loading in the background. It must
        // be refused with a toast and leave the wait message shown.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Please wait for the current operation.", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(activity.getString(R.string.please_wait)));
        // The reader must open before "Back to home" is offered. A back press on home then
        // finishes the activity instead of navigating.
        waitFor("Page 1 of 1");
        click("Back to home");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void readerTurnsPagesAndRefusesADamagedPdf() throws Exception {
        click("＋  Open a document");
        // A two-page PDF gives "Page 1 of 2", and the page buttons step between 1 and 2.
        pick(document("two.pdf", pdf("first", "second")));
        waitFor("Page 1 of 2");
        click("Next page");
        assertNotNull(find("Page 2 of 2"));
        click("Previous page");
        assertNotNull(find("Page 1 of 2"));
        click("Back to home");
        click("＋  Open a document");
        // Bytes that are not a PDF must raise an error dialog and return to home.
        pick(document("bad.pdf", "not a PDF".getBytes()));
        assertTrue(waitForError().startsWith("Cannot display this PDF"));
        assertNotNull(find("Scan Documents"));
    }

    /**
     * Gives the last IntentSenderRequest that the activity started. It is non-null only once "Scan
     * Documents" or "Scan & translate" has launched the scanner.
     */
    private ShadowActivity.IntentSenderRequest scanner() {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(request);
        return request;
    }

    @Test public void scanSavesThePdfAndPagesWithTheStoredSettings() throws Exception {
        click("Settings");
        ((CheckBox) find("Allow gallery import in scanner")).setChecked(false);
        ((CheckBox) find("Also save each page as JPEG")).setChecked(true);
        // Spinner position 3 is the choice that the scan request below reports as a page limit of
        // 20.
        this.<Spinner>after("Maximum pages per scan").setSelection(3);
        idle();
        click("Back to home");
        click("Scan Documents");
        ShadowActivity.IntentSenderRequest request = scanner();
        // The scanner options travel in the intent saved inside the pending intent. Two result
        // formats stand for the PDF plus the JPEG pages enabled above.
        Intent options = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        assertEquals(20, options.getIntExtra("pageLimit", 0));
        assertFalse(options.getBooleanExtra("galleryImportAllowed", true));
        assertEquals(2, options.getIntArrayExtra("resultFormats").length);
        // A cancelled scan must return to home and save nothing.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        idle();
        assertNotNull(find("Scan Documents"));
        assertEquals(0, saved().length);

        click("Scan Documents");
        File scan = new File(activity.getCacheDir(), "scan.pdf"), page = new File(activity.getCacheDir(), "page.jpg");
        Files.write(scan.toPath(), pdf("scanned"));
        Files.write(page.toPath(), new byte[]{1, 2, 3});
        Intent answer = new Intent().setData(Uri.fromFile(scan));
        // The scanned PDF comes as the result's data and the single page as clip data. Together
        // they give the two saved files counted below.
        answer.setClipData(ClipData.newRawUri("pages", Uri.fromFile(page)));
        shadowOf(activity).callOnActivityResult(scanner().requestCode, Activity.RESULT_OK, answer);
        waitFor("Your file is ready.");
        assertNotNull(find("AllDoc_scan.pdf"));
        assertEquals(2, saved().length);
        // Each saved file must match its source byte for byte: a ".pdf" name is compared with the
        // scan and any other name with the page image.
        for (File file : saved()) assertArrayEquals(Files.readAllBytes((file.getName().endsWith(".pdf") ? scan : page).toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test public void scanAndTranslateAsksForFivePagesAndOpensTranslation() throws Exception {
        click("All tools");
        click("Scan & translate");
        // Scan & translate asks the scanner for a limit of 5 pages. Its result opens the translate
        // screen with whole-document OCR already checked.
        assertEquals(5, shadowOf(((RoboIntentSender) scanner().intentSender).getPendingIntent()).getSavedIntent().getIntExtra("pageLimit", 0));
        File scan = new File(activity.getCacheDir(), "scan.pdf");
        Files.write(scan.toPath(), pdf("scanned"));
        shadowOf(activity).callOnActivityResult(scanner().requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(scan)));
        waitFor("Translate document");
        assertTrue(((CheckBox) find("Read every PDF page using OCR")).isChecked());
    }

    @Test public void myFilesListsNewestFirstOpensAndDeletes() throws Exception {
        File older = document("1_older.txt", "a".getBytes()), newer = document("2_newer.pdf", pdf("b"));
        // A lastModified of 1000 ms makes "1_older.txt" the older file. The list shows names
        // without their number and "_" prefix, with the newest in the first row.
        older.setLastModified(1000);
        click("My files");
        ViewGroup list = (ViewGroup) find("newer.pdf").getParent();
        assertEquals(find("newer.pdf"), list.getChildAt(0));
        click("older.txt");
        assertNotNull(find("Your file is ready."));
        click("Back to home");
        click("My files");
        // The first shown "Delete" belongs to the first row, newer.pdf. Its confirmation dialog
        // shows the file name, and confirming removes only that file.
        click("Delete");
        assertEquals("newer.pdf", dialogMessage());
        confirm();
        assertFalse(newer.exists());
        assertNull(find("newer.pdf"));
        assertTrue(older.exists());
    }

    @Test public void resultScreenSavesACopyAndSharesTheFile() throws Exception {
        File report = document("5_report.pdf", pdf("report"));
        click("My files");
        click("report.pdf");
        click("Share file");
        // Share starts a chooser, whose EXTRA_INTENT holds the share. Its stream URI must use the
        // app's FileProvider authority and read back the report's bytes.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jalsavan.app.files", uri.getAuthority());
        assertArrayEquals(Files.readAllBytes(report.toPath()), activity.getContentResolver().openInputStream(uri).readAllBytes());
        click("Save a copy…");
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // A rotation while the destination picker is open keeps the file to copy.
        recreate();
        File copy = new File(activity.getCacheDir(), "copy.pdf");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        waitFor(activity.getString(R.string.file_saved));
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test public void invitationAndLinksOpenTheirAppOrShowAnError() throws Exception {
        click("Invite friends");
        Intent invitation = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The invitation text must carry the app's store link.
        assertTrue(invitation.getStringExtra(Intent.EXTRA_TEXT).contains("https://paperwork.example/android"));
        click("All tools");
        click("Merge PDFs ↗");
        assertEquals("https://paperwork.example/#tool=merge", shadowOf(activity).getNextStartedActivity().getDataString());
        click("Back to home");
        click("Settings");
        click("Privacy policy");
        assertEquals("https://paperwork.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
        // From here Robolectric resolves started intents against installed activities. With no
        // browser or sharing app installed, the next link and the invitation each show an error
        // dialog instead of starting.
        shadowOf(activity.getApplication()).checkActivities(true);
        click("Terms of service");
        assertEquals("Install a web browser to open paperwork.example.", dialogMessage());
        click("Back to home");
        click("Invite friends");
        assertTrue(dialogMessage().startsWith("No sharing app is available."));
    }

    /**
     * Gives the view that follows the "ADVERTISEMENT" label, which is child 1 of the label's
     * parent, or null when no label is shown.
     */
    private View banner() {
        View text = find("ADVERTISEMENT");
        return text == null ? null : ((ViewGroup) text.getParent()).getChildAt(1);
    }

    /**
     * The banner is absent on My files and Settings. Home keeps the same AdView instance across
     * visits, but after "Ad privacy choices" home shows a new AdView.
     */
    @Test public void bannerShowsOnHomeAloneAndIsRebuiltAfterPrivacyChoices() throws Exception {
        View first = banner();
        assertTrue(first instanceof AdView);
        click("My files");
        assertNull(banner());
        click("Back to home");
        assertEquals(first, banner());
        click("Settings");
        assertNull(banner());
        click("Ad privacy choices");
        assertNotNull(find("Scan Documents"));
        assertTrue(banner() instanceof AdView);
        assertNotSame(first, banner());
    }
}
