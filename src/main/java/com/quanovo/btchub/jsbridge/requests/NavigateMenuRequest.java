/*
 * Maps the required "menuType" string from JavaScript to an in-app navigation action and starts it
 * from the given context. Values are matched exactly and case-sensitively. "home", "tab", "web"
 * and "feed" delegate to launcher helpers, while "people", "favorite" and "myFiles" start
 * MainActivity with an extra naming the fragment class to show. On success only a plain success
 * result is returned.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;
import android.content.Intent;

import com.quanovo.btchub.feeds.FeedNavigator;
import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.mainactivity.MainActivityLauncher;
import com.quanovo.btchub.myfiles.MyFilesFragment;
import com.quanovo.btchub.people.PeopleFragment;
import com.quanovo.btchub.storieslist.StoriesGroupFragment;

import java.util.Map;

public class NavigateMenuRequest extends JsBridgeRequest {

    public NavigateMenuRequest(String requestId, Map<String, String> params, RequestType requestType, WebViewBridge bridge) {
        super(requestId, params, requestType, bridge);
    }

    /**
     * Executes this request.
     * @return The request result.
     */
    @Override
    public RequestResult executeRequest(Context context) throws JSBridgeException {
        // fetch the menu type
        final String menuType = getRequiredParam("menuType");

        // Comparing with the literal first means a null menuType does not throw here; it falls
        // through to the unsupported-value error.
        if ("home".equals(menuType)) {
            MainActivityLauncher.openHomePage(context);
        } else if ("tab".equals(menuType)) {
            // Both "tab" and "web" pass -1 as the id argument rather than a specific entry.
            MainActivityLauncher.openTab(-1, context);
        } else if ("web".equals(menuType)) {
            MainActivityLauncher.openLink(-1, context);
        } else if ("people".equals(menuType)) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("com.quanovo.android.btchub.FRAGMENT_TO_SHOW", PeopleFragment.class.getName());
            context.startActivity(intent);
        } else if ("favorite".equals(menuType)) {
            // Uses the same fragment as a stories list, but the favorites arguments from
            // StoriesGroupFragment go in a second extra alongside the class name.
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("com.quanovo.android.btchub.FRAGMENT_TO_SHOW", StoriesGroupFragment.class.getName());
            intent.putExtra("com.quanovo.android.btchub.FRAGMENT_ARGS", StoriesGroupFragment.favoritesArguments());
            context.startActivity(intent);
        } else if ("myFiles".equals(menuType)) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("com.quanovo.android.btchub.FRAGMENT_TO_SHOW", MyFilesFragment.class.getName());
            context.startActivity(intent);
        } else if ("feed".equals(menuType)) {
            FeedNavigator.openFeed(0, context);
        } else {
            // Any other value ends here, e.g. "Home" with a capital H.
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedValue, "MenuType id not found.");
        }
        return successResult();
    }
}
