// Stand-in for the conversion server that the app's ConversionClient talks to: a small working replacement
// built on served libraries. This file holds the tools: OCR, compress-images, stamp, replace-text, html-pdf.
package conversion;

import com.openhtmltopdf.outputdevice.helper.ExternalResourceControlPriority;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import java.awt.*;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.*;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.*;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.rendering.*;
import org.apache.pdfbox.text.*;
import org.apache.pdfbox.util.Matrix;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import static conversion.Documents.*;
import static java.nio.charset.StandardCharsets.UTF_8;

class Tools {
    static Out run(String name, byte[] data, String tool, JSONObject s) throws Exception {
        String ext = ext(name);
        if (tool.equals("html-pdf")) {
            if (!ext.equals("html") && !ext.equals("htm")) throw bad("This tool needs an HTML file.");
            return new Out(htmlPdf(data), "pdf");
        }
        if (tool.equals("ocr")) {
            if (!ext.equals("pdf") && !IMAGES.contains(ext)) throw bad("This tool needs a PDF or an image (JPEG, PNG or WebP).");
            String output = s.optString("output", "pdf"), lang = lang(s.optString("language", "eng_Latn"));
            if (output.equals("pdf")) return new Out(ocr(data, ext, lang, "pdf"), "pdf");
            write("", output); // checks the output format before the work
            return write(clean(new String(ocr(data, ext, lang, "txt"), UTF_8)), output);
        }
        if (!Set.of("compress-images", "stamp", "replace-text").contains(tool)) throw bad("Unknown tool: " + tool);
        if (!ext.equals("pdf")) throw bad("This tool needs a PDF file.");
        try (PDDocument doc = Loader.loadPDF(data)) {
            if (tool.equals("replace-text")) return new Out(replace(doc, s.optString("find"), s.optString("replacement")), "pdf");
            if (tool.equals("stamp")) stamp(doc, s); else compress(doc, s.optString("quality", "balanced"));
            return new Out(save(doc), "pdf");
        }
    }

    /** Re-encodes every image of every page as JPEG, under the same resource name. */
    static void compress(PDDocument doc, String quality) throws IOException {
        Float q = Map.of("balanced", 0.75f, "high", 0.9f, "small", 0.5f).get(quality);
        if (q == null) throw bad("Unknown quality: " + quality + " (use balanced, high or small).");
        Map<COSBase, PDImageXObject> done = new HashMap<>(); // an image shared by pages is encoded once
        for (PDPage page : doc.getPages()) {
            PDResources res = page.getResources();
            for (COSName n : res == null ? List.<COSName>of() : res.getXObjectNames())
                if (res.getXObject(n) instanceof PDImageXObject img && !img.isStencil()) {
                    if (!done.containsKey(img.getCOSObject()))
                        done.put(img.getCOSObject(), JPEGFactory.createFromImage(doc, img.getImage(), q));
                    res.put(n, done.get(img.getCOSObject()));
                }
        }
    }

    /** Draws the watermark, header, footer and "Page N of M" on every page. */
    static void stamp(PDDocument doc, JSONObject s) throws IOException {
        PDType0Font font = font(doc);
        String mark = line(font, s.optString("watermark")), header = line(font, s.optString("header")),
                footer = line(font, s.optString("footer"));
        int n = doc.getNumberOfPages();
        for (int i = 1; i <= n; i++) {
            PDPage page = doc.getPage(i - 1);
            PDRectangle box = page.getCropBox();
            float x0 = box.getLowerLeftX(), y0 = box.getLowerLeftY(), w = box.getWidth(), h = box.getHeight();
            try (var cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                cs.setNonStrokingColor(Color.DARK_GRAY);
                show(cs, font, 10, x0 + w / 2, y0 + h - 28, 0.5f, header);
                show(cs, font, 10, x0 + 40, y0 + 20, 0, footer);
                show(cs, font, 10, x0 + w - 40, y0 + 20, 1, s.optBoolean("numbers") ? "Page " + i + " of " + n : "");
                if (mark.isEmpty()) continue; // the watermark: large, light grey (see-through) and centred, level to extract as a word
                float size = Math.min(72, w * 0.8f / (font.getStringWidth(mark) / 1000));
                PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
                gs.setNonStrokingAlphaConstant(0.3f);
                cs.setGraphicsStateParameters(gs);
                cs.setNonStrokingColor(Color.GRAY);
                show(cs, font, size, x0 + w / 2, y0 + (h - size * 0.7f) / 2, 0.5f, mark);
            }
        }
    }

    static String line(PDType0Font font, String s) { return safe(font, s.replaceAll("\\s+", " ").trim()); }

    /** Shows text at (x, y); align 0 puts its start there, 0.5 its middle, 1 its end. Empty text is skipped. */
    static void show(PDPageContentStream cs, PDType0Font font, float size, float x, float y, float align, String text) throws IOException {
        if (text.isEmpty()) return;
        cs.beginText();
        cs.setFont(font, size);
        cs.setTextMatrix(Matrix.getTranslateInstance(x - align * font.getStringWidth(text) / 1000 * size, y));
        cs.showText(text);
        cs.endText();
    }

    /** Finds the exact text on each page, then flattens every page to an image with the text painted over. */
    static byte[] replace(PDDocument doc, String find, String replacement) throws Exception {
        if (find.isEmpty()) throw bad("Give the text to find.");
        int n = doc.getNumberOfPages();
        if (n > 30) throw bad("This tool handles PDFs of up to 30 pages; this one has " + n + ".");
        Finder finder = new Finder();
        List<List<List<TextPosition>>> hits = new ArrayList<>();
        int[] turns = new int[n]; // pages are read and drawn upright; their copies are turned back
        for (int i = 0; i < n; i++) {
            turns[i] = doc.getPage(i).getRotation();
            doc.getPage(i).setRotation(0);
            hits.add(finder.find(doc, i + 1, find));
        }
        if (hits.stream().allMatch(List::isEmpty)) throw bad("The text “" + find + "” was not found in this PDF.");
        PDFRenderer renderer = new PDFRenderer(doc);
        Font base = Font.createFont(Font.TRUETYPE_FONT, new File(FONT));
        float k = 150 / 72f; // pixels per point
        try (PDDocument out = new PDDocument()) {
            for (int i = 0; i < n; i++) {
                BufferedImage img = renderer.renderImageWithDPI(i, 150, ImageType.RGB);
                Graphics2D g = img.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                for (List<TextPosition> match : hits.get(i)) {
                    List<Rectangle2D.Float> boxes = new ArrayList<>(); // one box (in pixels) per line the match runs over
                    float lastY = Float.NaN;
                    for (TextPosition t : match) {
                        float th = Math.max(t.getHeightDir(), t.getFontSizeInPt() * 0.75f), y = t.getYDirAdj();
                        var r = new Rectangle2D.Float(t.getXDirAdj() * k - 1, (y - th) * k - 1, t.getWidthDirAdj() * k + 2, th * 1.3f * k + 2);
                        if (Math.abs(y - lastY) < 1) boxes.get(boxes.size() - 1).add(r); else boxes.add(r);
                        lastY = y;
                    }
                    g.setColor(Color.WHITE);
                    boxes.forEach(g::fill);
                    if (boxes.isEmpty() || replacement.isEmpty()) continue;
                    Rectangle2D.Float r = boxes.get(0);
                    Font f = base.deriveFont(r.height - 2); // about the size of the text it replaces
                    double tw = f.getStringBounds(replacement, g.getFontRenderContext()).getWidth();
                    g.setFont(tw > r.width ? f.deriveFont((float) ((r.height - 2) * r.width / tw)) : f); // shrink to fit
                    g.setColor(Color.BLACK);
                    g.drawString(replacement, r.x + 1, r.y + 1 + (r.height - 2) / 1.3f);
                }
                g.dispose();
                PDRectangle box = doc.getPage(i).getCropBox();
                float w = box.getWidth(), h = box.getHeight();
                PDPage flat = new PDPage(new PDRectangle(w, h));
                flat.setRotation(turns[i]);
                out.addPage(flat);
                try (var cs = new PDPageContentStream(out, flat)) { cs.drawImage(LosslessFactory.createFromImage(out, img), 0, 0, w, h); }
            }
            return save(out);
        }
    }

    /** Collects a page's text with the glyph of each character (null for added spaces and line ends). */
    static class Finder extends PDFTextStripper {
        final StringBuilder text = new StringBuilder();
        final List<TextPosition> at = new ArrayList<>();

        @Override protected void writeString(String s, List<TextPosition> positions) {
            for (TextPosition p : positions) for (char c : p.getUnicode().toCharArray()) { text.append(c); at.add(p); }
        }
        @Override protected void writeWordSeparator() { text.append(' '); at.add(null); }
        @Override protected void writeLineSeparator() { text.append('\n'); at.add(null); }

        List<List<TextPosition>> find(PDDocument doc, int page, String needle) throws IOException {
            text.setLength(0);
            at.clear();
            setStartPage(page);
            setEndPage(page);
            getText(doc);
            List<List<TextPosition>> found = new ArrayList<>();
            for (int i = text.indexOf(needle); i >= 0; i = text.indexOf(needle, i + needle.length()))
                found.add(at.subList(i, i + needle.length()).stream().filter(Objects::nonNull).distinct().toList());
            return found;
        }
    }

    /** HTML to PDF with openhtmltopdf; only data: URLs may be loaded, anything external is refused. */
    static byte[] htmlPdf(byte[] data) throws IOException {
        org.jsoup.nodes.Document html = Jsoup.parse(new String(data, UTF_8));
        html.head().prependElement("style").text("body { font-family: 'DejaVu Sans', sans-serif; }"); // a font for many scripts
        var out = new ByteArrayOutputStream();
        PdfRendererBuilder b = new PdfRendererBuilder();
        b.useFastMode();
        b.withW3cDocument(new W3CDom().fromJsoup(html), null);
        b.useFont(new File(FONT), "DejaVu Sans");
        b.useExternalResourceAccessControl((uri, type) -> uri != null && uri.startsWith("data:"),
                ExternalResourceControlPriority.RUN_AFTER_RESOLVING_URI);
        b.toStream(out);
        b.run();
        return out.toByteArray();
    }
}
