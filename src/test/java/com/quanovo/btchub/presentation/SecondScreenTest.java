/*
 * Checks that opening a hub web page while a presentation display is attached also shows the page
 * on that display, with "secondscreen=true" added to its query. It also checks that a bridge URL
 * loaded by the main page runs a JavaScript function on the second page, and that stopping the
 * activity hides the presentation. The test adds a Robolectric display and marks it as an external
 * presentation display before it starts WebActivity. It then waits for the dialog to appear.
 */
package com.quanovo.btchub.presentation;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.webkit.WebView;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.fileviewer.*;
import com.quanovo.btchub.fileviewer.views.HubWebView;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import java.util.function.Consumer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A web page shown while a presentation display is attached. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecondScreenTest extends HubTestCase
{
    @Test
    public void thePageAlsoShowsOnThePresentationDisplayAndTheBridgeDrivesIt() throws Exception
    {
        signInAndSync();
        int id = ShadowDisplayManager.addDisplay("w960dp-h540dp-land-mdpi");
        // changeDisplay is reached through reflection and setAccessible. It takes the display id
        // and a Consumer that edits the display's DisplayConfig, so the flags are in place before
        // the activity looks for a presentation display.
        java.lang.reflect.Method change = ShadowDisplayManager.class.getDeclaredMethod("changeDisplay", int.class, Consumer.class);
        change.setAccessible(true);
        change.invoke(null, id, (Consumer<DisplayConfig>) c -> {
            // The flag is OR-ed in so that any flags the display already has are kept.
            c.flags |= Display.FLAG_PRESENTATION;
            c.type = Display.TYPE_EXTERNAL;
        });
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/deck/index.html"), RuntimeEnvironment.getApplication(), WebActivity.class);
        intent.putExtra("extra_is_btc_file", true);
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        // The presentation appears asynchronously, so the test polls until the latest dialog is a
        // SecondScreenPresentation instead of asserting straight after setup.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SecondScreenPresentation);
        Dialog presentation = ShadowDialog.getLatestDialog();
        // This ties the dialog's window to the display added above, not to the default display.
        assertEquals(id, presentation.getWindow().getContext().getDisplay().getDisplayId());
        HubWebView tv = WebViewerTest.find(presentation.getWindow().getDecorView(), HubWebView.class);
        assertEquals("http://example.com/deck/index.html?secondscreen=true", tv.getUrl());

        HubWebView page = WebViewerTest.webView(controller.get());
        // The bridge URL is passed straight to the main page's WebViewClient, as if the page had
        // navigated to it. The expected evaluation show('2') shows that functionName and paraValue
        // become a call whose argument is quoted.
        shadowOf((WebView) page).getWebViewClient().shouldOverrideUrlLoading(page, "btcjsapi://externalScreenShare/invokeFunction?jsListener=cb&functionName=show&paraValue=2");
        waitFor(() -> "show('2')".equals(shadowOf((WebView) tv).getLastEvaluatedJavascript()));
        // Pausing and stopping the main activity must also dismiss the presentation.
        controller.pause().stop();
        assertFalse(presentation.isShowing());
    }
}
