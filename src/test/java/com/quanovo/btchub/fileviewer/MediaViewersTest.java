/*
 * Builds a story on the test server whose files all hold a small PNG, syncs it into the app, and
 * then opens files through PdfReaderTest.open to see which viewer starts and what state it is in.
 * The picture test checks that the viewer's pager holds every picture of the story, that it starts
 * on the opened one, and that its gallery strip moves the pager. The media test checks that a
 * video plays with the music view hidden and that an audio file plays with it shown. Each test
 * signs in and syncs first; syncStory then runs a further sync that brings the new story.
 */
package com.quanovo.btchub.fileviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;
import com.google.gson.JsonParser;
import com.quanovo.android.btchub.R;
import com.quanovo.btchub.story.ContentTestCase;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import java.io.ByteArrayOutputStream;
import hubserver.Content;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pictures, a video and a song of one story on the server, synced and downloaded, opened from its file list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaViewersTest extends ContentTestCase
{
    /** Puts story 107 with these files (ids 600 on) on the server, in General; the app's next sync brings and downloads them. */
    private void syncStory(String... names) throws Exception
    {
        Content content = server.content();
        for (int i = 0; i < names.length; i++)
        {
            // Every file holds the bytes of the same blank 30 by 20 PNG, whatever its extension;
            // the tests check the viewer chosen and its state, not the decoded content.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, data);
            // File ids follow the order of the names, so syncStory("one.png", "two.png") makes
            // one.png 600 and two.png 601; the description is "File " plus the index, which the
            // video test sees in the played path, and the url is what keepFile returns for the
            // stored bytes.
            content.put(Content.FILE, JsonParser.parseString("{'id':" + (600 + i) + ",'story_id':107,'filename':'" + names[i] + "','description':'File " + i
                + "','share_type':'optional','url':'" + content.keepFile(names[i], data.toByteArray()) + "'}").getAsJsonObject());
        }
        // Perm id 107 matches the story_id given to each file above, which is what ties the files
        // to this story.
        content.put(Content.STORY, JsonParser.parseString("{'perm_id':107,'revision_id':1007,'channel_id':10,'author':{'id':1},'type':'regular',"
            + "'title':'Media','message':'','sharing_mask':31}").getAsJsonObject());
        sync();
    }

    @Test
    public void theImageViewerOpensOnTheTappedPictureAndPagesThroughTheStorysPictures() throws Exception
    {
        signInAndSync();
        syncStory("one.png", "two.png");
        // 601 is the second of the two pictures, so the pager should start on index 1 rather than
        // 0.
        Activity viewer = PdfReaderTest.open(601);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        Gallery gallery = (Gallery) viewer.findViewById(R.id.gallery);
        assertEquals(1, gallery.getSelectedItemPosition());
        // Tapping gallery position 0 must move the pager to the first picture, keeping gallery and
        // pager in step.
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
        // File 600 is clip.mp4 with description File 0, so the played URI ends in the file name
        // followed by the description and the extension.
        assertTrue(shadowOf(player).getVideoURIString().endsWith("/clip.mp4/File 0.mp4"));
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, video.findViewById(R.id.musicview).getVisibility());

        // File 601 is song.mp3; it plays through the same VideoView, but here the music view is
        // shown.
        Activity audio = PdfReaderTest.open(601);
        assertTrue(((VideoView) audio.findViewById(R.id.videoview)).isPlaying());
        assertTrue(audio.findViewById(R.id.musicview).isShown());
    }
}
