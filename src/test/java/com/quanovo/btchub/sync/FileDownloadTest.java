/*
 * Checks, through the app's own download paths, that the files named by the first sync end up on
 * disk. The first test expects every file, featured image, user photo and one thumbnail to be
 * fetched with no download notification left. It then pauses the downloader service with its pause
 * action, adds a file on the server and stops the host, and expects that file to wait under a
 * paused notification until the notification's first action resumes it. The second test turns
 * background file sync off and expects two files queued by hand to both arrive. server gives the
 * expected bytes, and tray gives a posted notification by id.
 */
package com.quanovo.btchub.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.quanovo.android.btchub.R;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.models.FeaturedImage;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.sync.files.FileDownloaderService;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

import hubserver.Content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Files the first sync names, fetched from the stand-in by the app's downloaders. */
public class FileDownloadTest extends HubTestCase
{
    @Test
    public void filesImagesPhotosAndThumbnailsDownloadInTheBackgroundAndPauseUntilResumed() throws Exception
    {
        signInAndSync();
        HubDataAccess db = HubDataAccess.getInstance();
        // The query counts files whose is_downloaded is anything but 1, so zero means every synced
        // file finished, not only that none is marked 0.
        assertEquals(0, db.countWhere(HubFile.D.URI, "is_downloaded<>1"));
        // A byte-for-byte comparison of the stored copy against the file of the same name that
        // server reads.
        assertArrayEquals(server("report.pdf"), Files.readAllBytes(FileUtils.getStoryFile("report.pdf").toPath()));
        assertEquals(0, db.countWhere(FeaturedImage.D.URI, "is_downloaded=0"));
        // Alice's and Carol's photos; Bob has none.
        assertEquals(2, db.countWhere(User.D.URI, "is_downloaded=1"));
        // Exactly one file has a local thumbnail at version 1.
        assertEquals(1, db.countWhere(HubFile.D.URI, "thumbnail_version_local=1"));
        assertNull(tray(R.id.notif_downloading_id));

        // Paused, as the notification's Pause button does, a new file waits, also through the app's next start.
        app().startService(new Intent(app(), FileDownloaderService.class).setAction("action_pause"));
        // The pause is handled before the new file exists, so the later sync meets a downloader
        // that is already paused.
        host.run();
        JsonObject page = new JsonObject();
        page.addProperty("story_id", 100);
        page.addProperty("filename", "page.html");
        // The id in the record that put returns is the one the local database stores the file
        // under, and it is used to look the file up.
        int id = server.content().put(Content.FILE, page).get("id").getAsInt();
        // The pause has to outlast this stop for the checks below to hold.
        host.stop();
        sync();
        // A getDownloaded of 0 shows the file was synced into the database but not fetched.
        assertEquals(0, db.getHubFile(id).getDownloaded());
        Notification paused = tray(R.id.notif_downloading_id);
        // EXTRA_TITLE holds a CharSequence, so it is turned into a String before comparing.
        assertEquals(app().getString(R.string.file_download_paused), paused.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The first action is taken as resume, and sending its PendingIntent does what a tap on
        // that button does.
        paused.actions[0].actionIntent.send();
        host.run();
        assertArrayEquals(server("page.html"), Files.readAllBytes(FileUtils.getStoryFile("page.html").toPath()));
        assertNull(tray(R.id.notif_downloading_id));
    }

    @Test
    public void requestedFilesAreDownloadedOneAfterAnother() throws Exception
    {
        // With background sync off, the first sync leaves files unfetched, which the 0 for file
        // 500 confirms.
        GeneralPreferences.setFileBackgroundSync(false);
        signInAndSync();
        HubDataAccess db = HubDataAccess.getInstance();
        assertEquals(0, db.getHubFile(500).getDownloaded());

        // As the file opener does when the user asks for them.
        HubFileOpener.enqueueDownload(db.getHubFile(500));
        // Two files are queued before the host runs, and both must complete, so the second is not
        // dropped while the first is in flight. The report.pdf check below is how file 500's
        // download is verified.
        HubFileOpener.enqueueDownload(db.getHubFile(503));
        host.run();
        assertArrayEquals(server("report.pdf"), Files.readAllBytes(FileUtils.getStoryFile("report.pdf").toPath()));
        assertEquals(1, db.getHubFile(503).getDownloaded());
        // The service stopped itself, and its notification went with it.
        assertNull(tray(R.id.notif_onrequest_downloading));
    }


    private static byte[] server(String name) throws Exception
    {
        // The path is relative to the working directory the tests run in.
        return Files.readAllBytes(Paths.get("stubs/hubserver/files", name));
    }

    private static Notification tray(int id)
    {
        // Robolectric's shadow keeps the posted notifications, and getNotification gives null when
        // none with that id is showing.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }
}
