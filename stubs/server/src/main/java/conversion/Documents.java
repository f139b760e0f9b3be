// Stand-in for the conversion server that the app's ConversionClient talks to: a small working replacement
// built on served libraries. This file reads text out of documents, writes text as PDF, DOCX, XLSX or TXT,
// runs OCR through the external `tesseract` program, and does the convert and translate jobs. Machine
// translation is a plain stand-in that keeps the text as it is, since no served package can translate.
package conversion;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.apache.fontbox.ttf.*;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.rendering.*;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.sl.extractor.SlideShowExtractor;
import org.apache.poi.sl.usermodel.SlideShowFactory;
import org.apache.poi.ss.usermodel.*;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import static java.nio.charset.StandardCharsets.UTF_8;

class Documents {
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    static final String NO_TEXT = "This PDF has no selectable text. Use the OCR tool (Read scan · OCR) for scanned documents.";
    static final Set<String> IMAGES = Set.of("jpg", "jpeg", "png", "webp");
    static final Map<String, String> LANGS = new HashMap<>(); // language code -> tesseract language
    static {
        for (String p : ("eng_Latn:eng hin_Deva:hin ben_Beng:ben mar_Deva:mar tam_Taml:tam tel_Telu:tel guj_Gujr:guj pan_Guru:pan "
                + "kan_Knda:kan mal_Mlym:mal urd_Arab:urd npi_Deva:nep ory_Orya:ori asm_Beng:asm san_Deva:san").split(" "))
            LANGS.put(p.substring(0, 8), p.substring(9));
    }

    /** A job's result: the bytes and the extension of the output file. */
    record Out(byte[] data, String ext) {}

    static IllegalArgumentException bad(String message) { return new IllegalArgumentException(message); }

    static String ext(String name) {
        return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
    }

    static Out convert(String name, byte[] data, String target) throws Exception {
        String ext = ext(name);
        if (target.equals("pdf") && Set.of("doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt").contains(ext))
            return new Out(textPdf(text(data, ext)), "pdf");
        if (ext.equals("pdf") && (target.equals("docx") || target.equals("xlsx"))) {
            String text = text(data, ext);
            if (text.isBlank()) throw bad(NO_TEXT);
            return new Out(target.equals("docx") ? docx(text) : xlsx(text), target);
        }
        throw bad("Cannot convert a ." + ext + " file to " + target
                + ". Supported: Word, Excel, PowerPoint or text to pdf, and PDF to docx or xlsx.");
    }

    static Out translate(String name, byte[] data, String source, String target, String output, boolean ocr) throws Exception {
        String ext = ext(name), text;
        write("", output); // checks the output format before the work
        if ((ocr && ext.equals("pdf")) || IMAGES.contains(ext)) text = clean(new String(ocr(data, ext, lang(source), "txt"), UTF_8));
        else text = text(data, ext);
        if (text.isBlank()) throw bad(ext.equals("pdf") ? NO_TEXT : "No text was found in this file.");
        return write(machineTranslate(text, source, target), output);
    }

    // Machine translation is a plain stand-in that keeps the text as it is: no served package can translate.
    static String machineTranslate(String text, String source, String target) { return text; }

    /** Writes text as pdf, docx or txt. */
    static Out write(String text, String output) throws IOException {
        if (output.equals("pdf")) return new Out(textPdf(text), "pdf");
        if (output.equals("docx")) return new Out(docx(text), "docx");
        if (output.equals("txt")) return new Out(text.getBytes(UTF_8), "txt");
        throw bad("Unknown output format: " + output + " (use pdf, docx or txt).");
    }

    static String text(byte[] data, String ext) throws Exception {
        InputStream in = new ByteArrayInputStream(data);
        switch (ext) {
            case "pdf": try (PDDocument doc = Loader.loadPDF(data)) { return clean(new PDFTextStripper().getText(doc)); }
            case "txt": return clean(new String(data, UTF_8));
            case "docx": try (var x = new XWPFWordExtractor(new XWPFDocument(in))) { return clean(x.getText()); }
            case "doc": try (var x = new WordExtractor(in)) { return clean(x.getText()); }
            case "ppt": case "pptx": try (var x = new SlideShowExtractor<>(SlideShowFactory.create(in))) { return clean(x.getText()); }
        }
        if (!ext.startsWith("xls")) throw bad("Cannot read text from a ." + ext + " file.");
        StringBuilder sb = new StringBuilder(); // every sheet, a row a line, the cells as shown
        DataFormatter f = new DataFormatter();
        f.setUseCachedValuesForFormulaCells(true);
        try (Workbook wb = WorkbookFactory.create(in)) {
            for (Sheet sheet : wb) {
                sb.append(sheet.getSheetName()).append('\n');
                for (Row row : sheet) {
                    StringJoiner line = new StringJoiner("\t");
                    for (int c = 0; c < row.getLastCellNum(); c++) line.add(f.formatCellValue(row.getCell(c)));
                    sb.append(line.toString().stripTrailing()).append('\n');
                }
                sb.append('\n');
            }
        }
        return clean(sb.toString());
    }

    /** Unix line ends, no control characters but tab and new line. */
    static String clean(String s) {
        return s.replace("\r\n", "\n").replace('\r', '\n').replaceAll("[\\p{Cntrl}&&[^\n\t]]", "");
    }

    /** A PDF (A4, 11 pt DejaVu Sans) holding the text, lines wrapped to the page width. */
    static byte[] textPdf(String text) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDType0Font font = font(doc);
            float size = 11, margin = 50, top = PDRectangle.A4.getHeight() - margin, y = 0;
            List<String> lines = new ArrayList<>();
            for (String para : safe(font, text.replace("\t", "    ")).split("\n", -1))
                wrap(font, size, PDRectangle.A4.getWidth() - 2 * margin, para, lines);
            PDPageContentStream cs = null;
            for (String line : lines) {
                if (cs == null || y < margin) {
                    if (cs != null) { cs.endText(); cs.close(); }
                    PDPage page = new PDPage(PDRectangle.A4);
                    doc.addPage(page);
                    cs = new PDPageContentStream(doc, page);
                    cs.beginText();
                    cs.setFont(font, size);
                    cs.setLeading(14);
                    cs.newLineAtOffset(margin, y = top);
                }
                cs.showText(line);
                cs.newLine();
                y -= 14;
            }
            cs.endText();
            cs.close();
            return save(doc);
        }
    }

    static void wrap(PDType0Font font, float size, float width, String para, List<String> out) throws IOException {
        String line = null;
        for (String word : para.split(" ", -1)) {
            String joined = line == null ? word : line + " " + word;
            if (font.getStringWidth(joined) / 1000 * size <= width) { line = joined; continue; }
            if (line != null && !line.isEmpty()) out.add(line);
            for (int i = 0; i < word.length(); i = word.offsetByCodePoints(i, 1)) // a word wider than the page is broken
                if (i > 0 && font.getStringWidth(word.substring(0, word.offsetByCodePoints(i, 1))) / 1000 * size > width) {
                    out.add(word.substring(0, i));
                    word = word.substring(i);
                    i = 0;
                }
            line = word;
        }
        out.add(line == null ? "" : line);
    }

    /** DejaVu Sans without glyph substitution, so that "fi" stays two letters in the extracted text. */
    static PDType0Font font(PDDocument doc) throws IOException {
        TrueTypeFont ttf = new TTFParser().parse(new RandomAccessReadBuffer(Files.readAllBytes(Path.of(FONT))));
        ttf.setEnableGsub(false);
        return PDType0Font.load(doc, ttf, true);
    }

    /** The text with the characters that the font has no glyph for replaced by '?'. */
    static String safe(PDType0Font font, String text) {
        StringBuilder sb = new StringBuilder();
        Map<Integer, Boolean> known = new HashMap<>();
        text.codePoints().forEach(cp -> sb.appendCodePoint(cp == '\n' || known.computeIfAbsent(cp, c -> {
            try { font.encode(Character.toString(c)); return true; } catch (Exception e) { return false; }
        }) ? cp : '?'));
        return sb.toString();
    }

    static byte[] docx(String text) throws IOException {
        try (XWPFDocument doc = new XWPFDocument(); var out = new ByteArrayOutputStream()) {
            for (String line : text.split("\n", -1)) doc.createParagraph().createRun().setText(line);
            doc.write(out);
            return out.toByteArray();
        }
    }

    /** A sheet with a row for each line of text, its values split on white space; numbers become numeric cells. */
    static byte[] xlsx(String text) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); var out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("Sheet1");
            for (String line : text.split("\n")) {
                if (line.isBlank()) continue;
                Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
                for (String v : line.trim().split("\\s+")) {
                    Cell cell = row.createCell(Math.max(0, row.getLastCellNum()));
                    if (v.matches("-?\\d+(\\.\\d+)?")) cell.setCellValue(Double.parseDouble(v)); else cell.setCellValue(v);
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    static byte[] save(PDDocument doc) throws IOException {
        var out = new ByteArrayOutputStream();
        doc.save(out);
        return out.toByteArray();
    }

    static String lang(String code) {
        String l = LANGS.get(code == null ? "" : code);
        if (l == null) throw bad("OCR does not support the language “" + code + "”.");
        return l;
    }

    /** Runs tesseract on an image or on the first 5 pages of a PDF; format "pdf" (searchable PDF) or "txt". */
    static byte[] ocr(byte[] data, String ext, String lang, String format) throws Exception {
        Path dir = Files.createTempDirectory("ocr");
        try {
            List<String> images = new ArrayList<>(), cmd = new ArrayList<>(List.of("tesseract",
                    dir.resolve("list.txt").toString(), dir.resolve("out").toString(), "-l", lang, format));
            if (ext.equals("pdf")) {
                try (PDDocument doc = Loader.loadPDF(data)) {
                    PDFRenderer renderer = new PDFRenderer(doc);
                    for (int i = 0; i < Math.min(5, doc.getNumberOfPages()); i++) {
                        File f = dir.resolve("page" + i + ".png").toFile();
                        ImageIO.write(renderer.renderImageWithDPI(i, 300, ImageType.RGB), "png", f);
                        images.add(f.getPath());
                    }
                }
                cmd.addAll(1, List.of("--dpi", "300"));
            } else images.add(Files.write(dir.resolve("image." + ext), data).toString());
            Files.write(dir.resolve("list.txt"), images, UTF_8); // tesseract reads a list of images as one document
            File err = dir.resolve("err.txt").toFile();
            Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(err).start();
            if (!p.waitFor(5, TimeUnit.MINUTES)) { p.destroyForcibly(); throw new IOException("OCR took too long."); }
            String gist = Files.readString(err.toPath()).replaceAll("\\s+", " ").trim();
            if (p.exitValue() != 0) throw new IOException("OCR (tesseract) failed: " + gist.substring(Math.max(0, gist.length() - 300)));
            return Files.readAllBytes(dir.resolve("out." + format));
        } finally {
            try (var files = Files.walk(dir)) { files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
        }
    }
}
