package com.quanovo.btchub.fileviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;
import com.quanovo.android.btchub.R;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.HubAPI;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.utils.FileUtils2;
import com.quanovo.btchub.story.ContentTestCase;
import com.quanovo.btchub.sync.GetStructureSync;
import org.apache.http.HttpResponse;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import java.io.*;
import java.lang.reflect.Method;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pictures, a video and a song of one story, synced and downloaded, opened from its file list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaViewersTest extends ContentTestCase
{
    /** Stores story 105 with these files (ids 600 on) through the structure sync, and downloads them. */
    public static void syncStory(String... names) throws Exception
    {
        String files = "";
        for (int i = 0; i < names.length; i++)
        {
            files += (i == 0 ? "" : ",") + "{'id':" + (600 + i) + ",'filename':'" + names[i] + "','description':'File " + i + "','share_type':'optional','size':10}";
            try (OutputStream out = new FileOutputStream(new File(FileUtils2.getStoryFilesDir(), names[i])))
            {
                Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        String structure = ("{'users':[],'tabs':[],'links':[],'groups':[],'collections':[],'aliases':[],'deletions':[],'tags':[],'channels':[],"
            + "'stories':[{'perm_id':105,'revision_id':1005,'channel_id':10,'type':'regular','title':'Media','message':'','sharing_mask':31,'files':[" + files + "]}]}").replace('\'', '"');
        Method sync = GetStructureSync.class.getDeclaredMethod("syncStructure", ApiResponse2.class);
        sync.setAccessible(true);
        sync.invoke(new GetStructureSync(), ApiResponse2.class.getConstructor(HubAPI.class, HttpResponse.class, String.class, int.class)
            .newInstance(null, null, structure, 0));
        for (int i = 0; i < names.length; i++)
        {
            HubDataAccess.getInstance().setFileDownloaded(HubDataAccess.getInstance().getHubFile(600 + i), 1);
        }
    }

    @Test
    public void theImageViewerOpensOnTheTappedPictureAndPagesThroughTheStorysPictures() throws Exception
    {
        signInAndSync();
        syncStory("one.png", "two.png");
        Activity viewer = PdfReaderTest.open(601);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        Gallery gallery = (Gallery) viewer.findViewById(R.id.gallery);
        assertEquals(1, gallery.getSelectedItemPosition());
        gallery.performItemClick(gallery.getChildAt(0), 0, 0);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void videoAndAudioStartPlaying() throws Exception
    {
        signInAndSync();
        syncStory("clip.mp4", "song.mp3");
        Activity video = PdfReaderTest.open(600);
        VideoView player = (VideoView) video.findViewById(R.id.videoview);
        assertTrue(shadowOf(player).getVideoURIString().endsWith("/clip.mp4/File 0.mp4"));
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, video.findViewById(R.id.musicview).getVisibility());

        Activity audio = PdfReaderTest.open(601);
        assertTrue(((VideoView) audio.findViewById(R.id.videoview)).isPlaying());
        assertTrue(audio.findViewById(R.id.musicview).isShown());
    }
}
