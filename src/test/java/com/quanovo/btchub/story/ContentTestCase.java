package com.quanovo.btchub.story;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.HubAPI;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.sync.FeedSyncTask;
import com.quanovo.btchub.sync.GetStructureSync;
import com.quanovo.btchub.sync.TimezoneSyncTask;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

/** A phone screen, laid out as drawn (a Gallery places no children otherwise). Signs in and stores tabs, channels, stories, feeds and timezones through the app's own sync writers. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public abstract class ContentTestCase extends HubTestCase
{
    // Gson and org.json read names without quotes and strings in single quotes.
    private static final String STRUCTURE = "{users:[{id:1,first_name:'Alice',last_name:'Archer',groups:[],following:[]},{id:3,first_name:'Carol',last_name:'Cole',groups:[],following:[]}],"
        + "tabs:[{id:1,name:'News',default_layout:'CHANNELS_STORIES_STREAMS'},{id:2,name:'Sales',default_layout:'CHANNELS_STORIES_LIST'},"
        + "{id:3,name:'Tiles',default_layout:'CHANNELS_TILES'}],links:[],groups:[],collections:[],aliases:[],deletions:[],"
        + "channels:[{id:10,name:'General',channel_type:'public',is_readable:true,is_writable:true,user_is_subscribed:true,tabs:[1,2,3]},"
        + "{id:11,name:'Products',channel_type:'public',is_readable:true,is_writable:true,tabs:[1,2,3]}],"
        + "stories:[{perm_id:100,revision_id:1000,channel_id:10,author:{id:1},type:'regular',title:'Welcome',message:'<p>Welcome to the <b>hub</b>.</p>',"
        + "files:[{id:500,filename:'report.pdf',description:'Quarterly report',url:'http://127.0.0.1:1/report.pdf',share_type:'optional'}],"
        + "comments:[{id:700,story_id:100,comment:'Nice one',author_id:3},{id:701,story_id:100,comment:'Thanks!',author_id:1,parent_id:700}],"
        + "events:[{id:800,story_id:100,start:1765100000,end:1765103600,timezone:'Europe/London',title:'Kick-off'}]},"
        + "{perm_id:101,revision_id:1001,channel_id:10,author:{id:3},type:'regular',title:'Product launch',message:'Soon.',is_favourite:true},"
        + "{perm_id:102,revision_id:1002,channel_id:11,type:'regular',title:'Price list',message:''},"
        + "{perm_id:103,revision_id:1003,channel_id:11,type:'quick_link',title:'Web site',message:'',quicklink:'http://www.example.org/page',sharing_mask:31},"
        + "{perm_id:104,revision_id:1004,channel_id:11,type:'quick_file',title:'Brochure',message:'',quick_file:501,"
        + "files:[{id:501,filename:'brochure.pdf',description:'Brochure',url:'http://127.0.0.1:1/brochure.pdf'}]}],"
        + "tags:[{id:900,name:'welcome',relationships:{stories:[100]}},{id:901,name:'news',relationships:{stories:[100,101]}}]}";

    private static final String FEEDS = "[{id:40,title:'Tech news',articles:[{id:4001,title:'First post',description:'<p>Hello feeds</p>',date_published:1765000000,status:'unread'},"
        + "{id:4002,title:'Second post',description:'<p>More</p>',date_published:1765100000,status:'read'}]}]";

    protected Intent mainIntent;

    /** Signs in; the server's configuration switches every feature on; then a sync's answers are stored. */
    protected void signInAndSync() throws Exception
    {
        mainIntent = signIn("alice@example.com", "alice2026");
        ConfigurationBundlePreferenceContainer.getInstance().loadFromJson(new JSONObject("{story_bitmask:65535,story_option_bitmask:65535,"
            + "story_sharing_bitmask:65535,layout_bitmask:56,tab_bitmask:65535,channel_bitmask:65535,feed_bitmask:65535,has_layouts:true}"));
        store(GetStructureSync.class, "syncStructure", STRUCTURE);
        store(FeedSyncTask.class, "storeFeeds", FEEDS);
        store(TimezoneSyncTask.class, "storeTimezones", "{\"Europe/London\":\"(GMT) London\"}");
    }

    private static void store(Class<?> task, String method, String body) throws Exception
    {
        Method m = task.getDeclaredMethod(method, ApiResponse2.class);
        m.setAccessible(true);
        m.invoke(task.newInstance(), ApiResponse2.class.getConstructor(HubAPI.class, HttpResponse.class, String.class, int.class).newInstance(null, null, body, 0));
    }

    /** The main screen opened on a tab, as the drawer and MainActivityLauncher.openTab do. */
    protected MainActivity main(int tabId) throws Exception
    {
        Intent intent = new Intent(mainIntent);
        intent.putExtra("tab_id", tabId);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static <T> T fragment(FragmentManager manager, Class<T> type)
    {
        for (Fragment f : manager.getFragments())
        {
            T found = type.isInstance(f) ? type.cast(f) : f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    public static void click(AdapterView<?> list, int position)
    {
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    /** The number of children of a view group, -1 while it is not there. */
    public static int children(View group)
    {
        return group == null ? -1 : ((ViewGroup) group).getChildCount();
    }

    public static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }

    /** The first visible view of the type under the root. */
    public static <T extends View> T view(View root, Class<T> type)
    {
        if (type.isInstance(root) && root.isShown())
        {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            T found = view(((ViewGroup) root).getChildAt(i), type);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
