package com.quanovo.btchub.annotations;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.*;
import com.quanovo.android.btchub.R;
import com.quanovo.btchub.fileviewer.PdfReaderTest;
import com.quanovo.btchub.story.ContentTestCase;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Notes drawn over the story's report.pdf and kept through HubAnnotationStore. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationEditTest extends ContentTestCase
{
    private Activity reader;

    private void draw()
    {
        assertTrue(shadowOf(reader).clickMenuItem(R.id.menuItem_annotations_edit));
        reader.findViewById(R.id.imageButton_ha_drawing_tool).performClick();
        shadowOf(reader.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ha_tool_popup_btn_pencil_thick).performClick();
        View overlay = reader.findViewById(R.id.annotationOverlayView_pdf_reader);
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 500, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 550, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400, 600, 0));
    }

    private void openAndDraw() throws Exception
    {
        signInAndSync();
        PdfReaderTest.downloadReport(null);
        reader = PdfReaderTest.open(500);
        PdfReaderTest.drawnPage(reader);
        draw();
    }

    /** Alice's annotations (the seed holds one of Carol's). */
    private Cursor rows()
    {
        return reader.getContentResolver().query(Uri.parse("content://com.quanovo.thehub.provider/annotations"),
            new String[]{"story_id", "filename", "user_id", "file_id", "need_update", "data"}, "user_id=?", new String[]{"1"}, null);
    }

    /** Presses Back, then the changes dialog's button that reads the given text. */
    private void backAndPress(int text) throws Exception
    {
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(reader.getString(R.string.you_have_made_changes), dialogMessage());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE})
        {
            if (reader.getString(text).contentEquals(dialog.getButton(which).getText()))
            {
                dialog.getButton(which).performClick();
            }
        }
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void doneSavesTheDrawingForTheFileAndUser() throws Exception
    {
        openAndDraw();
        reader.findViewById(com.quanovo.btcoffice.R.id.action_mode_close_button).performClick();
        try (Cursor row = rows())
        {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("100 report.pdf 1 500 1", row.getInt(0) + " " + row.getString(1) + " " + row.getInt(2) + " " + row.getInt(3) + " " + row.getInt(4));
            assertFalse(row.getString(5).isEmpty());
        }
    }

    @Test
    public void backAsksWhetherToSaveCancelOrDiscard() throws Exception
    {
        openAndDraw();
        backAndPress(R.string.cancel);
        assertTrue(reader.findViewById(R.id.imageButton_ha_drawing_tool).isShown());
        backAndPress(R.string.discard);
        try (Cursor row = rows())
        {
            assertEquals(0, row.getCount());
        }

        draw();
        backAndPress(R.string.save);
        try (Cursor row = rows())
        {
            assertEquals(1, row.getCount());
        }
    }
}
