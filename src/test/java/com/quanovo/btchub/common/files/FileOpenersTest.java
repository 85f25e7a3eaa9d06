/*
 * Exercises `FileOpener` for story files and `DownloadStartListener` for web downloads. The first
 * test turns background file sync off so it can check the download prompt. It then adds one file
 * per type to a story on the server, turns sync back on, and opens each file to see which viewer
 * activity is started. The `open` helper opens a file the way a story's file list does and returns
 * the next started intent. That intent is null when nothing was started.
 */
package com.quanovo.btchub.common.files;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonParser;
import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.fileviewer.ImageZoomActivity;
import com.quanovo.btchub.fileviewer.PdfReaderActivity;
import com.quanovo.btchub.fileviewer.VideoActivity;
import com.quanovo.btchub.fileviewer.WebActivity;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.story.ContentTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import hubserver.Content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileOpenersTest extends ContentTestCase
{
    /** Opens a downloaded story file, as a story's file list does; returns the started intent. */
    private static Intent open(MainActivity host, int id) throws Exception
    {
        // Opens the local record for the given id with both flags false.
        FileOpener.forHubFile(HubDataAccess.getInstance().getHubFile(id)).openFile(host, false, false);
        // The condition is already true. The started intent is read only after this call.
        waitFor(() -> true);
        // Robolectric gives null here when the opener started no activity.
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void storyFileAsksBeforeDownloadingThenEachTypeOpensInItsViewer() throws Exception
    {
        // Story files wait until they are asked for.
        GeneralPreferences.setFileBackgroundSync(false);
        signInAndSync();
        MainActivity host = main(1);
        FileOpener.forHubFile(HubDataAccess.getInstance().getHubFile(500)).openFile(host, false, false);
        // Opening a file that is not yet stored shows its size in a confirmation dialog instead of
        // starting a viewer.
        assertEquals(host.getString(R.string.the_selected_file_is_s_do_you_want_to_download_and_cache_the_file, "554 B"), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test waits for the downloaded state to read 3. An open at that point is expected to
        // toast that the file is still downloading.
        waitFor(() -> HubDataAccess.getInstance().getHubFile(500).getDownloaded() == 3);
        FileOpener.forHubFile(HubDataAccess.getInstance().getHubFile(500)).openFile(host, false, false);
        assertEquals(host.getString(R.string.file_is_still_downloading), ShadowToast.getTextOfLatestToast());

        // Files of each type reach story 101 on the server; the next sync brings them and downloads them all.
        Content content = server.content();
        // Index 0 is a blank placeholder and the loop starts at 1, so file ids run 511 to 516. For
        // example, i = 1 gives id 511 for chart.png.
        String[] names = {"", "chart.png", "deck.btc", "plan.docx", "clip.mp4", "page.html", "odd.xyz"};
        for (int i = 1; i < names.length; i++)
        {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Every file gets the same zip holding one index.html. That lets the .btc deck be
            // extracted into the html directory.
            try (ZipOutputStream zip = new ZipOutputStream(data))
            {
                zip.putNextEntry(new ZipEntry("index.html"));
                zip.write("<html/>".getBytes());
            }
            // Single-quoted JSON is accepted because Gson's `parseString` reads leniently.
            // `keepFile` stores the bytes on the server and returns the url the record points to.
            content.put(Content.FILE, JsonParser.parseString("{'id':" + (510 + i) + ",'story_id':101,'filename':'" + names[i] + "','description':'" + names[i]
                + "','url':'" + content.keepFile(names[i], data.toByteArray()) + "'}").getAsJsonObject());
        }
        // Touching story 101 makes the next sync fetch it again along with its new files.
        content.touch(Content.STORY, 101);
        GeneralPreferences.setFileBackgroundSync(true);
        sync();
        Intent pdf = open(host, 500);
        assertEquals(PdfReaderActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("content://com.quanovo.thehub.filesprovider/files/report.pdf/Quarterly report.pdf", pdf.getDataString());
        assertEquals(ImageZoomActivity.class.getName(), open(host, 511).getComponent().getClassName());
        Intent btc = open(host, 512);
        assertEquals(WebActivity.class.getName(), btc.getComponent().getClassName());
        assertTrue(btc.getBooleanExtra("extra_is_btc_file", false));
        // The deck is extracted to a folder named after the file without its extension. Deleting
        // its index.html and then the folder makes the next open fail with a toast.
        File deck = new File(FileUtils.getHtmlDir(), "deck");
        assertTrue(new File(deck, "index.html").delete() && deck.delete());
        assertNull(open(host, 512));
        assertEquals(host.getString(R.string.btc_file_not_extracted), ShadowToast.getTextOfLatestToast());
        assertEquals(com.quanovo.btcoffice.Viewer.class.getName(), open(host, 513).getComponent().getClassName());
        assertEquals(VideoActivity.class.getName(), open(host, 514).getComponent().getClassName());
        assertEquals(WebActivity.class.getName(), open(host, 515).getComponent().getClassName());
        // The unknown extension starts no activity.
        assertNull(open(host, 516));
    }

    @Test
    public void webDownloadLandsInMyContent() throws Exception
    {
        signInAndSync();
        MainActivity main = main(1);
        // The listener is called the way a WebView would call it. 546 is passed as the content
        // length, and the stored file's size is checked against it.
        new DownloadStartListener(main).onDownloadStart(server.getBaseUrl() + "/files/brochure.pdf", "agent", "attachment; filename=\"brochure.pdf\"", "application/pdf", 546);
        assertEquals(main.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
        waitFor(() -> main.getString(R.string.download_completed).equals(ShadowToast.getTextOfLatestToast()));
        // The file is moved into My content after the toast.
        host.run();
        assertEquals(546, new File(FileUtils.getMyFilesDir(), "brochure.pdf").length());
    }
}
