package com.quanovo.btchub.sync;

import android.os.Environment;

import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.utils.FileUtils2;
import com.quanovo.btchub.sync.files.FileDownloaderService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.quanovo.btchub.sync.SyncJobsTest.lastStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Story files fetched from a file server on 127.0.0.1, after a structure sync that names them. */
public class FileDownloadTest extends HubTestCase
{
    private HttpServer files;

    @Before
    public void syncFiles() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        files = SyncJobsTest.front(server.getBaseUrl(), SyncJobsTest.STRUCTURE.replace("\"files\":[]", "\"files\":[" + file(700, "report.pdf") + "," + file(701, "plan.txt") + "]"));
        new GetStructureSync().sync(0);
    }

    @After
    public void stopFiles()
    {
        files.stop(0);
    }

    @Test
    public void syncedFilesAreDownloadedInTheBackground() throws Exception
    {
        Robolectric.buildService(FileDownloaderService.class, lastStarted(FileDownloaderService.class)).create().startCommand(0, 1);

        waitFor(() -> HubDataAccess.getInstance().getHubFile(700).getDownloaded() == 1
                && HubDataAccess.getInstance().getHubFile(701).getDownloaded() == 1);
        assertEquals("content of /f/report.pdf", read("report.pdf"));
        assertEquals("content of /f/plan.txt", read("plan.txt"));
    }

    @Test
    public void requestedFilesAreDownloadedOneAfterAnother() throws Exception
    {
        HubFileOpener.enqueueDownload(HubDataAccess.getInstance().getHubFile(700));
        ServiceController<OnRequestFileDownloaderService> service = Robolectric.buildService(OnRequestFileDownloaderService.class,
                lastStarted(OnRequestFileDownloaderService.class)).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("content of /f/report.pdf", read("report.pdf"));

        // A request that reaches the same service after its queue ran empty.
        HubFileOpener.enqueueDownload(HubDataAccess.getInstance().getHubFile(701));
        service.withIntent(lastStarted(OnRequestFileDownloaderService.class)).startCommand(0, 2);
        waitFor(() -> HubDataAccess.getInstance().getHubFile(701).getDownloaded() == 1);
        assertEquals("content of /f/plan.txt", read("plan.txt"));
    }

    private static String file(int id, String name)
    {
        return "{\"id\":" + id + ",\"filename\":\"" + name + "\",\"size\":30,\"url\":\"BASE/f/" + name + "\",\"created_at\":1765000000}";
    }

    private static String read(String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(FileUtils2.getStoryFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }
}
