package com.quanovo.btchub.common.files;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.utils.FileUtils2;
import com.quanovo.btchub.fileviewer.ImageZoomActivity;
import com.quanovo.btchub.fileviewer.PdfReaderActivity;
import com.quanovo.btchub.fileviewer.VideoActivity;
import com.quanovo.btchub.fileviewer.WebActivity;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.story.ContentTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileOpenersTest extends ContentTestCase
{
    /** Stores a row as the sync does: the app's JSON parser, the model's toContentValues, then an update (an upsert). */
    private static void put(Uri uri, Class<?> model, String json) throws Exception
    {
        ContentValues values = new ContentValues();
        model.getMethod("toContentValues", ContentValues.class).invoke(JsonParser2.fromJson(json, model), values);
        App.getContext().getContentResolver().update(uri, values, null, null);
    }

    /** Opens the story file once it is stored, as a story's file list does; returns the started intent. */
    private static Intent open(MainActivity host, int id, String name) throws Exception
    {
        File stored = FileUtils2.getStoryFile(name);
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), "data".getBytes());
        HubDataAccess.getInstance().setFileDownloaded(HubDataAccess.getInstance().getHubFile(id), 1);
        FileOpener.forHubFile(HubDataAccess.getInstance().getHubFile(id)).openFile(host, false, false);
        waitFor(() -> true);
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
        assertEquals(host.getString(R.string.the_selected_file_is_s_do_you_want_to_download_and_cache_the_file, "554 B"), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> HubDataAccess.getInstance().getHubFile(500).getDownloaded() == 3);
        FileOpener.forHubFile(HubDataAccess.getInstance().getHubFile(500)).openFile(host, false, false);
        assertEquals(host.getString(R.string.file_is_still_downloading), ShadowToast.getTextOfLatestToast());

        String[] names = {"", "chart.png", "deck.btc", "plan.docx", "clip.mp4", "page.html", "odd.xyz"};
        for (int i = 1; i < names.length; i++)
        {
            put(HubFile.D.URI, HubFile.class, "{\"id\":" + (510 + i) + ",\"story_id\":101,\"filename\":\"" + names[i] + "\",\"description\":\"" + names[i] + "\",\"size\":10}");
        }
        Intent pdf = open(host, 500, "report.pdf");
        assertEquals(PdfReaderActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("content://com.quanovo.thehub.filesprovider/files/report.pdf/Quarterly report.pdf", pdf.getDataString());
        assertEquals(ImageZoomActivity.class.getName(), open(host, 511, "chart.png").getComponent().getClassName());
        assertNull(open(host, 512, "deck.btc"));
        assertEquals(host.getString(R.string.btc_file_not_extracted), ShadowToast.getTextOfLatestToast());
        File index = new File(FileUtils2.getHtmlDir(), "deck/index.html");
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), "<html/>".getBytes());
        Intent btc = open(host, 512, "deck.btc");
        assertEquals(WebActivity.class.getName(), btc.getComponent().getClassName());
        assertTrue(btc.getBooleanExtra("extra_is_btc_file", false));
        assertEquals(com.quanovo.btcoffice.Viewer.class.getName(), open(host, 513, "plan.docx").getComponent().getClassName());
        assertEquals(VideoActivity.class.getName(), open(host, 514, "clip.mp4").getComponent().getClassName());
        assertEquals(WebActivity.class.getName(), open(host, 515, "page.html").getComponent().getClassName());
        assertNull(open(host, 516, "odd.xyz"));
    }

    @Test
    public void webDownloadLandsInMyContent() throws Exception
    {
        signInAndSync();
        MainActivity main = main(1);
        new DownloadStartListener(main).onDownloadStart(server.getBaseUrl() + "/files/brochure.pdf", "agent", "attachment; filename=\"brochure.pdf\"", "application/pdf", 546);
        assertEquals(main.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
        waitFor(() -> main.getString(R.string.download_completed).equals(ShadowToast.getTextOfLatestToast()));
        // The file is moved into My content after the toast.
        host.run();
        assertEquals(546, new File(FileUtils2.getMyFilesDir(), "brochure.pdf").length());
    }
}
