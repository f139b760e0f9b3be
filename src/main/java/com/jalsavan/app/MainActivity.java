/*
 * Builds every screen of a document app in code inside one activity, where each screen method
 * calls scaffold() to replace the whole view tree and then fills the shared content column. Files
 * enter through the system picker or the document scanner. They are copied into private storage
 * and routed by pickerMode to a PDF viewer, a conversion, a tool or a translation screen. Uploads
 * and copies run one at a time on a single worker thread through runTask(), which holds the busy
 * flag that most actions check. Finished files land in the documents folder, which the result and
 * My files screens read. A banner ad is shown on the home screen only after the consent check
 * allows it.
 */
package com.jalsavan.app;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    /**
     * Body of a background task that may throw checked exceptions; runTask() catches whatever it
     * throws and shows the exception's message in an error dialog.
     */
    interface Work { void run() throws Exception; }

    /**
     * A single thread runs tasks in submission order, and the busy flag stops a second task from
     * being queued while one runs. onDestroy() calls shutdownNow(), which interrupts a task that
     * is still running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ActivityResultLauncher<IntentSenderRequest> scanLauncher;
    /**
     * documents holds every saved output and is what My files lists. source is the cached copy of
     * the last picked file, and each new pick deletes the previous one. result is the file that
     * the create-document callback (request 11) writes out.
     */
    private File documents, source, result;
    /**
     * output is the format chosen in the conversion spinner. pickerMode records which flow opened
     * the picker, so onActivityResult() can check the extension and choose the next screen. It
     * survives recreation through the saved instance state.
     */
    private String filename = "", output = "pdf", pickerMode = "view";
    /**
     * scaffold() replaces root and content on every screen change, so a stored reference to a view
     * from an earlier screen points at a detached view.
     */
    private LinearLayout root, content, adSlot;
    private boolean scanForTranslation, saveScanImages;
    private TextView status;
    private ConsentInformation consent;
    private AdView banner;
    /**
     * busy is set by runTask() and startScan() and blocks picks, new tasks, the brand tap and
     * Back. viewing is true while the PDF viewer is shown and keeps the banner out. onHome is true
     * only after home() has built its screen, because scaffold() resets it.
     */
    private boolean adsStarted, busy, viewing, onHome;
    /**
     * PDF viewer state: openPdf() opens the descriptor and renderer together and closePdf()
     * releases them together. pageBitmap is the bitmap on screen, recycled once a newer page
     * replaces it.
     */
    private PdfRenderer renderer;
    private ParcelFileDescriptor pdfDescriptor;
    private Bitmap pageBitmap;
    private ImageView pageImage;
    private TextView pageLabel;
    private int pageIndex;
    private static final int INK=Color.rgb(29,25,60), ACCENT=Color.rgb(97,54,217), MUTED=Color.rgb(110,107,133);
    /**
     * Parallel to LANGUAGE_NAMES: both hold 26 entries, and the same index names the same
     * language, because translationScreen() turns a spinner position from the names into the code
     * at that index. Adding a language means inserting into both arrays at the same position.
     */
    private static final String[] LANGUAGE_CODES={"eng_Latn","hin_Deva","ben_Beng","mar_Deva","tam_Taml","tel_Telu","guj_Gujr","pan_Guru","kan_Knda","mal_Mlym","urd_Arab","npi_Deva","ory_Orya","asm_Beng","brx_Deva","doi_Deva","gom_Deva","mai_Deva","san_Deva","sat_Olck","kas_Arab","kas_Deva","mni_Beng","mni_Mtei","snd_Arab","snd_Deva"};
    private static final String[] LANGUAGE_NAMES={"English","Hindi","Bengali","Marathi","Tamil","Telugu","Gujarati","Punjabi","Kannada","Malayalam","Urdu","Nepali","Odia","Assamese","Bodo","Dogri","Konkani","Maithili","Sanskrit","Santali","Kashmiri (Arabic)","Kashmiri (Devanagari)","Manipuri (Bengali)","Manipuri (Meitei)","Sindhi (Arabic)","Sindhi (Devanagari)"};

    /**
     * Registering the scan launcher must happen here, before the activity is started. Saved state
     * is restored before home() builds the first screen, and the documents folder is created
     * before anything lists it.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Every launch removes these three keys from the same preferences file that prefs()
        // returns, while the scan settings stored there are kept.
        prefs().edit().remove("piBase").remove("base").remove("token").apply();
        // A cancelled scan also clears the translate flag, so a later ordinary scan does not open
        // the translation screen. On success the flag is copied to a local first, because the
        // worker lambda reads it later, after the field has been reset.
        scanLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), activityResult -> {
            if (activityResult.getResultCode() != RESULT_OK) { scanForTranslation = false; return; }
            boolean translate=scanForTranslation;
            scanForTranslation=false;
            GmsDocumentScanningResult scan=GmsDocumentScanningResult.fromActivityResultIntent(activityResult.getData());
            if (scan == null || scan.getPdf() == null) { showError("No scanned PDF was returned. Please try again."); return; }
            runTask(() -> {
                File archive = null; ArrayList<File> images=new ArrayList<>();
                try {
                    // Every file from one scan shares this millisecond prefix, which displayName()
                    // strips later; for example 123_AllDoc_scan.pdf is shown as AllDoc_scan.pdf.
                    String stamp = Long.toString(System.currentTimeMillis());
                    archive = new File(documents, stamp + "_AllDoc_scan.pdf");
                    copyScan(scan.getPdf().getUri(), archive);
                    // saveScanImages was fixed when the scan started, and JPEG output was
                    // requested only in that case. getPages() may be null. Pages are numbered from
                    // 1, giving names like 123_Scan_page_1.jpg.
                    if (saveScanImages && scan.getPages()!=null) {
                        int number=1;
                        for (GmsDocumentScanningResult.Page page:scan.getPages()) { File file=new File(documents, stamp+"_Scan_page_"+(number++)+".jpg"); images.add(file); copyScan(page.getImageUri(), file); }
                    }
                    // archive is reassigned inside the try block, so the lambda needs this final
                    // copy. A translate scan opens translationScreen() with OCR pre-ticked; any
                    // other scan goes straight to the result screen.
                    File saved=archive; ui(() -> { if (translate) translationScreen(saved, displayName(saved), true); else resultScreen(saved); });
                } catch (Exception e) {
                    // Remove the partial scan output so no half-copied files stay in My files.
                    if (archive != null) archive.delete();
                    for (File file:images) file.delete();
                    // Rethrowing lets runTask() show the message, such as the 64 MiB limit from
                    // copyScan(), in an error dialog.
                    throw e;
                }
            });
        });
        // The activity can be recreated while the scanner or a picker is in front. Restoring these
        // keeps the pending scan's translate and save-images choices, the picker's mode and the
        // file that "Save a copy" writes for the result callbacks.
        if (state!=null) saveScanImages=state.getBoolean("scanImages",false);
        if (state!=null) scanForTranslation=state.getBoolean("scanForTranslation",false);
        if (state!=null) pickerMode=state.getString("pickerMode","view");
        if (state!=null && state.getString("result")!=null) result=new File(state.getString("result"));
        // mkdirs() does nothing when the folder already exists, so this runs on every start.
        documents=new File(getFilesDir(),"documents"); documents.mkdirs();
        // Drop copies of picked files that are older than a day.
        for (File old:listFiles(getCacheDir())) if (old.getName().startsWith("input-") && old.lastModified()<System.currentTimeMillis()-DateUtils.DAY_IN_MILLIS) old.delete();
        // home() runs first so that status and adSlot exist before any consent or ads callback can
        // reach them.
        home(); setupAds();
        // Back is routed to handleBack(), which refuses while busy and otherwise returns home or
        // leaves from the home screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() { handleBack(); } });
    }

    /**
     * Converts density-independent units to pixels with rounding; for example, at density 2.75,
     * dp(16) = round(44.0) = 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * File.listFiles() returns null for an unreadable or missing directory; the empty array lets
     * callers loop and sort without a null check.
     */
    private File[] listFiles(File directory) { File[] files=directory.listFiles(); return files==null?new File[0]:files; }

    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * setTextSize(float) takes scaled pixels, so size follows the user's font scale. The 5/7 dp
     * vertical padding applies to every text view, and the card icon resets it to zero.
     */
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(5), 0, dp(7));
        return view;
    }

    /**
     * Buttons fill the width with 5 dp vertical margins. buttonRow() overrides the layout params
     * when two must sit side by side. Every button also gets the press-scale effect from
     * touchMotion().
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(ACCENT);
        button.setMinHeight(dp(52));
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(34, 101, 84, 232)), background(Color.WHITE, 16), null));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, dp(5), 0, dp(5));
        button.setLayoutParams(layout);
        button.setOnClickListener(view -> action.run());
        touchMotion(button); return button;
    }

    /**
     * Every screen calls this first and then adds its views to content. It resets onHome and
     * recreates status and adSlot, so status text set before the call is lost with the old tree.
     */
    private void scaffold(String title, String subtitle) {
        onHome = false;
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {Color.rgb(240, 242, 255), Color.rgb(250, 251, 255), Color.rgb(242, 250, 247)}));
        root.setPadding(dp(22), dp(12), dp(22), dp(10));
        // Adds the system bar insets to the base 22/12/22/10 dp padding, so the layout is not
        // drawn under the status and navigation bars; requestApplyInsets() below makes the new
        // root receive them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                dp(22) + insets.getSystemWindowInsetLeft(),
                dp(12) + insets.getSystemWindowInsetTop(),
                dp(22) + insets.getSystemWindowInsetRight(),
                dp(10) + insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
        root.requestApplyInsets();

        TextView brand = text("▧  AllDoc", 23, ACCENT);
        brand.setTypeface(null, Typeface.BOLD);
        brand.setContentDescription("AllDoc home");
        // Tapping the brand returns home, except while a task is running.
        brand.setOnClickListener(view -> { if (!busy) home(); });
        root.addView(brand);

        TextView heading = text(title, 25, INK);
        heading.setTypeface(null, Typeface.BOLD);
        // home() passes empty strings, so on the home screen only the brand line sits above the
        // scrolling column.
        if (!title.isEmpty()) root.addView(heading);
        if (!subtitle.isEmpty()) root.addView(text(subtitle, 13, MUTED));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        // A zero height with weight 1 gives the scroll view all remaining height, which keeps
        // status and the ad slot pinned at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        animateEntrance(content, 0);

        status = text("", 14, ACCENT);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        // The status line hides itself whenever its text is empty, so setText("") is how the code
        // clears it; the polite live region lets accessibility services announce each new message.
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            public void onTextChanged(CharSequence sequence, int start, int before, int count) { status.setVisibility(sequence.length()==0 ? View.GONE : View.VISIBLE); }
            public void afterTextChanged(Editable editable) {}
        });
        root.addView(status);
        // Stays empty on every screen but home, where attachBanner() adds the label and the
        // banner.
        adSlot = new LinearLayout(this); adSlot.setGravity(Gravity.CENTER); root.addView(adSlot);
    }

    private void home() {
        // closePdf() releases any open viewer, and detachBanner() pulls the shared banner out of
        // the old tree before scaffold() replaces it. onHome is set after scaffold(), which clears
        // it, so that attachBanner() at the end sees true.
        viewing = false; closePdf(); detachBanner(); scaffold("", ""); onHome = true;
        content.addView(new StudioBanner(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(174)));
        ((LinearLayout.LayoutParams) content.getChildAt(0).getLayoutParams()).setMargins(0, dp(6), 0, dp(12));
        content.addView(primaryButton("＋  Open a document", () -> pick("view")));

        Button scan = button("Scan Documents", this::startScan);
        scan.setTypeface(null, Typeface.BOLD);
        scan.setTextSize(18);
        scan.setTextColor(Color.WHITE);
        GradientDrawable scanBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {Color.rgb(0, 141, 129), Color.rgb(0, 114, 133)});
        scanBackground.setCornerRadius(dp(18));
        scan.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(51, 255, 255, 255)), scanBackground, null));
        content.addView(scan);

        content.addView(text("Create something great", 17, INK));
        LinearLayout first = new LinearLayout(this), second = new LinearLayout(this), third = new LinearLayout(this);
        // Each card passes the picker mode that onActivityResult() later checks. The pale colour
        // argument also selects the card's gradient inside conversionCard().
        first.addView(conversionCard("W", "Word → PDF", "", Color.rgb(229, 234, 255), Color.rgb(71, 100, 212), () -> pick("word")));
        first.addView(conversionCard("X", "Excel → PDF", "", Color.rgb(220, 243, 232), Color.rgb(28, 127, 98), () -> pick("excel")));
        second.addView(conversionCard("↗", "PDF → Word", "", Color.rgb(237, 229, 255), Color.rgb(135, 80, 196), () -> pick("pdf-word")));
        second.addView(conversionCard("▦", "PDF → Excel", "", Color.rgb(255, 233, 215), Color.rgb(173, 99, 42), () -> pick("pdf-excel")));
        third.addView(conversionCard("अ", "Translate", "", Color.rgb(255, 227, 238), Color.rgb(179, 69, 118), () -> pick("translate")));
        third.addView(conversionCard("⌕", "Read scan · OCR", "", Color.rgb(223, 241, 255), Color.rgb(49, 124, 159), () -> pick("tool:ocr")));
        content.addView(first); content.addView(second); content.addView(third);
        buttonRow(button("My files", this::library), button("All tools", this::documentToolsHome));
        buttonRow(button("Invite friends", this::shareApplication), button("Settings", this::settings));
        // Children fade in staggered by 25 ms each, capped at 150 ms; for example, child 3 starts
        // after 75 ms, and child 6 and every later child after 150 ms.
        for (int i=0;i<content.getChildCount();i++) animateEntrance(content.getChildAt(i), Math.min(25L*i,150));
        attachBanner();
    }

    /**
     * Each button gets width 0 with weight 1, so the two share the row equally regardless of label
     * length.
     */
    private void buttonRow(Button left, Button right) {
        LinearLayout row=new LinearLayout(this);
        for (Button button:new Button[]{left,right}) { LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); layout.setMargins(dp(3),dp(4),dp(3),dp(4)); button.setLayoutParams(layout); row.addView(button); }
        content.addView(row);
    }

    private Button primaryButton(String label, Runnable action) { Button button=button(label, action); button.setTextColor(Color.WHITE); button.setTypeface(null, Typeface.BOLD); GradientDrawable fill=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{Color.rgb(100,58,229),Color.rgb(73,50,199)}); fill.setCornerRadius(dp(18)); button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(51,255,255,255)),fill,null)); return button; }

    /**
     * Shrinks the view to 98% on ACTION_DOWN, and any other action, including moves, sets it back
     * to full size. Returning false leaves the event to the normal click handling. Nothing happens
     * when system animations are turned off.
     */
    private void touchMotion(View view) {
        view.setOnTouchListener((touched, event) -> {
            if (ValueAnimator.areAnimatorsEnabled())
                touched.animate().scaleX(event.getAction() == MotionEvent.ACTION_DOWN ? 0.98f : 1f)
                    .scaleY(event.getAction() == MotionEvent.ACTION_DOWN ? 0.98f : 1f).setDuration(110).start();
            return false;
        });
    }

    /**
     * Adds a collapsed section. The toggle's own click listener replaces the action given to
     * button(), and it switches the trailing sign between + and − along with the body's
     * visibility.
     */
    private void details(String label, String explanation) {
        TextView body=text(explanation,13,MUTED); body.setVisibility(View.GONE);
        Button toggle=button(label+"  +",()->body.setVisibility(body.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE)); toggle.setOnClickListener(view -> { boolean expanded=body.getVisibility()!=View.VISIBLE; body.setVisibility(expanded?View.VISIBLE:View.GONE); toggle.setText(label+(expanded?"  −":"  +")); }); toggle.setTextSize(12); content.addView(toggle); content.addView(body);
    }

    /**
     * The gradient is chosen by an exact match of paleStart against five pale colours; any other
     * value, including the first colour of the tools palette, gets the blue pair. Cards are
     * clickable and focusable, and their title serves as the accessibility label.
     */
    private View conversionCard(String glyph, String title, String detail, int paleStart, int brightEnd, Runnable action) {
        int start, end;
        if (paleStart == Color.rgb(220, 243, 232)) { start=Color.rgb(0,140,124); end=Color.rgb(0,111,105); }
        else if (paleStart == Color.rgb(237, 229, 255)) { start=Color.rgb(140,64,221); end=Color.rgb(101,43,196); }
        else if (paleStart == Color.rgb(255, 233, 215)) { start=Color.rgb(223,104,52); end=Color.rgb(193,73,32); }
        else if (paleStart == Color.rgb(255, 227, 238)) { start=Color.rgb(210,57,120); end=Color.rgb(179,36,104); }
        else if (paleStart == Color.rgb(223, 241, 255)) { start=Color.rgb(11,135,170); end=Color.rgb(7,110,144); }
        else { start=Color.rgb(76,106,240); end=Color.rgb(52,76,205); }

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(13), dp(14), dp(14));
        // A MATCH_PARENT height makes both cards in a row the same height.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layout.setMargins(dp(3), dp(5), dp(3), dp(5));
        card.setLayoutParams(layout);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {start, end});
        background.setCornerRadius(dp(22));
        card.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(68, 255, 255, 255)), background, null));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView icon = text(glyph, 19, Color.WHITE);
        icon.setTypeface(null, Typeface.BOLD);
        icon.setGravity(Gravity.CENTER);
        icon.setPadding(0, 0, 0, 0);
        icon.setBackground(background(Color.argb(48, 255, 255, 255), 11));
        header.addView(icon, new LinearLayout.LayoutParams(dp(37), dp(37)));
        TextView arrow = text("↗", 20, Color.argb(221, 255, 255, 255));
        arrow.setGravity(Gravity.END);
        header.addView(arrow, new LinearLayout.LayoutParams(0, dp(37), 1));
        card.addView(header);

        TextView heading = text(title, 15, Color.WHITE);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(0, dp(13), 0, 0);
        card.addView(heading);

        card.setFocusable(true);
        card.setContentDescription(title);
        card.setOnClickListener(view -> action.run());
        touchMotion(card);
        return card;
    }

    /**
     * Draws the home-screen illustration in a fixed 340 × 174 design space scaled to the real view
     * size. The banner is given a 174 dp height, and the horizontal scale follows the screen
     * width, so shapes stretch when the view's aspect ratio differs from 340:174.
     */
    private final class StudioBanner extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        StudioBanner(android.content.Context context) {
            super(context);
            setContentDescription("Your document studio. Big ideas. Less paperwork.");
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // For example, a 680 × 348 px view gives scale factors 2 and 2, and every coordinate
            // below is doubled.
            canvas.scale(getWidth() / 340f, getHeight() / 174f);
            Path clip = new Path();
            // Clipping to a rounded rectangle (radius 25 design units) gives the illustration its
            // rounded corners, since the view has no background of its own.
            clip.addRoundRect(new RectF(0, 0, 340, 174), 25, 25, Path.Direction.CW);
            canvas.clipPath(clip);

            // The gradient runs diagonally from the top-left to the bottom-right corner of the
            // design space; CLAMP holds the end colours beyond it.
            paint.setShader(new LinearGradient(0, 0, 340, 174,
                new int[] {0xFF281255, 0xFF6A32D2, 0xFF286BDB}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, 340, 174, paint);
            paint.setShader(null);
            paint.setColor(0x2474CBFF); canvas.drawCircle(323, 16, 100, paint);
            paint.setColor(0x20EF8AFF); canvas.drawCircle(176, 205, 108, paint);
            paint.setColor(0x30FFFFFF); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1);
            canvas.drawCircle(297, 85, 76, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

            paint.setTextSize(9); paint.setColor(0xFFDFCFFF);
            canvas.drawText("YOUR DOCUMENT STUDIO", 22, 31, paint);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextSize(24); paint.setColor(Color.WHITE);
            canvas.drawText("Big ideas.", 22, 75, paint);
            canvas.drawText("Less paperwork.", 22, 105, paint);
            paint.setColor(0xFFBAF5E0); canvas.drawCircle(27, 141, 3, paint);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setTextSize(10); paint.setColor(0xFFE0D8FF);
            canvas.drawText("SCAN  /  CONVERT  /  CREATE", 37, 145, paint);

            drawSheet(canvas, 253, 80, -16, 0xFFB8F3DC, "X", 0xFF086851);
            drawSheet(canvas, 283, 100, 13, 0xFFFFEEE7, "PDF", 0xFFBF472B);
            paint.setColor(0xFFFFB55D); canvas.drawCircle(313, 145, 19, paint);
            paint.setColor(0xFF422168); paint.setTextSize(23);
            canvas.drawText("↗", 302, 154, paint);
            paint.setColor(0xFFCFACFF); paint.setTextSize(20); canvas.drawText("✦", 316, 39, paint);
            paint.setColor(0xFFFFCC83); paint.setTextSize(15); canvas.drawText("✦", 214, 132, paint);
            canvas.restore();
        }

        /**
         * Rotates around (x, y), draws a shadow offset 4 units right and down, then the sheet, its
         * label and four text bars. Labels longer than one character use size 13 so "PDF" fits; a
         * single letter uses 20.
         */
        private void drawSheet(Canvas canvas, float x, float y, float rotation, int color, String label, int textColor) {
            canvas.save(); canvas.rotate(rotation, x, y);
            paint.setColor(0x26000000); canvas.drawRoundRect(x - 33, y - 46, x + 39, y + 51, 9, 9, paint);
            paint.setColor(color); canvas.drawRoundRect(x - 37, y - 50, x + 33, y + 47, 9, 9, paint);
            paint.setColor(textColor); paint.setTextSize(label.length() > 1 ? 13 : 20);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            canvas.drawText(label, x - 25, y - 22, paint);
            // Keeps the label's RGB and sets alpha to 0x40, about 25% opacity, for the placeholder
            // text lines.
            paint.setColor(0x40000000 | (textColor & 0xFFFFFF));
            for (int line=0; line<4; line++) {
                // Bars start at x − 25 and sit 10 units apart; three reach x + 20 (45 units), and
                // the last reaches x + 1 (26 units), a short closing line.
                float width = line == 3 ? 1 : 20;
                canvas.drawRoundRect(x - 25, y + line * 10 - 7, x + width, y + line * 10 - 4, 2, 2, paint);
            }
            canvas.restore();
        }
    }

    /**
     * With animations off, views keep full opacity and their position; otherwise each starts
     * invisible 16 dp lower and slides up over 360 ms after the given delay.
     */
    private void animateEntrance(View view, long delay) {
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        view.setAlpha(0f); view.setTranslationY(dp(16));
        view.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(360).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Does nothing while busy. pickerMode is set before launching so the result callback knows the
     * flow. "tool:" is tested before the "pdf" prefix, both pdf-word and pdf-excel match
     * startsWith("pdf"), and "view" or any other mode gets the PDF, Word and Excel list. Request
     * code 10 separates picks from the save request 11.
     */
    private void pick(String type) {
        if (busy) return; pickerMode = type;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, type.startsWith("tool:") ? new String[]{"application/pdf","text/html","image/jpeg","image/png","image/webp"} : type.equals("office-extra") ? new String[]{"application/vnd.ms-powerpoint","application/vnd.openxmlformats-officedocument.presentationml.presentation","text/plain"} : type.equals("translate") ? new String[]{"application/pdf","application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "text/plain","image/jpeg","image/png"} : type.equals("word") ? new String[]{"application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"} :
            type.equals("excel") ? new String[]{"application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"} :
            type.startsWith("pdf") ? new String[]{"application/pdf"} :
            new String[]{"application/pdf","application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-excel","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"});
        startActivityForResult(intent, 10);
    }

    @Override protected void onActivityResult(int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);
        // A cancelled picker or an empty result is ignored for both request codes.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Streams the current result into the location chosen for "Save a copy" in 16 KiB chunks
        // on the worker. A null output stream becomes an IOException, which runTask() shows as an
        // error.
        if (request == 11 && result != null) { File saved = result; runTask(() -> { try (
            InputStream input = new FileInputStream(saved);
            OutputStream output = getContentResolver().openOutputStream(uri)) {
            if (output == null) throw new IOException("Cannot write to the chosen location.");
            byte[] bytes = new byte[1 << 14]; int read;
            while ((read = input.read(bytes)) != -1) output.write(bytes, 0, read);
        } ui(() -> status.setText(R.string.file_saved)); }); return; }
        if (request != 10) return;
        try {
            String name = "";
            // The provider's display name gives the extension. If it is missing, the name stays
            // "", the extension is "", and the pick is rejected below.
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            }
            if (name == null) name = "";
            String extension = extension(name);
            // Checks the display name's extension on its own, apart from the MIME filter used in
            // pick(). The lists mirror that filter per mode, and the default list covers view,
            // word, excel and the pdf modes.
            boolean allowed= pickerMode.startsWith("tool:") ? Arrays.asList("pdf","html","htm","jpg","jpeg","png","webp").contains(extension) : pickerMode.equals("office-extra") ? Arrays.asList("ppt","pptx","txt").contains(extension) : pickerMode.equals("translate") ? Arrays.asList("pdf","doc","docx","xls","xlsx","txt","jpg","jpeg","png").contains(extension) : Arrays.asList("pdf","doc","docx","xls","xlsx").contains(extension);
            if (!allowed) { showError("Choose a supported document or scan."); return; }
            // Narrows the check per conversion; for example, a .docx chosen under pdf-word passes
            // the general list but fails here.
            if ((pickerMode.equals("word") && !Arrays.asList("doc","docx").contains(extension)) ||
                (pickerMode.equals("excel") && !Arrays.asList("xls","xlsx").contains(extension)) ||
                (pickerMode.startsWith("pdf") && !extension.equals("pdf"))) {
                showError("This file does not match the selected conversion. Choose the matching document type.");
                return;
            }
            String chosen = name;
            runTask(() -> {
                // The input- prefix lets the one-day cache cleanup in onCreate() find the copy.
                // readLimited caps what is read at 24 × 1024 × 1024 = 25,165,824 bytes for
                // compress-images and 8 × 1024 × 1024 = 8,388,608 bytes otherwise. A failed copy
                // is deleted before the error propagates.
                File copy = File.createTempFile("input-", "." + extension, getCacheDir());
                try (InputStream input = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(copy)) {
                    if (input == null) throw new IOException("Cannot open this document.");
                    out.write(ConversionClient.readLimited(input,(pickerMode.equals("tool:compress-images")?24:8)*1024*1024));
                } catch (Exception e) { copy.delete(); throw e; }
                ui(() -> {
                    // Swaps in the new copy only after it is complete, deleting the previous
                    // source so only one picked copy stays current.
                    if (source != null) source.delete(); source = copy; filename = chosen;
                    // Translate mode goes to translationScreen(), tool modes pass the text after
                    // "tool:" as the tool name, a PDF opened for viewing goes to the reader, and
                    // everything else reaches the conversion screen, with a preview only in view
                    // mode.
                    if (pickerMode.equals("translate")) translationScreen(source, filename, false);
                    else if (pickerMode.startsWith("tool:")) documentToolScreen(source, filename, pickerMode.substring(5));
                    else if (pickerMode.equals("view") && extension.equals("pdf")) openPdf(source, filename);
                    else conversionScreen(pickerMode.equals("view"));
                });
            });
        } catch (Exception e) { showError("Could not read the selected file."); }
    }

    /**
     * Returns the lowercased text after the last dot: "Report.PDF" gives "pdf", "a.tar.gz" gives
     * "gz", and a name without a dot gives "".
     */
    private static String extension(String name) {
        int dot = name.lastIndexOf('.'); return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * A PDF input offers docx or xlsx; any other input offers only pdf. Position 1 is preselected
     * only for pdf-excel, so pdf-word starts on docx and word or excel starts on pdf. output is
     * set at once so it holds a value even if the spinner never fires.
     */
    private void conversionScreen(boolean previewFirst) {
        detachBanner(); scaffold(previewFirst ? "Preview document" : "Convert document", filename);
        content.addView(text("OUTPUT FORMAT", 12, MUTED));
        String[] choices = extension(filename).equals("pdf") ? new String[]{"docx", "xlsx"} : new String[]{"pdf"};
        int selected = pickerMode.equals("pdf-excel") ? 1 : 0;
        output = choices[selected];
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, choices));
        spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { output = choices[position]; }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        content.addView(spinner);
        content.addView(text("Online processing · up to 8 MiB", 12, MUTED));
        details("Details & limits", "Scanned PDFs need the separate OCR tool. Complex layouts may need corrections. Spreadsheet preview follows the document’s print layout.");
        content.addView(primaryButton(previewFirst ? "Create preview" : "Convert file", () -> confirmConversion(previewFirst)));
        content.addView(button("Back to home", this::home));
    }

    /**
     * The client is created before the dialog. The confirm action captures source, filename and
     * output when it is tapped, so the queued task keeps those values. Progress messages from the
     * client reach the status line through ui().
     */
    private void confirmConversion(boolean previewFirst) {
        if (busy) return; ConversionClient client = new ConversionClient();
        String notice = "AllDoc uploads “" + filename + "” over HTTPS to process your conversion. Temporary downloads expire after five minutes; the app requests their removal after retrieving them. PDF-to-Word/Excel extracts existing text or tables and does not OCR scans. Upload only documents you are authorized to process.";
        confirmUpload(notice, "Upload & convert", () -> { File input = source; String name = filename, target = output; runTask(() -> {
            File converted = client.convert(input, name, target, documents, message -> ui(() -> status.setText(message)));
            // result is set so "Save a copy" and recreation have it. A preview opens the converted
            // file in the reader, and a plain conversion shows the result screen.
            ui(() -> { result = converted; if (previewFirst) openPdf(converted, name); else resultScreen(converted); });
        }); });
    }

    /**
     * Shows a confirmation dialog whose policy text stays collapsed until the toggle is tapped.
     * The action runs only from the positive button; Cancel just dismisses.
     */
    private void confirmUpload(String notice, String confirmLabel, Runnable action) {
        LinearLayout holder = new LinearLayout(this); holder.setOrientation(LinearLayout.VERTICAL); holder.setPadding(dp(20),0,dp(20),dp(8));
        LinearLayout privacy = new LinearLayout(this); privacy.setOrientation(LinearLayout.VERTICAL); privacy.setVisibility(View.GONE);
        privacy.addView(text(notice,14,MUTED)); privacy.addView(button("Open full Privacy Policy ↗", () -> openWebsite("/privacy")));
        Button toggle=button("Read more · Privacy & policy ▾",()->{});
        toggle.setOnClickListener(v->{ boolean expanded=privacy.getVisibility()!=View.VISIBLE; privacy.setVisibility(expanded?View.VISIBLE:View.GONE); toggle.setText(expanded?"Read less · Privacy & policy ▴":"Read more · Privacy & policy ▾"); toggle.setContentDescription(expanded?"Privacy and policy, expanded. Tap to collapse.":"Privacy and policy, collapsed. Tap to expand."); });
        toggle.setContentDescription("Privacy and policy, collapsed. Tap to expand.");
        holder.addView(toggle); holder.addView(privacy); ScrollView scroll=new ScrollView(this); scroll.addView(holder);
        new AlertDialog.Builder(this).setTitle("Upload document").setView(scroll).setNegativeButton("Cancel",null).setPositiveButton(confirmLabel,(dialog,which)->action.run()).show();
    }

    /**
     * Opens the picker in translate mode, which accepts PDFs, Office files, text and JPEG/PNG
     * images.
     */
    private void translationHome() { pick("translate"); }

    /**
     * Each entry pairs a label with an action: "scan" starts a scan for translation, a "web:"
     * action opens the website with the part after the prefix as the tool fragment, and anything
     * else becomes a picker mode. 14 entries give 7 rows of two cards.
     */
    private void documentToolsHome() {
        detachBanner(); scaffold("All tools","");
        String[][] tools={
            {"Scan & translate","scan"},{"PowerPoint / text → PDF","office-extra"},{"HTML → PDF","tool:html-pdf"},{"Read scan · OCR","tool:ocr"},{"Compress scan","tool:compress-images"},
            {"Watermark / page numbers","tool:stamp"},{"Replace PDF text","tool:replace-text"},{"Edit / redact PDF ↗","web:edit"},{"Merge PDFs ↗","web:merge"},{"Split / reorder ↗","web:organize"},
            {"Images → PDF ↗","web:images-pdf"},{"Lock document ↗","web:lock"},{"Unlock document ↗","web:unlock"},{"Compress document ↗","web:compress-pdf"}};
        int[] palette={Color.rgb(229,234,255),Color.rgb(220,243,232),Color.rgb(237,229,255),Color.rgb(255,233,215),Color.rgb(255,227,238),Color.rgb(223,241,255)};
        for(int i=0;i<tools.length;i+=2){
            // Card j takes palette[j % 6], so colours repeat every six tools, and action is a
            // per-iteration local so each card keeps its own value.
            LinearLayout row=new LinearLayout(this); for(int j=i;j<Math.min(i+2,tools.length);j++){ String[] tool=tools[j]; String action=tool[1]; row.addView(conversionCard("↗",tool[0],"",palette[j%palette.length],ACCENT,()->{ if(action.equals("scan")) startScan(true); else if(action.startsWith("web:")) openWebsite("/#tool="+action.substring(4)); else pick(action); })); } content.addView(row);
        }
        content.addView(text("↗ Some tools open on the website.",11,MUTED)); content.addView(button("Back to home",this::home));
    }
    /**
     * Adds a label and a single-line field capped at 100 characters, and returns the field so the
     * caller can read it later.
     */
    private EditText toolText(String label,String hint){ content.addView(text(label,14,INK)); EditText field=new EditText(this); field.setSingleLine(true); field.setHint(hint); field.setTextColor(INK); field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)}); content.addView(field); return field; }

    /**
     * Only the controls of the chosen tool are created; the others stay null, and the button's
     * lambda checks each one before reading it. The LinkedHashMap keeps the fields in insertion
     * order when they are copied into the settings JSON.
     */
    private void documentToolScreen(File input, String name, String tool) {
        detachBanner(); scaffold(tool.equals("ocr") ? "Read scan · OCR" : tool.equals("compress-images") ? "Compress PDF" : tool.equals("stamp") ? "Watermark & labels" : tool.equals("replace-text") ? "Replace text" : "HTML → PDF", name);
        LinkedHashMap<String,EditText> fields=new LinkedHashMap<>(); CheckBox addNumbers=null; Spinner languageChoice=null, kind=null, imageQuality=null;
        if(tool.equals("ocr")){
            languageChoice=choice("Document language",new String[]{"English","Hindi","Bengali","Marathi","Tamil","Telugu","Gujarati","Punjabi","Kannada","Malayalam","Urdu","Nepali","Odia","Assamese","Sanskrit"},0);
            kind=choice("Save as",new String[]{"Searchable PDF","Editable Word","Text"},0);
            details("Details & limits","Up to 5 pages / 8 MiB. Printed scans work best. Review recognition errors. The PDF keeps a rendered page image plus searchable text; Word/text uses a new layout.");
        }
        if(tool.equals("compress-images")){
            imageQuality=choice("Image quality",new String[]{"Balanced · 75%","Higher quality · 90%","Smaller file · 50%"},0);
            details("Details & limits","Up to 24 MiB / 100 pages. Image downsampling reduces quality; text stays selectable. A particular final size is not guaranteed.");
        }
        if(tool.equals("stamp")){ fields.put("watermark",toolText("Watermark text","CONFIDENTIAL")); fields.put("header",toolText("Header","Optional")); fields.put("footer",toolText("Footer","Optional")); addNumbers=new CheckBox(this); addNumbers.setText("Add page numbers"); addNumbers.setChecked(true); content.addView(addNumbers); details("Details & limits","Labels are added to every page. Latin, Greek and Cyrillic text supported. Logo watermarks are available in the website tool."); }
        if(tool.equals("replace-text")){ fields.put("find",toolText("Find exact text","Current words")); fields.put("replacement",toolText("Replace with","New words")); details("Details & limits","Case-sensitive selectable-text matching, up to 30 pages. All pages are flattened to remove old text. Original fonts, links and selectable text are not preserved. Review the result."); }
        if(tool.equals("html-pdf")) details("Details & limits","UTF-8 HTML up to 2 MiB and 50 pages, with inline CSS. External images, stylesheets, fonts and scripts are blocked. Embed PNG/JPEG/WebP images as data URLs.");
        CheckBox finalAddNumbers=addNumbers; Spinner finalImageQuality=imageQuality, finalLanguageChoice=languageChoice, finalKind=kind;
        // The OCR list ends with Sanskrit, whose code sits at a different index in LANGUAGE_CODES.
        content.addView(primaryButton("Process & save",()->{ if(busy) return; JSONObject settings=new JSONObject(); try{ for(Map.Entry<String,EditText> entry:fields.entrySet()) settings.put(entry.getKey(),entry.getValue().getText().toString()); if(finalAddNumbers!=null) settings.put("numbers",finalAddNumbers.isChecked()); if(finalImageQuality!=null) settings.put("quality",new String[]{"balanced","high","small"}[finalImageQuality.getSelectedItemPosition()]); if(finalLanguageChoice!=null){ int selected=finalLanguageChoice.getSelectedItemPosition(); settings.put("language",selected==14?"san_Deva":LANGUAGE_CODES[selected]); settings.put("output",new String[]{"pdf","docx","txt"}[finalKind.getSelectedItemPosition()]); } }catch(JSONException e){ showError("Could not prepare settings."); return; }
            // After confirmation the tool runs on the worker with the settings built above, and
            // its output file opens on the result screen.
            confirmUpload("AllDoc uploads “"+name+"” over HTTPS for processing on our server. Temporary files use memory/RAM-backed storage; processing workspaces expire within 15 minutes and downloads after five minutes. The app requests removal after downloading. No document contents go to a paid API. Upload only files you are authorized to process.","Upload & process",()->{ runTask(()->{ File output=new ConversionClient().documentTool(input,name,tool,settings,documents,message->ui(()->status.setText(message))); ui(()->resultScreen(output)); }); });
        }));
        content.addView(button("Back to tools",this::documentToolsHome));
    }
    /**
     * Adds a labelled spinner with the given preselection; the label also becomes the spinner's
     * accessibility description.
     */
    private Spinner choice(String label, String[] values, int selected){ content.addView(text(label,14,INK)); Spinner spinner=new Spinner(this); spinner.setContentDescription(label); spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,values)); spinner.setSelection(selected); content.addView(spinner); return spinner; }

    /**
     * The source spinner starts on English (position 0) and the target on Hindi (position 1). The
     * OCR box is ticked when the input came from the scanner.
     */
    private void translationScreen(File input, String name, boolean scan) {
        detachBanner(); scaffold("Translate document", name);
        Spinner from=choice("Document language",LANGUAGE_NAMES,0), to=choice("Translate to",LANGUAGE_NAMES,1), saveAs=choice("Save as",new String[]{"PDF","Word (.docx)","Text (.txt)"},0);
        CheckBox useOcr=new CheckBox(this); useOcr.setText("Read every PDF page using OCR"); useOcr.setChecked(scan); content.addView(useOcr); content.addView(text("Up to 5 pages · 8 MiB · 12,000 characters",12,MUTED));
        details("Details & limits","Translation creates a new text layout. Review names, numbers and meaning. Printed scans support English, Hindi, Bengali, Marathi, Tamil, Telugu, Gujarati, Punjabi, Kannada, Malayalam, Urdu, Nepali, Odia, Assamese and Sanskrit; other source scripts need selectable text. Processing can take several minutes.");
        content.addView(primaryButton("Translate & save", () -> {
            if (busy) return;
            // Matching positions mean the same language, since both spinners use LANGUAGE_NAMES;
            // that is caught here before any upload.
            if (from.getSelectedItemPosition() == to.getSelectedItemPosition()) { showError("Choose two different languages."); return; }
            // 8388608 bytes is 8 × 1024 × 1024, the 8 MiB limit stated on this screen.
            if (input.length() > 8388608L) { showError("Translation supports files up to 8 MiB. Scan fewer pages or reduce the file size."); return; }
            // Positions index the parallel arrays, so picking Tamil (position 4) sends tam_Taml.
            // The save-as position picks pdf, docx or txt.
            String source = LANGUAGE_CODES[from.getSelectedItemPosition()], target = LANGUAGE_CODES[to.getSelectedItemPosition()], kind=new String[]{"pdf","docx","txt"}[saveAs.getSelectedItemPosition()]; boolean scanOcr=useOcr.isChecked();
            String notice = "AllDoc uploads “" + name + "” over HTTPS for OCR and machine translation on our own server. Document text is not sent to Google Translate or a paid translation API. Processing is temporary; translation workspaces expire within 15 minutes and download links after five minutes. The app requests removal after downloading. Upload only files you are authorized to process.";
            confirmUpload(notice, "Upload & translate", () -> { runTask(() -> {
                File translated = new ConversionClient().translate(input, name, source, target, kind, scanOcr, documents, message -> ui(() -> status.setText(message)));
                // resultScreen() rebuilds content first, so the review note added here lands on
                // the result screen.
                ui(() -> { resultScreen(translated); details("Review translation", "Check names, numbers, OCR and meaning. Original formatting is not preserved."); });
            });});
        }));
        content.addView(button("Choose another file", () -> pick("translate")));
    }

    /**
     * Sets result so "Save a copy" and state restore use this file. Buttons depend on the
     * extension: pdf gets read, OCR and translate; jpg gets OCR and translate; txt gets none of
     * these; docx and xlsx get translate.
     */
    private void resultScreen(File converted) {
        detachBanner(); scaffold("Your file is ready.", displayName(converted)); result = converted;
        content.addView(text("Saved to My files", 13, MUTED));
        content.addView(primaryButton("Save a copy…", () -> save(converted)));
        content.addView(button("Share file", () -> share(converted)));
        if (extension(converted.getName()).equals("pdf")) content.addView(button("Read PDF", () -> openPdf(converted, displayName(converted))));
        if (extension(converted.getName()).equals("pdf") || extension(converted.getName()).equals("jpg")) content.addView(button("Read scanned text · OCR", () -> documentToolScreen(converted, displayName(converted), "ocr")));
        // Files from the scanner carry AllDoc_scan in their name, which pre-ticks OCR on the
        // translation screen.
        if (!extension(converted.getName()).equals("txt")) content.addView(button("Translate this document", () -> translationScreen(converted, displayName(converted), converted.getName().contains("AllDoc_scan"))));
        content.addView(button("Back to home", this::home));
    }

    /**
     * Removes one leading run of digits and its underscore: "123_Scan_page_2.jpg" shows as
     * "Scan_page_2.jpg", and a name without that prefix is unchanged.
     */
    private String displayName(File stored) { return stored.getName().replaceFirst("^\\d+_", ""); }
    /**
     * Any extension other than txt, jpg, pdf or docx is given the xlsx type.
     */
    private String mime(File stored) { return extension(stored.getName()).equals("txt") ? "text/plain" : extension(stored.getName()).equals("jpg") ? "image/jpeg" : extension(stored.getName()).equals("pdf") ? "application/pdf" : extension(stored.getName()).equals("docx") ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document" : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; }
    /**
     * result is set before the picker opens because onActivityResult() reads it when request 11
     * returns, and onSaveInstanceState() keeps it if the activity is recreated meanwhile.
     */
    private void save(File converted) { result = converted; startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime(converted)).putExtra(Intent.EXTRA_TITLE, displayName(converted)), 11); }
    /**
     * The file goes out as a FileProvider content URI with the package name plus ".files" as
     * authority. The read grant flag together with the ClipData lets the app chosen in the chooser
     * open it.
     */
    private void share(File converted) { Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", converted); Intent share = new Intent(Intent.ACTION_SEND).setType(mime(converted)).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); share.setClipData(android.content.ClipData.newRawUri("Document", uri)); startActivity(Intent.createChooser(share, "Share document")); }

    /**
     * Sends a plain-text invitation; if no app can take the send intent, an error dialog is shown
     * instead.
     */
    private void shareApplication() {
        Intent invitation = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Try AllDoc for Android")
            .putExtra(Intent.EXTRA_TEXT, "Try AllDoc: scan documents, save PDFs, and convert Word, Excel and PDF files. Download the free Android beta here:\nhttps://paperwork.example/android");
        try { startActivity(Intent.createChooser(invitation, "Share AllDoc")); }
        catch (ActivityNotFoundException unavailable) { showError("No sharing app is available. Visit paperwork.example/android to download AllDoc."); }
    }

    /**
     * Lists saved files newest first by modification time. Each gets an open button and a delete
     * button; deletion is confirmed first, and success rebuilds the list by calling library()
     * again.
     */
    private void library() {
        detachBanner(); scaffold("My files", "On this device"); File[] files = listFiles(documents);
        Arrays.sort(files, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
        if (files.length == 0) content.addView(text("No converted files yet. Your next conversion will appear here.", 17, MUTED));
        for (File file : files) {
            content.addView(button(displayName(file), () -> resultScreen(file)));
            content.addView(button("Delete", () -> new AlertDialog.Builder(this).setTitle("Delete this local copy?").setMessage(displayName(file))
                .setNegativeButton("Cancel", null).setPositiveButton("Delete", (dialog,which)->{ if(!file.delete()) showError("Could not delete file."); else library(); }).show()));
        }
        content.addView(button("Back to home", this::home));
    }

    /**
     * The renderer is opened before scaffold(), so a damaged, locked or empty PDF throws before
     * any viewer screen is built. The catch releases what was opened and returns home with an
     * error.
     */
    private void openPdf(File file, String title) {
        closePdf(); detachBanner();
        try {
            pdfDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(pdfDescriptor);
            if (renderer.getPageCount() == 0) throw new IOException("This PDF has no pages.");
            scaffold("Read document", title); viewing = true; pageIndex = 0;
            pageLabel = text("", 14, MUTED); content.addView(pageLabel);
            pageImage = new ImageView(this); pageImage.setAdjustViewBounds(true); pageImage.setContentDescription("PDF page image");
            content.addView(pageImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            content.addView(button("Previous page", () -> { if (pageIndex>0) { pageIndex--; renderPage(); } }));
            // The bounds checks stop Previous at the first page and Next at the last.
            content.addView(button("Next page", () -> { if (pageIndex + 1 < renderer.getPageCount()) { pageIndex++; renderPage(); } }));
            content.addView(button("Back to home", this::home));
            renderPage();
        } catch (Exception unreadable) { closePdf(); home(); showError("Cannot display this PDF. It may be damaged or password-protected."); }
    }

    /**
     * Width is min(1600, twice the screen width), and height keeps the page's aspect ratio, capped
     * at 3000 px with the width scaled down. For example, a 1080 px screen and a 612 × 792 page
     * give 1600 × round(1600 × 792 / 612) = 1600 × 2071; a page three times as tall as wide would
     * give 4800, reduced to 1000 × 3000.
     */
    private void renderPage() {
        if (renderer == null) return;
        try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
            int width = Math.min(1600, getResources().getDisplayMetrics().widthPixels * 2);
            int height = Math.max(1, Math.round(width * page.getHeight() / (float) page.getWidth()));
            if (height > 3000) { width = Math.max(1, Math.round(width * (3000f / height))); height = 3000; }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The new bitmap is shown before the old one is recycled, so the image view never
            // draws a recycled bitmap; the white fill gives transparent pages a paper background.
            bitmap.eraseColor(Color.WHITE); page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); pageImage.setImageBitmap(bitmap); if (pageBitmap != null) pageBitmap.recycle();
            pageBitmap = bitmap; pageLabel.setText(getString(R.string.page_number, pageIndex + 1, renderer.getPageCount()));
        } catch (Exception unreadable) { showError("Could not render this page."); }
    }

    /**
     * Each field is checked and cleared, so this can run when nothing is open. The image is
     * detached before its bitmap is recycled, and the renderer is closed before the descriptor it
     * reads from.
     */
    private void closePdf() {
        if (pageImage != null) pageImage.setImageDrawable(null); if (pageBitmap != null) { pageBitmap.recycle(); pageBitmap = null; }
        if (renderer != null) { renderer.close(); renderer = null; }
        if (pdfDescriptor != null) { try { pdfDescriptor.close(); } catch (IOException ignored) {} pdfDescriptor = null; }
    }

    /**
     * All scan choices from the settings screen live in this private preferences file, which
     * startScan() reads when launching the scanner.
     */
    private SharedPreferences prefs() { return getSharedPreferences("settings",MODE_PRIVATE); }

    /**
     * Every control writes to preferences as soon as it changes. The page limit defaults to 10 at
     * index 2; a stored value missing from the list also leaves index 2 selected.
     */
    private void settings() {
        detachBanner(); scaffold("Settings","");
        TextView scanTitle=text("Scan preferences",20,INK); scanTitle.setTypeface(null, Typeface.BOLD); content.addView(scanTitle);
        CheckBox gallery=new CheckBox(this); gallery.setText("Allow gallery import in scanner"); gallery.setChecked(prefs().getBoolean("scanGallery",true)); gallery.setOnCheckedChangeListener((b,v)->prefs().edit().putBoolean("scanGallery",v).apply()); content.addView(gallery);
        CheckBox imagesBox=new CheckBox(this); imagesBox.setText("Also save each page as JPEG"); imagesBox.setChecked(prefs().getBoolean("saveScanImages",false)); imagesBox.setOnCheckedChangeListener((b,v)->prefs().edit().putBoolean("saveScanImages",v).apply()); content.addView(imagesBox);
        content.addView(text("Maximum pages per scan",14,INK)); Spinner pageLimit=new Spinner(this); String[] limits={"1","5","10","20"}; pageLimit.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,limits)); int saved=prefs().getInt("scanPageLimit",10), selectedLimit=2; for(int i=0;i<limits.length;i++) if(Integer.parseInt(limits[i])==saved) selectedLimit=i; pageLimit.setSelection(selectedLimit); pageLimit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){prefs().edit().putInt("scanPageLimit",Integer.parseInt(limits[i])).apply();}public void onNothingSelected(AdapterView<?> p){}}); content.addView(pageLimit);
        details("How your files are handled","Scanning and PDF viewing run on your device. Google Play services may download scanner components and send performance/usage metrics to Google; document images are processed on-device. Online tools upload only the file you confirm. Your saved files remain until deleted. Advertising is disabled in this beta.");
        content.addView(button("Privacy policy",()->openWebsite("/privacy"))); content.addView(button("Terms of service",()->openWebsite("/terms"))); content.addView(button("Contact & support",()->openWebsite("/contact"))); content.addView(text("Developed by Jordan Reyes\nFounder & Lead Developer\nExample City\nSupport: support@paperwork.example\nTechnical: admin@paperwork.example\nAllDoc 0.4.2-beta",14,INK)); content.addView(button("About AllDoc",()->openWebsite("/about"))); content.addView(button("More tools: lock, compress & edit PDF",()->openWebsite("/#tools")));
        // The ad privacy button appears only when the consent SDK reports that privacy options are
        // required.
        if (consent != null && consent.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
            content.addView(button("Ad privacy choices", () -> UserMessagingPlatform.showPrivacyOptionsForm(this, formError -> {
                // After the form closes, the old banner is destroyed and adsStarted reset, so
                // startAdsIfAllowed() can set ads up again under the new choice.
                if (banner != null) { detachBanner(); banner.destroy(); banner = null; adsStarted = false; }
                home(); startAdsIfAllowed();
            })));
        content.addView(button("Back to home", this::home));
    }

    /**
     * Runs once the consent information is updated. The form is shown only if the SDK says it is
     * required, and either way the completion callback goes to onConsentFormError().
     */
    private void requestConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, this::onConsentFormError);
    }

    /**
     * Named for errors but also reached on success and after a failed update; each path ends in
     * the same permission check in startAdsIfAllowed().
     */
    private void onConsentFormError(FormError error) { startAdsIfAllowed(); }

    /**
     * Consent is checked again on the main thread when initialisation finishes. The banner width
     * is the screen width in dp minus the 44 dp of root side padding, at least 1; for example,
     * 1080 px at density 2.75 is 392 dp, giving 348.
     */
    private void onAdsInitialized(InitializationStatus status) {
        ui(() -> {
            if (!consent.canRequestAds()) {
                adsStarted = false; return;
            }
            banner = new AdView(this);
            banner.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            int widthDp = (int) (getResources().getDisplayMetrics().widthPixels /
                getResources().getDisplayMetrics().density);
            banner.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, Math.max(1,widthDp-44)));
            banner.loadAd(new AdRequest.Builder().build());
            // The banner is created even while the reader is open; attachBanner() also requires
            // the home screen, and home() attaches it later.
            if (!viewing) attachBanner();
        });
    }

    /**
     * A successful consent update leads to the form step and a failed one goes straight to the ads
     * check, so both paths can start ads.
     */
    private void setupAds() {
        consent = UserMessagingPlatform.getConsentInformation(this);
        consent.requestConsentInfoUpdate(this, new ConsentRequestParameters.Builder().build(), this::requestConsentForm, this::onConsentFormError);
    }

    /**
     * adsStarted prevents a second MobileAds initialisation; only the privacy options flow resets
     * it.
     */
    private void startAdsIfAllowed() {
        if (adsStarted || !consent.canRequestAds()) return;
        adsStarted = true; MobileAds.initialize(this, this::onAdsInitialized);
    }

    /**
     * The one banner view moves between screens, and a view can have only one parent, so it is
     * removed from its old slot before it is added again or its tree is replaced.
     */
    private void detachBanner() {
        if (banner != null && banner.getParent() instanceof ViewGroup)
            ((ViewGroup) banner.getParent()).removeView(banner);
    }

    /**
     * Attaches only with a created banner, consent that allows ads, the home screen showing and
     * the reader closed; the label and banner go into the current screen's ad slot.
     */
    private void attachBanner() {
        if (banner == null || consent == null || !consent.canRequestAds() || !onHome || viewing)
            return; detachBanner(); adSlot.addView(text("ADVERTISEMENT",10,MUTED)); adSlot.addView(banner);
    }

    /**
     * The path is appended to the site address; without a browser an error dialog is shown.
     */
    private void openWebsite(String path) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://paperwork.example"+path))); }
        catch (ActivityNotFoundException unavailable) { showError("Install a web browser to open paperwork.example."); }
    }

    /**
     * The running total is checked before each write, so copying stops at the chunk that passes 64
     * × 1024 × 1024 = 67,108,864 bytes. The partial target stays on disk for the caller to delete.
     */
    private void copyScan(Uri source, File target) throws IOException {
        final int maximum=64*1024*1024;
        try (InputStream input=getContentResolver().openInputStream(source); OutputStream output=new FileOutputStream(target)) {
            if(input==null) throw new IOException("Cannot read the scanned document.");
            byte[] buffer=new byte[1<<14]; int count,total=0; while((count=input.read(buffer))!=-1){ total+=count; if(total>maximum) throw new IOException("Scan exceeds 64 MiB. Use fewer pages."); output.write(buffer,0,count); }
        }
    }

    private void startScan() { startScan(false); }
    /**
     * The scanner takes up to 5 pages for a translation scan; otherwise the stored limit is
     * clamped to 1–20. JPEG output is added only when page images are saved. busy covers the wait
     * for the scan intent, and both listeners clear it.
     */
    private void startScan(boolean translate) { if (busy) return; scanForTranslation=translate; saveScanImages=prefs().getBoolean("saveScanImages",false); GmsDocumentScannerOptions.Builder builder=new GmsDocumentScannerOptions.Builder().setGalleryImportAllowed(prefs().getBoolean("scanGallery",true)).setPageLimit(translate?5:Math.max(1,Math.min(20,prefs().getInt("scanPageLimit",10)))).setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL); if(saveScanImages) builder.setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF,GmsDocumentScannerOptions.RESULT_FORMAT_JPEG); else builder.setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF); busy=true; status.setText("Preparing scanner…");
        GmsDocumentScanning.getClient(builder.build()).getStartScanIntent(this)
            .addOnSuccessListener(sender -> { busy=false; status.setText(""); scanLauncher.launch(new IntentSenderRequest.Builder(sender).build()); })
            .addOnFailureListener(error -> { busy=false; status.setText(""); showError("Scanner is not available yet. Check your internet connection, update Google Play services and retry. Devices without supported Google Play services cannot use this scanner."); });
    }

    /**
     * Saves exactly the values onCreate() restores; source and filename are not among them.
     */
    @Override protected void onSaveInstanceState(Bundle state){ state.putBoolean("scanImages",saveScanImages); state.putBoolean("scanForTranslation",scanForTranslation); state.putString("pickerMode",pickerMode); if (result!=null) state.putString("result",result.getPath()); super.onSaveInstanceState(state); }

    /**
     * Only one task at a time: a call while busy is dropped. Every view in the current content is
     * disabled. A failure shows the exception's message or a generic one. Afterwards the screen
     * that is current at that moment is re-enabled, and status is cleared only when its text
     * contains "…", so a message without an ellipsis stays visible.
     */
    private void runTask(Work work) {
        if (busy) return; busy = true; status.setText(R.string.please_wait); setEnabled(content, false);
        worker.submit(() -> { try { work.run(); } catch (Exception e) { ui(() -> showError(e.getMessage() == null ? "Could not complete this operation." : e.getMessage())); }
            finally { ui(() -> { busy=false; setEnabled(content, true); if (status.getText().toString().contains("…")) status.setText(""); }); }});
    }

    /**
     * Recurses through view groups, because disabling a parent does not disable its children's
     * clicks.
     */
    private void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setEnabled(group.getChildAt(i), enabled);
        }
    }

    /**
     * Work finishing after the activity has started finishing or was destroyed is dropped, so late
     * worker results do not build views or dialogs on a dead activity.
     */
    private void ui(Runnable action) {
        runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) action.run(); });
    }

    /**
     * Every failure path ends here with the same dialog title and a single OK button.
     */
    private void showError(String message) {
        new AlertDialog.Builder(this).setTitle("Unable to continue").setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Back is refused with a toast while busy; from home it closes the activity, and from any
     * other screen it goes home, which also closes an open PDF.
     */
    private void handleBack() {
        if (busy) { Toast.makeText(this, "Please wait for the current operation.", Toast.LENGTH_SHORT).show(); return; }
        if (onHome) finish(); else home();
    }

    /**
     * Pauses the banner along with the activity and resumes it afterwards.
     */
    @Override protected void onPause() { if (banner != null) banner.pause(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (banner != null) banner.resume(); }
    /**
     * Stops the worker, interrupting any running task, releases the PDF viewer and destroys the
     * banner before the activity goes away.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); closePdf(); if (banner != null) banner.destroy(); super.onDestroy(); }
}
