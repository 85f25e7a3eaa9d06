package com.quanovo.btchub.jsbridge;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.fileviewer.*;
import com.quanovo.btchub.fileviewer.views.HubWebView;
import com.quanovo.btchub.people.UserActivity;
import com.quanovo.btchub.story.ContentTestCase;
import com.quanovo.btchub.storyedit.EditStoryActivity;
import com.quanovo.btchub.storyedit.EditStoryTest;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import hubserver.Content;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A story's .btc page calling the app through btcjsapi:// links. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JSBridgeTest extends ContentTestCase
{
    private WebActivity activity;
    private HubWebView page;

    private void openPage() throws Exception
    {
        signInAndSync();
        // The page is opened straight from an intent with extra_is_btc_file set, rather than
        // through FileOpener.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///data/zip/deck/index.html"), RuntimeEnvironment.getApplication(), WebActivity.class);
        intent.putExtra("extra_is_btc_file", true);
        activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        page = WebViewerTest.webView(activity);
    }

    /** Follows the link as the page would; returns the JSON the app answers with to the given function. */
    private JSONObject call(String url, String function) throws Exception
    {
        // The last evaluated script is kept so the wait below can tell when a new answer arrives.
        String before = shadowOf((WebView) page).getLastEvaluatedJavascript();
        // The client must return true, taking over the btcjsapi link instead of loading it.
        assertTrue(shadowOf((WebView) page).getWebViewClient().shouldOverrideUrlLoading(page, url));
        // != compares references, so a fresh answer counts even if its text equals the previous
        // one.
        waitFor(() -> shadowOf((WebView) page).getLastEvaluatedJavascript() != before);
        String script = shadowOf((WebView) page).getLastEvaluatedJavascript();
        // The answer is a call to the given function with one single-quoted string argument.
        assertTrue(script, script.startsWith(function + "('"));
        // Strips the function name and the opening (' and closing '), then unescapes quotes and
        // backslashes; cb('{\"a\":1}') leaves {"a":1}.
        return new JSONObject(script.substring(function.length() + 2, script.length() - 2).replace("\\\"", "\"").replace("\\\\", "\\"));
    }

    @Test
    public void dataRequestsAnswerWithTheAppsData() throws Exception
    {
        openPage();
        JSONObject files = call("btcjsapi://getList?jsListener=cb&entityName=file&peid=100&parentEntityName=Story", "cb");
        // Story 100 has a single file, described as Quarterly report.
        assertEquals(1, files.getJSONArray("result").length());
        assertEquals("Quarterly report", files.getJSONArray("result").getJSONObject(0).getString("description"));
        JSONObject story = call("btcjsapi://getEntity?jsListener=cb&entityName=story&id=1000", "cb");
        assertEquals("Welcome", story.getJSONObject("result").getString("title"));
        // Sorting channels by story count, descending, puts Products first.
        JSONObject channels = call("btcjsapi://getList?jsListener=cb&entityName=channel&sortBy=stories&ascend=false", "cb");
        assertEquals("Products", channels.getJSONArray("result").getJSONObject(0).getString("name"));
    }

    @Test
    public void aNavigationRequestStartsItsScreen() throws Exception
    {
        openPage();
        call("btcjsapi://openEntity?jsListener=cb&entityName=user&id=3", "cb");
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(3, user.getIntExtra("com.quanovo.btchub.extra_user_id_key", 0));
    }

    @Test
    public void aRequestFromPageScriptIsHandledOnTheMainThread() throws Exception
    {
        openPage();
        // Page script reaches the app through the object registered as WebInterface; sendRequest
        // is called here from another thread, as script would call it.
        WebInterface bridge = (WebInterface) shadowOf((WebView) page).getJavascriptInterface("WebInterface");
        Thread script = new Thread(() -> bridge.sendRequest("btcjsapi://openEntity?jsListener=cb&entityName=user&id=3"));
        script.start();
        script.join();
        // The script's thread only hands the request on; nothing runs until the main looper does.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(UserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoryCreatedWithALinkAsItsDescriptionOpensAsAQuickLink() throws Exception
    {
        openPage();
        call("btcjsapi://createStory?jsListener=cb&visual=true&title=News&description=" + Uri.encode("http://www.example.org/news"), "cb");
        // A link as the description gives the editor four pages and puts the link into the quick
        // link field.
        EditStoryActivity editor = EditStoryTest.editor(shadowOf(activity).getNextStartedActivity());
        assertEquals(4, ((ViewPager) editor.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals("http://www.example.org/news", ((EditText) editor.findViewById(R.id.editText_quicklink)).getText().toString());
    }

    @Test
    public void aSubmittedFormWaitsInItsPendingFolderUntilTheSyncSendsIt() throws Exception
    {
        openPage();
        call("btcjsapi://createForm?jsListener=cb&formId=visit", "cb");
        // The form data is URL-encoded into the request; once submitted it waits as one file in
        // the pending upload folder.
        call("btcjsapi://submitForm?jsListener=cb&formId=visit&formData=" + Uri.encode("{\"name\":\"Ann\"}"), "cb");
        assertEquals(1, FileUtils.getPendingUploadDir().list().length);
        // The sync run here sends the form to the server, which empties the folder.
        host.run();
        assertEquals(0, FileUtils.getPendingUploadDir().list().length);
        assertEquals("{\"name\":\"Ann\"}", server.content().all(Content.FORM).get(0).get("data").getAsString().trim());
    }

    @Test
    public void badRequestsGetErrorCodes() throws Exception
    {
        openPage();
        // With no jsListener the answer goes to BTCJSAPIDebugger with code 100; an unknown method
        // gets 101, and so does a query with a second ?.
        assertEquals("100", call("btcjsapi://getList?entityName=file", "BTCJSAPIDebugger").getJSONObject("error").getString("code"));
        assertEquals("101", call("btcjsapi://nope?jsListener=cb", "BTCJSAPIDebugger").getJSONObject("error").getString("code"));
        assertEquals("101", call("btcjsapi://getList?jsListener=cb?entityName=file", "BTCJSAPIDebugger").getJSONObject("error").getString("code"));
    }
}
