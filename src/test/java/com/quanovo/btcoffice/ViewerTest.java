/*
 * Opens office documents through the app's own opener and runs the Viewer activity on the tGV
 * library until its loading screen is gone, collecting the events the library reports. view
 * attaches an event listener after setup, gives the viewer's SurfaceView an 800 by 600 surface by
 * calling the holder callbacks directly, waits for the progress bar to leave, then tears the
 * activity down. opened builds the viewer intent from a file the way My files does. The tests
 * expect a page count, a title and an on-screen event for a document and for a new spreadsheet,
 * and for a file deleted before viewing they expect no events plus a logged error.
 */
package com.quanovo.btcoffice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.support.v4.app.DialogFragment;
import android.view.*;
import android.widget.ProgressBar;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.common.files.FileOpener;
import com.quanovo.btchub.common.models.files.MyFile;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.fileviewer.WebViewerTest;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.renvaren.tgv.lib.app.*;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Office documents open in the viewer on the tGV stand-in, which reads each and reports it; it draws nothing. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest extends HubTestCase
{
    /** Runs the viewer the intent names until its loading screen is gone; returns what the engine reported. */
    private static List<String> view(Intent intent) throws Exception
    {
        // Entries keep the order in which the engine calls the listener, and the tests compare
        // them as an ordered list.
        List<String> reported = new ArrayList<>();
        TGVAppEventListener listener = new TGVAppEventAdapter()
        {
            @Override public void onDocumentLoaded(TGVAppDocumentLoadedEvent event) { reported.add(event.numPages + " page"); }
            @Override public void onTitleInfo(String title) { reported.add(title); }
            @Override public void onDocumentOnScreen(String name) { reported.add("on screen"); }
        };
        // setup runs create, start and resume before the listener is added, so only events raised
        // after it are collected.
        ActivityController<Viewer> controller = Robolectric.buildActivity(Viewer.class, intent).setup();
        TGVApp.getInstance().addAppEventListener(listener);
        View root = controller.get().getWindow().getDecorView();
        // The surface comes from Robolectric's fake holder, whose callbacks are called by hand
        // with an 800 by 600 RGBA_8888 size.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(WebViewerTest.find(root, SurfaceView.class)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 600);
        }
        // The viewer counts as loaded once no ProgressBar is left in its window.
        waitFor(() -> WebViewerTest.find(root, ProgressBar.class) == null);
        // A FatalErrorDialog here would fail every test, including the unreadable-file one, where
        // the viewer must stay open.
        assertFalse(ShadowDialog.getLatestDialog() instanceof FatalErrorDialog);
        // The activity is torn down before the listener is removed, so events raised while it
        // stops are still collected.
        controller.pause().stop().destroy();
        TGVApp.getInstance().removeAppEventListener(listener);
        return reported;
    }

    /** The viewer intent that My files' opener starts for the file. */
    private static Intent opened(File file) throws Exception
    {
        // A plain Activity acts as the caller, so the intent the opener starts can be read from
        // its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FileOpener.forMyFile(new MyFile(file)).openMyFile(host, false);
        // peek leaves the intent in place, and getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void aDocxAndANewSpreadsheetOpenPastTheLoadingScreen() throws Exception
    {
        Intent next = signIn("alice@example.com", "alice2026");
        File plan = new File(FileUtils.getMyFilesDir(), "plan.docx");
        plan.getParentFile().mkdirs();
        Files.write(plan.toPath(), "PK docx".getBytes());
        assertEquals(Arrays.asList("1 page", "plan.docx", "on screen"), view(opened(plan)));

        // The same sign-in intent builds the main screen, whose create menu offers a new
        // spreadsheet.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(main).clickMenuItem(com.quanovo.android.btchub.R.id.menuItem_create);
        // The create menu is a dialog fragment tagged createmenu_dialog, and it is waited for
        // before its dialog is used.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("createmenu_dialog") != null);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("createmenu_dialog")).getDialog()
            .findViewById(com.quanovo.android.btchub.R.id.textView_create_spreadsheet).performClick();
        assertEquals(Arrays.asList("1 page", "spreadsheet-blank.xlsx", "on screen"), view(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void aFileThatCannotBeReadIsReportedAsAnErrorAndTheViewerStays() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        File gone = new File(FileUtils.getMyFilesDir(), "gone.docx");
        gone.getParentFile().mkdirs();
        Files.write(gone.toPath(), "PK docx".getBytes());
        // The intent is built while the file still exists, and the file is deleted afterwards, so
        // only the viewer meets the missing file.
        Intent intent = opened(gone);
        gone.delete();
        // Not a single event is reported, yet view's own check still finds no FatalErrorDialog.
        assertEquals(Collections.emptyList(), view(intent));
        // The failure shows only as a log line under the Viewer tag with exactly this message.
        assertTrue(ShadowLog.getLogsForTag("Viewer").stream().anyMatch(log -> log.msg.equals("Error: DOCUMENT_AGENT_MATCH_FAILED_NO_DATA")));
    }
}
