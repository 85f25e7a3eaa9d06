/*
 * Drives the PDF reader's annotation editing from drawing to the server and back. Each test puts
 * the story's report into the stub server's content, signs in and syncs, opens the reader on file
 * 500 and draws one stroke through draw(). It then checks the result in two places: the
 * annotations content provider through rows(), and the server's copy through onServer(). Both read
 * only user 1's annotation, so the seeded annotation of another user never counts. Server-side
 * checks always follow host.run() after a save or a share.
 */
package com.quanovo.btchub.annotations;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.*;
import com.google.gson.JsonObject;
import com.quanovo.android.btchub.R;
import com.quanovo.btchub.fileviewer.PdfReaderTest;
import com.quanovo.btchub.story.ContentTestCase;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import hubserver.Content;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Notes drawn over the story's report.pdf and kept through HubAnnotationStore. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationEditTest extends ContentTestCase
{
    /**
     * The reader activity opened by openAndDraw(); draw(), rows() and backAndPress() all read it,
     * so openAndDraw() must run first in each test.
     */
    private Activity reader;

    private void draw()
    {
        // The assert fails the test at once if the edit menu item is not handled, instead of
        // failing later on a missing view.
        assertTrue(shadowOf(reader).clickMenuItem(R.id.menuItem_annotations_edit));
        reader.findViewById(R.id.imageButton_ha_drawing_tool).performClick();
        // The pencil choice sits in a popup window outside the activity's view tree, so it is
        // reached through the application's latest popup.
        shadowOf(reader.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ha_tool_popup_btn_pencil_thick).performClick();
        View overlay = reader.findViewById(R.id.annotationOverlayView_pdf_reader);
        // All three events share the down time t and are 50 ms apart, making one stroke from
        // (200,500) through (300,550) to (400,600); the last argument is the meta state.
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 500, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 550, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400, 600, 0));
    }

    private void openAndDraw() throws Exception
    {
        PdfReaderTest.putReport(server.content(), null);
        signInAndSync();
        reader = PdfReaderTest.open(500);
        PdfReaderTest.drawnPage(reader);
        draw();
    }

    /** Alice's annotations (the seed holds one of Carol's). */
    private Cursor rows()
    {
        // The column order fixes the indexes the tests read: 0 story_id, 1 filename, 2 user_id, 3
        // file_id, 4 need_update, 5 data.
        return reader.getContentResolver().query(Uri.parse("content://com.quanovo.thehub.provider/annotations"),
            new String[]{"story_id", "filename", "user_id", "file_id", "need_update", "data"}, "user_id=?", new String[]{"1"}, null);
    }

    /** Presses Back, then the changes dialog's button that reads the given text. */
    private void backAndPress(int text) throws Exception
    {
        // A full down and up pair is sent, so the activity's back handling runs whichever event it
        // acts on.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(reader.getString(R.string.you_have_made_changes), dialogMessage());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Buttons are matched by their text, not their slot, so the test holds wherever save,
        // cancel or discard are placed.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE})
        {
            if (reader.getString(text).contentEquals(dialog.getButton(which).getText()))
            {
                dialog.getButton(which).performClick();
            }
        }
        // Waiting for the dialog to close lets the next step see the outcome of the pressed
        // button.
        waitFor(() -> !dialog.isShowing());
    }

    /** Alice's annotation on the server, null when there is none. */
    private JsonObject onServer()
    {
        for (JsonObject annotation : server.content().all(Content.ANNOTATION))
        {
            if (annotation.get("user_id").getAsInt() == 1)
            {
                return annotation;
            }
        }
        return null;
    }

    /**
     * A saved stroke gives one local row flagged for sending; after the sync, the server copy is
     * private and the row is no longer flagged. Sharing then clears is_private, and deleting the
     * page's annotations removes both copies.
     */
    @Test
    public void aDrawingSharedThenDeletedReachesTheServerAndComesBack() throws Exception
    {
        openAndDraw();
        reader.findViewById(com.quanovo.btcoffice.R.id.action_mode_close_button).performClick();
        try (Cursor row = rows())
        {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            // Read as 100, report.pdf, user 1, file 500 and need_update 1, which means the row has
            // not been sent yet.
            assertEquals("100 report.pdf 1 500 1", row.getInt(0) + " " + row.getString(1) + " " + row.getInt(2) + " " + row.getInt(3) + " " + row.getInt(4));
        }
        // Saving starts a sync, which sends the drawing; it comes back synced.
        host.run();
        JsonObject sent = onServer();
        // story_perm_id and file_id are compared through toString, so a string-typed value would
        // show in quotes and fail; a new drawing starts private.
        assertEquals("100 report.pdf 500 true", sent.get("story_perm_id") + " " + sent.get("filename").getAsString() + " " + sent.get("file_id") + " " + sent.get("is_private"));
        try (Cursor row = rows())
        {
            row.moveToFirst();
            // After the sync, need_update is 0 and the local data equals the server's data string.
            assertEquals("0 " + sent.get("data").getAsString(), row.getInt(4) + " " + row.getString(5));
        }

        // "Share my annotations" in the layers drawer.
        assertTrue(shadowOf(reader).clickMenuItem(R.id.menuItem_annotations_shown));
        reader.findViewById(R.id.checkBox_shareMyAnnotations).performClick();
        host.run();
        assertFalse(onServer().get("is_private").getAsBoolean());

        // Deleting all on the page and saving deletes it on the server.
        assertTrue(shadowOf(reader).clickMenuItem(R.id.menuItem_annotations_edit));
        ViewGroup overlay = (ViewGroup) reader.findViewById(R.id.annotationOverlayView_pdf_reader);
        // The delete button is found by its content description among the overlay's children, and
        // every match is clicked.
        for (int i = 0; i < overlay.getChildCount(); i++)
        {
            if (reader.getString(R.string.delete_page_annotations).contentEquals(String.valueOf(overlay.getChildAt(i).getContentDescription())))
            {
                overlay.getChildAt(i).performClick();
            }
        }
        reader.findViewById(com.quanovo.btcoffice.R.id.action_mode_close_button).performClick();
        host.run();
        assertNull(onServer());
        try (Cursor row = rows())
        {
            assertEquals(0, row.getCount());
        }
    }

    @Test
    public void sharingADrawingOnAFileWithAnAtInItsNameReachesTheServer() throws Exception
    {
        // The file is renamed on the server before sign-in, so the synced file name carries an @
        // when the drawing is shared.
        server.content().get(Content.FILE, 500).addProperty("filename", "report@v2.pdf");
        openAndDraw();
        reader.findViewById(com.quanovo.btcoffice.R.id.action_mode_close_button).performClick();
        host.run();
        assertTrue(shadowOf(reader).clickMenuItem(R.id.menuItem_annotations_shown));
        reader.findViewById(R.id.checkBox_shareMyAnnotations).performClick();
        host.run();
        assertFalse(onServer().get("is_private").getAsBoolean());
    }

    @Test
    public void backAsksWhetherToSaveCancelOrDiscard() throws Exception
    {
        openAndDraw();
        // Cancel keeps the editor open, so the drawing tool is still shown; discard then drops the
        // stroke and saves no row.
        backAndPress(R.string.cancel);
        assertTrue(reader.findViewById(R.id.imageButton_ha_drawing_tool).isShown());
        backAndPress(R.string.discard);
        try (Cursor row = rows())
        {
            assertEquals(0, row.getCount());
        }

        // A new stroke is needed because discard removed the first; save then leaves exactly one
        // row.
        draw();
        backAndPress(R.string.save);
        try (Cursor row = rows())
        {
            assertEquals(1, row.getCount());
        }
    }
}
