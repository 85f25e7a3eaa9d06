package com.quanovo.btcoffice;

import android.app.*;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.view.*;
import android.widget.TextView;
import com.quanovo.btchub.fileviewer.*;
import com.quanovo.btchub.story.ContentTestCase;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A story's office document opened on the tGV stand-in, whose engine cannot start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends ContentTestCase
{
    @Test
    public void anOfficeDocumentOpensTheViewerWhichReportsThatTheEngineCouldNotStart() throws Exception
    {
        signInAndSync();
        MediaViewersTest.syncStory("plan.docx");
        Activity viewer = PdfReaderTest.open(600);
        assertTrue(viewer instanceof Viewer);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(WebViewerTest.find(viewer.getWindow().getDecorView(), SurfaceView.class)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 600);
        }
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FatalErrorDialog);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(viewer.getString(R.string.init_error_app), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(viewer::isFinishing);
    }
}
