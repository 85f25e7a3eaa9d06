/*
 * Builds a three-page PDF with PDFBox, stores it as file 500 on the test server, signs in and
 * syncs so the app downloads it, then opens it through the app's FileOpener and drives the reader
 * activity that starts. The tests cover the outline dialog, link annotations, text search, text
 * selection under the copy setting of the configuration bundle, and the password prompt of an
 * encrypted file. open, also used by MediaViewersTest, lets FileOpener start a viewer from a bare
 * host activity and then builds that viewer from the recorded intent, since Robolectric records
 * started activities instead of launching them. touch turns PDF coordinates into view pixels so
 * taps land on the drawn links and text.
 */
package com.quanovo.btchub.fileviewer;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.os.*;
import android.view.*;
import android.widget.*;
import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.files.FileOpener;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.story.ContentTestCase;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.*;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.*;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.*;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import hubserver.Content;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The story's report.pdf (file 500), downloaded and opened from the story's file list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReaderTest extends ContentTestCase
{
    /** Puts report.pdf (file 500) on the server before the first sync downloads it: 3 pages, page 1 links to page 3 and to a web page, outline Parts > Part three. */
    public static void putReport(Content content, String password) throws Exception
    {
        // Each page gets one line of 24-point Helvetica whose baseline starts at (72, 700),
        // counted in PDF points from the bottom-left corner; touch later aims at these
        // coordinates.
        PDDocument doc = new PDDocument();
        for (String text : new String[]{"Hello world page one", "Second page findme", "Third page"})
        {
            doc.addPage(new PDPage());
            // getNumberOfPages() - 1 is the page just added; the content stream is closed by the
            // try block before the document is saved.
            try (PDPageContentStream s = new PDPageContentStream(doc, doc.getPage(doc.getNumberOfPages() - 1)))
            {
                s.beginText();
                s.setFont(PDType1Font.HELVETICA, 24);
                s.newLineAtOffset(72, 700);
                s.showText(text);
                s.endText();
            }
        }
        // The link to page three covers the box from (72, 500), 200 wide and 50 high, and the web
        // link the box from (72, 300); the test taps (100, 525) and (100, 325), each inside one
        // box.
        PDActionURI web = new PDActionURI();
        web.setURI("http://example.com/more");
        PDAnnotationLink toThree = new PDAnnotationLink(), toWeb = new PDAnnotationLink();
        PDOutlineItem parts = new PDOutlineItem(), three = new PDOutlineItem();
        // The outline item and the page link share one destination, page index 2, which is the
        // third page.
        three.setDestination(doc.getPage(2));
        toThree.setDestination(three.getDestination());
        toThree.setRectangle(new PDRectangle(72, 500, 200, 50));
        toWeb.setAction(web);
        toWeb.setRectangle(new PDRectangle(72, 300, 200, 50));
        doc.getPage(0).getAnnotations().add(toThree);
        doc.getPage(0).getAnnotations().add(toWeb);
        parts.setTitle("Parts");
        three.setTitle("Part three");
        // Part three is nested under Parts, so the reader's table of contents shows Parts as a row
        // that must be expanded before Part three can be tapped.
        parts.addLast(three);
        doc.getDocumentCatalog().setDocumentOutline(new PDDocumentOutline());
        doc.getDocumentCatalog().getDocumentOutline().addLast(parts);
        // A null password leaves the file unencrypted; otherwise the given string becomes the user
        // password, which opens the file, and owner the owner password.
        if (password != null)
        {
            doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        doc.save(data);
        doc.close();
        // File 500 must already exist in the server's content, because get returns its JSON and
        // only the url is set here; the bytes are kept under the name report.pdf.
        content.get(Content.FILE, 500).addProperty("url", content.keepFile("report.pdf", data.toByteArray()));
    }

    /** Opens the file as the story's file list does and starts the viewer asked for. */
    @SuppressWarnings("unchecked")
    public static Activity open(int fileId) throws Exception
    {
        // The bare Activity only receives the intent FileOpener starts, which Robolectric records
        // instead of launching.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FileOpener.forHubFile(HubDataAccess.getInstance().getHubFile(fileId)).openFile(host, true, false);
        // Waits until the host has recorded a started activity before taking it.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The viewer class is read from the recorded intent, so the same helper serves PDFs,
        // pictures, video and audio.
        Activity viewer = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        waitFor(() -> true);
        return viewer;
    }

    /**
     * Draws the reader view once onto a throwaway bitmap of its own size and returns the same
     * view; the tests call it before touching the page.
     */
    public static View drawnPage(Activity reader)
    {
        View page = reader.findViewById(R.id.radaee_reader_view);
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        return page;
    }

    /** Touches the page at PDF point (x, y from the bottom); a hold of some time then drags along the line. */
    private static void touch(View page, float x, float y, long holdMs)
    {
        // A PDPage made with no size is US Letter, 612 by 792 points; the page is fitted into the
        // view keeping its aspect, by the smaller of the two ratios, e.g. a 1224 by 2000 view
        // gives min(2, 2.525) = 2.
        float scale = Math.min(page.getWidth() / 612f, page.getHeight() / 792f);
        // Centres the page and flips y, since PDF y grows upward and view y downward; in that 1224
        // by 2000 view with scale 2, point (100, 525) lands at vx = 0 + 200 = 200 and vy = (2000 -
        // 1584) / 2 + 267 * 2 = 208 + 534 = 742.
        float vx = (page.getWidth() - 612 * scale) / 2 + x * scale, vy = (page.getHeight() - 792 * scale) / 2 + (792 - y) * scale;
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, vx, vy, 0));
        // Advancing the main looper's clock with the finger down makes a 1000 ms hold pass the
        // long press timeout; with 0 the touch is a plain tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        // Only a hold drags, 100 page points to the right, which carries a selection along the
        // line of text.
        vx += holdMs > 0 ? 100 * scale : 0;
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_MOVE, vx, vy, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, vx, vy, 0));
        // Half a second of idle time lets the tap or selection handling finish before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The navigation seek bar's progress is the zero-based page index, so the third page reads 2.
     */
    private static int page(Activity reader)
    {
        return ((SeekBar) reader.findViewById(R.id.seekBar_pdf_navigation)).getProgress();
    }

    /**
     * The report must be put before signInAndSync, because putReport edits the server's file 500
     * and that sync is what downloads it.
     */
    private Activity openReport(String password) throws Exception
    {
        putReport(server.content(), password);
        signInAndSync();
        return open(500);
    }

    @Test
    public void theStoryPdfOpensAndItsOutlineJumpsToAPage() throws Exception
    {
        Activity reader = openReport(null);
        assertTrue(reader.findViewById(R.id.radaee_reader_view).isShown());
        assertTrue(shadowOf(reader).clickMenuItem(R.id.menuItem_table_of_content));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Clicking the first child of row 0, the Parts row, expands it so that Part three appears
        // inside it.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_pdf_table_of_contents);
        ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0).performClick();
        // Row 0 is fetched again from the adapter because the expanded row now holds the child
        // list as its second view.
        TextView three = (TextView) ((ViewGroup) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1)).getChildAt(0);
        assertEquals("Part three", three.getText().toString());
        three.performClick();
        // Page index 2 is the third page, the outline item's destination.
        waitFor(() -> page(reader) == 2);
    }

    @Test
    public void linksTurnThePageOrOpenTheBrowserAndFindGoesToTheMatch() throws Exception
    {
        Activity reader = openReport(null);
        View page = drawnPage(reader);
        // (100, 325) falls inside the web link's box, from 72 to 272 across and 300 to 350 up, so
        // WebActivity starts with the link's URL.
        touch(page, 100, 325, 0);
        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://example.com/more", browser.getDataString());
        // (100, 525) falls inside the box of the link to the third page.
        touch(page, 100, 525, 0);
        assertEquals(2, page(reader));

        assertTrue(shadowOf(reader).clickMenuItem(R.id.menuItem_pdf_search));
        View search = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) search.findViewById(R.id.editText_search)).setText("findme");
        // The only match of findme is on the second page, index 1; the asserts pin where each
        // press of prev and next leaves the reader.
        search.findViewById(R.id.btn_search_prev).performClick();
        assertEquals(2, page(reader));
        search.findViewById(R.id.btn_search_prev).performClick();
        assertEquals(1, page(reader));
        search.findViewById(R.id.btn_search_next).performClick();
        assertEquals(1, page(reader));
    }

    @Test
    public void selectedTextIsCopiedOnlyWhenTheConfigurationAllowsIt() throws Exception
    {
        Activity reader = openReport(null);
        // (80, 708) is just past the start of Hello world on page one, whose baseline sits at y
        // 700; while has_copy_file_viewer is not set, selecting there is refused with a toast.
        touch(drawnPage(reader), 80, 708, 1000);
        assertEquals(reader.getString(R.string.cannot_be_copied_content_is_protected), ShadowToast.getTextOfLatestToast());
        // Turning on has_copy_file_viewer lets the same hold raise a popup whose click copies the
        // selected text to the clipboard.
        ConfigurationBundlePreferenceContainer.getInstance().loadFromJson(new JSONObject("{has_copy_file_viewer:true}"));
        touch(drawnPage(reader), 80, 708, 1000);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Hello"));
    }

    @Test
    public void aProtectedPdfAsksForItsPassword() throws Exception
    {
        // secret is the user password, so it opens the file; wrong shows invalid_password as the
        // field's error and leaves the prompt up.
        Activity reader = openReport("secret");
        View box = reader.findViewById(R.id.frameLayout_pdfPasswordInputContainer);
        assertTrue(box.isShown());
        EditText password = (EditText) reader.findViewById(R.id.editText_pdfPassword);
        password.setText("wrong");
        reader.findViewById(R.id.button_pdfPasswordDone).performClick();
        assertEquals(reader.getString(R.string.invalid_password), password.getError());
        password.setText("secret");
        reader.findViewById(R.id.button_pdfPasswordDone).performClick();
        assertFalse(box.isShown());
        assertTrue(reader.findViewById(R.id.radaee_reader_view).isShown());
    }
}
