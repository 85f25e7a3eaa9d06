/*
 * Checks WebActivity reached two ways: a .btc file opened through FileOpener, which is a zip
 * unpacked under the zip directory and shown from its index.html with JavaScript on, and
 * WebActivity.open with a URL, which refuses a PDF URL with a toast and otherwise shows the page
 * and keeps its links in the same view. find and webView are also used by JSBridgeTest to reach
 * the HubWebView inside an activity's window.
 */
package com.quanovo.btchub.fileviewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.*;
import android.webkit.WebView;
import com.quanovo.android.btchub.R;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.common.files.FileOpener;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.fileviewer.views.HubWebView;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import java.io.*;
import java.util.zip.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Web pages and .btc bundles shown in WebActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewerTest extends HubTestCase
{
    /**
     * Depth-first search of the view tree in child order, returning the first view of the given
     * type or null; when the view itself matches, the loop does not run and the last line returns
     * it.
     */
    public static <T> T find(View view, Class<T> type)
    {
        for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
            {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    /**
     * Polls until the window holds a HubWebView, then finds it again to return it.
     */
    public static HubWebView webView(Activity activity) throws Exception
    {
        waitFor(() -> find(activity.getWindow().getDecorView(), HubWebView.class) != null);
        return find(activity.getWindow().getDecorView(), HubWebView.class);
    }

    /**
     * Takes the intent the host recorded, requires it to target WebActivity, and builds that
     * activity to reach its web view.
     */
    private static HubWebView show(Activity host) throws Exception
    {
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return webView(Robolectric.buildActivity(WebActivity.class, intent).setup().get());
    }

    @Test
    public void aBtcBundleIsUnpackedAndItsIndexPageShown() throws Exception
    {
        File bundle = new File(RuntimeEnvironment.getApplication().getFilesDir(), "deck.btc");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle)))
        {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<h1>Deck</h1>".getBytes());
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FileOpener.forFile(bundle).open(host);
        HubWebView page = show(host);
        // The unpacked copy sits in a folder named after the bundle without its extension, deck,
        // under the zip directory.
        File index = new File(FileUtils.getZipDir(), "deck/index.html");
        assertTrue(index.exists());
        assertEquals(Uri.fromFile(index).toString(), page.getUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void webPagesOpenInTheAppButPdfLinksAreRefused() throws Exception
    {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A .pdf URL is refused before any activity starts, so the test waits for the toast and
        // then finds no recorded intent.
        WebActivity.open(host, "http://example.com/doc.pdf", 5, null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.getString(R.string.external_pdfs_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());

        WebActivity.open(host, "http://example.com/page", 5, "Page");
        HubWebView page = show(host);
        assertEquals("http://example.com/page", page.getUrl());
        // shouldOverrideUrlLoading returning false lets the web view load the next page itself
        // rather than handing it elsewhere.
        assertFalse(shadowOf((WebView) page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.com/next"));
    }
}
