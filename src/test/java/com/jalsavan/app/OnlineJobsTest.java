/*
 * End-to-end tests of the upload jobs: each picks an input through the UI, confirms the upload,
 * waits for the result screen and inspects the saved PDF, Word, Excel or text file. The server
 * check runs once before any test. The helpers chain open (pick and wait for the screen), submit
 * (press the button and confirm) and run (wait for the result and return the newest saved file).
 * Refusals, whether reported by the app or the server, are read from the error dialog's message.
 */
package com.jalsavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipFile;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online jobs, against the conversion server's replacement in stubs/server, which the build
 * starts in the background at the address that the conversion.server property names.
 */
public class OnlineJobsTest extends AppTest {
    /**
     * Tries a socket connection to the server's host and port every 500 ms and returns on the
     * first success. The test class fails after 600000 ms (ten minutes) without a connection.
     */
    @BeforeClass public static void waitForServer() throws Exception {
        URL server = new URL(System.getProperty("conversion.server"));
        for (long end = System.currentTimeMillis() + 600000; ; Thread.sleep(500)) {
            try (Socket socket = new Socket(server.getHost(), server.getPort())) { return; }
            catch (IOException notYet) { assertTrue("The conversion server did not start", System.currentTimeMillis() < end); }
        }
    }

    /**
     * Picks input for the card or tool, presses the screen's button, confirms the upload and
     * returns the file that the app saved.
     */
    private File run(String card, File input, String button) throws Exception {
        // This call picks the file, presses the button and confirms the upload dialog. The wait
        // then covers the upload, server processing and download.
        submit(card, input, button);
        waitFor("Your file is ready.");
        return newest();
    }

    /**
     * Picks input for the card or tool and waits for its screen, which shows button.
     */
    private void open(String card, File input, String button) throws Exception {
        // After the pick, the app may load or check the file in the background before the screen
        // with the button appears, so waitFor is used rather than find.
        click(card);
        pick(input);
        waitFor(button);
    }

    private void submit(String card, File input, String button) throws Exception {
        open(card, input, button);
        click(button);
        // confirm accepts the upload dialog that pressing the button opens.
        confirm();
    }

    /**
     * Saved names start with a timestamp, so the latest lastModified is the last result. get()
     * throws, failing the test, when nothing was saved.
     */
    private File newest() { return Arrays.stream(saved()).max(Comparator.comparingLong(File::lastModified)).get(); }

    /**
     * .docx and .xlsx files are zip archives. The raw bytes of every entry are joined, decoded
     * with the platform's default charset, so a test can look for a word inside the XML.
     */
    private static String zipText(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        try (ZipFile zip = new ZipFile(file)) { for (var entry : Collections.list(zip.entries())) text.append(new String(zip.getInputStream(entry).readAllBytes())); }
        return text.toString();
    }

    private static int pages(File file) throws IOException { try (PDDocument document = Loader.loadPDF(file)) { return document.getNumberOfPages(); } }

    @Test public void wordAndExcelBecomePdfsAndOtherTypesAreRefused() throws Exception {
        // Each case gives the card, the input resource and a text that the converted PDF must
        // contain.
        String[][] cases = {{"Word → PDF", "sample.docx", "Quarterly report for Asha"}, {"Word → PDF", "sample.doc", "Quarterly report for Asha"},
            {"Excel → PDF", "sample.xlsx", "17.25"}, {"Excel → PDF", "sample.xls", "Pears"}};
        for (String[] test : cases) {
            File result = run(test[0], resource(test[1]), "Convert file");
            assertTrue(test[1], result.getName().endsWith(".pdf") && pdfText(result).contains(test[2]));
            click("Back to home");
        }
        // The PDF is refused right after it is picked, before any button is pressed, because its
        // type does not match the Word → PDF card.
        click("Word → PDF");
        pick(document("letter.pdf", pdf("letter")));
        assertTrue(waitForError().startsWith("This file does not match the selected conversion."));
    }

    @Test public void pdfBecomesWordAndExcelAndAScanIsSentToOcr() throws Exception {
        File invoice = document("invoice.pdf", pdf("Invoice 42 17.25"));
        // One invoice PDF is converted to both Word and Excel, and the second run reuses the file
        // already in documents. The Excel check only needs the words somewhere in the workbook's
        // XML, in any cell.
        File word = run("PDF → Word", invoice, "Convert file");
        assertTrue(word.getName().endsWith(".docx") && zipText(word).contains("Invoice 42 17.25"));
        click("Back to home");
        File sheet = run("PDF → Excel", invoice, "Convert file");
        assertTrue(sheet.getName().endsWith(".xlsx") && zipText(sheet).contains("Invoice") && zipText(sheet).contains("17.25"));
        click("Back to home");
        // The scan resource fails PDF → Word with an error that mentions OCR.
        submit("PDF → Word", resource("scan.pdf"), "Convert file");
        assertTrue(waitForError().contains("OCR"));
    }

    @Test public void powerPointAndTextBecomePdfs() throws Exception {
        File[] inputs = {resource("sample.pptx"), resource("sample.ppt"), document("notes.txt", "Meeting notes in plain text".getBytes())};
        String[] texts = {"Launch plan slide", "Budget slide", "Meeting notes in plain text"};
        for (int i = 0; i < inputs.length; i++) {
            // This card lies under "All tools", and "Back to home" returns to the home screen, so
            // each round opens the tools list again.
            click("All tools");
            assertTrue(inputs[i].getName(), pdfText(run("PowerPoint / text → PDF", inputs[i], "Convert file")).contains(texts[i]));
            click("Back to home");
        }
    }

    @Test public void previewOpensTheConvertedDocumentInTheReader() throws Exception {
        // A Word file opened in the reader is offered "Create preview". Confirming uploads it, and
        // the converted result opens in the reader as one page.
        submit("＋  Open a document", resource("sample.docx"), "Create preview");
        waitFor("Page 1 of 1");
    }

    @Test public void translateSavesTheChosenFormatAndRefusesBadRequests() throws Exception {
        click("Translate");
        // A rotation while the picker is open keeps its mode: a text file is refused in the reader.
        recreate();
        pick(document("letter.txt", "Dear Asha, the forms are ready.".getBytes()));
        waitFor("Translate document");
        // Target position 0 is a choice that gives "Choose two different languages." Target 1 with
        // "Save as" position 1 then yields a .docx.
        this.<Spinner>after("Translate to").setSelection(0);
        click("Translate & save");
        assertEquals("Choose two different languages.", waitForError());
        this.<Spinner>after("Translate to").setSelection(1);
        this.<Spinner>after("Save as").setSelection(1);
        click("Translate & save");
        confirm();
        waitFor("Your file is ready.");
        assertTrue(find("letter.docx") != null && zipText(saved()[0]).contains("Dear Asha, the forms are ready."));
        click("Back to home");
        // 8388609 bytes is 8 MiB (8 × 1048576) plus one byte, just over the translation limit. The
        // "9_" prefix makes the file appear in My files as large.pdf.
        document("9_large.pdf", new byte[8388609]);
        click("My files");
        click("large.pdf");
        click("Translate this document");
        click("Translate & save");
        assertTrue(waitForError().startsWith("Translation supports files up to 8 MiB."));
    }

    @Test public void ocrReadsAnImageAndAScannedPdf() throws Exception {
        open("Read scan · OCR", resource("scan.png"), "Process & save");
        // "Save as" position 2 gives a file whose raw bytes contain the recognised digits. The
        // later PDF result is checked through its text layer instead.
        this.<Spinner>after("Save as").setSelection(2);
        click("Process & save");
        confirm();
        waitFor("Your file is ready.");
        assertTrue(new String(Files.readAllBytes(saved()[0].toPath())).contains("12345"));
        // The rename gives the scan a saved-file name, so My files lists it as scan.pdf and offers
        // OCR from there.
        resource("scan.pdf").renameTo(new File(documents, "1_scan.pdf"));
        click("Back to home");
        click("My files");
        click("scan.pdf");
        click("Read scanned text · OCR");
        click("Process & save");
        confirm();
        waitFor("Your file is ready.");
        assertTrue(pdfText(newest()).contains("12345"));
    }

    @Test public void compressKeepsThePagesAndNeedsAPdf() throws Exception {
        click("All tools");
        // Compressing a one-page scan must keep exactly one page. A PNG on the same tool is
        // refused because it needs a PDF.
        File result = run("Compress scan", resource("scan.pdf"), "Process & save");
        assertEquals(1, pages(result));
        click("Back to home");
        click("All tools");
        submit("Compress scan", resource("scan.png"), "Process & save");
        assertTrue(waitForError().contains("needs a PDF"));
    }

    @Test public void stampDrawsLabelsOnEveryPage() throws Exception {
        click("All tools");
        open("Watermark / page numbers", document("two.pdf", pdf("first", "second")), "Process & save");
        this.<EditText>after("Watermark text").setText("DRAFT");
        this.<EditText>after("Footer").setText("Footer note");
        click("Process & save");
        confirm();
        waitFor("Your file is ready.");
        String text = pdfText(saved()[0]);
        // Page numbers 1 and 2 show that the labels are drawn on both pages of the two-page input.
        for (String label : new String[]{"DRAFT", "Footer note", "1", "2"}) assertTrue(label, text.contains(label));
    }

    @Test public void replaceTextFlattensThePagesOrReportsMissingText() throws Exception {
        File input = document("invoice.pdf", pdf("Invoice 42", "Invoice 43"));
        click("All tools");
        open("Replace PDF text", input, "Process & save");
        this.<EditText>after("Find exact text").setText("Invoice");
        this.<EditText>after("Replace with").setText("Receipt");
        click("Process & save");
        confirm();
        waitFor("Your file is ready.");
        // After replacing "Invoice" with "Receipt", both pages must remain and no "Invoice" may be
        // left in the extracted text.
        assertEquals(2, pages(saved()[0]));
        assertFalse(pdfText(saved()[0]).contains("Invoice"));
        click("Back to home");
        click("All tools");
        open("Replace PDF text", input, "Process & save");
        // The search is exact, so the lowercase "invoice" matches nothing in either page and the
        // job ends with a "was not found" error.
        this.<EditText>after("Find exact text").setText("invoice");
        click("Process & save");
        confirm();
        assertTrue(waitForError().contains("was not found"));
    }

    @Test public void htmlBecomesPdf() throws Exception {
        // The page embeds scan.png as a base64 data URI, so the HTML carries its image with no
        // outside file. Only the heading text is checked in the PDF.
        File page = document("page.html", ("<html><body><h1>Hello from HTML</h1><img src=\"data:image/png;base64,"
            + Base64.getEncoder().encodeToString(getClass().getResourceAsStream("/documents/scan.png").readAllBytes()) + "\"/></body></html>").getBytes("UTF-8"));
        click("All tools");
        assertTrue(pdfText(run("HTML → PDF", page, "Process & save")).contains("Hello from HTML"));
    }
}
