/*
 * Runs a browser-based sign-in in a WebView activity sized like a dialog and hands the session
 * cookies back to the caller. Both entry points start it with request code 2. STORE_AUTH mode,
 * after the redirect, runs the password-grant request with the captured cookies and marks the user
 * logged in. RETURN_RESPONSE mode only returns the cookies, and handleLoginResult then replays the
 * original request in the background and passes the parsed response to a LoginCallback.
 * buildApiWithCookies is shared by both paths to build an HTTP client that sends those cookies.
 */
package com.quanovo.btchub.authentication;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.ResponseParser;
import com.quanovo.btchub.api2.http.HttpTransport;
import com.quanovo.btchub.api2.apis.AuthAPI;
import com.quanovo.btchub.api2.apis.AuthApis;
import com.quanovo.btchub.api2.apis.HubAPI;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.dialogs.ProgressHubDialog;
import com.quanovo.btchub.common.network.RequestConfigurator;
import com.quanovo.btchub.common.network2.HttpClientFactory;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.sync.SyncManager;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SamlLoginDialogActivity extends AppCompatActivity {

    /**
     * Used only in RETURN_RESPONSE mode; both methods are called on the main thread from
     * onPostExecute.
     */
    public interface LoginCallback{
        void onSuccess(ApiResponse2 response);
        void failed(final Exception ex);
    }

    private static final String TAG = SamlLoginDialogActivity.class.getSimpleName();

    /**
     * Builds the password-grant URL the WebView will open. An Activity caller gets the result
     * through onActivityResult and true is returned. Any other context starts the activity in a
     * new task, where no result can come back, and false is returned.
     */
    public static boolean startLogin(final Context context){

        Intent dialog = new Intent(App.getContext(), SamlLoginDialogActivity.class);
        dialog.putExtra("execution_mode",EXECUTION_MODE.STORE_AUTH);

        final AuthAPI authAPI = AuthApis.createPasswordGrantRequest();
        RequestConfigurator.applyDeviceDefaults(authAPI);
        RequestConfigurator.applyCredentials(authAPI, null, null, 3);
        dialog.putExtra("initial_url", authAPI.buildUrl());

        if (context instanceof Activity){
            Activity initiatingActivity = (Activity) context;
           initiatingActivity.startActivityForResult(dialog,  2);
           return true;
        }else{
            // A context that is not an Activity needs NEW_TASK to start an activity.
            dialog.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialog);
            return false;
        }
    }

    /**
     * The URL of the given request is opened in the WebView and replayed later by
     * handleLoginResult with the captured cookies.
     */
    public static void startLoginForResponse(final HubAPI request, final Activity initiatingActivity){

        final Intent dialog = new Intent(App.getContext(), SamlLoginDialogActivity.class);
        dialog.putExtra("execution_mode",EXECUTION_MODE.RETURN_RESPONSE);
        dialog.putExtra("initial_url", request.buildUrl());

        initiatingActivity.startActivityForResult(dialog, 2);
    }

    /**
     * Meant to be called from onActivityResult. It returns true only for request code 2 with data
     * in RETURN_RESPONSE mode. resultCode is not checked, so any returned intent in that mode
     * triggers the replay. STORE_AUTH results return false here because that mode finishes its
     * work inside the activity.
     */
    public static boolean handleLoginResult(int requestCode, int resultCode, Intent data, final LoginCallback callback){
        if (requestCode == 2 && data != null) {
            final String cookies = data.getStringExtra("webview_raw_cookies");
            final String url = data.getStringExtra("initial_url");
            final EXECUTION_MODE execution_mode = (EXECUTION_MODE) data.getSerializableExtra("execution_mode");
            if (EXECUTION_MODE.RETURN_RESPONSE.equals(execution_mode)) {

                // exception is set on the background thread and read in onPostExecute, which
                // AsyncTask runs after doInBackground completes.
                new AsyncTask<Intent, Void, ApiResponse2>() {
                    private Exception exception;

                    @Override
                    protected ApiResponse2 doInBackground(Intent... intents) {
                        ApiResponse2 response = null;
                        try {
                            // Issues a GET for the original request URL, sending the cookies
                            // captured in the WebView.
                            HttpTransport client = buildApiWithCookies(url, cookies);
                            final HttpResponse httpResponse = client.get(url);
                            response = ResponseParser.parse(httpResponse, null);
                        }catch (ClientProtocolException ex){
                            exception = ex;
                        }catch (IOException ex){
                            exception = ex;
                        }
                        return response;
                    }

                    @Override
                    protected void onPostExecute(ApiResponse2 apiResponse2) {
                        // If a request failed, callback.failed receives the exception; otherwise
                        // onSuccess receives the parsed response.
                        deliverResult(apiResponse2);
                    }

                    protected void deliverResult(final ApiResponse2 apiResponse2){
                        if (callback != null){
                            if (exception == null){
                                callback.onSuccess(apiResponse2);
                            }else{
                                callback.failed(exception);
                            }
                        }
                    }

                }.execute(data);

                return true;
            }
        }
        return false;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops a touch outside the window from finishing the activity, which would end the
        // sign-in without setting a result.
        this.setFinishOnTouchOutside(false);

        final String initialUrl = getIntent().getStringExtra("initial_url");
        final String redirectBase;
        if (initialUrl.indexOf('?') > -1){
            redirectBase = initialUrl.substring(0, initialUrl.indexOf('?'));
        }else{
            redirectBase = initialUrl;
        }

        final Rect displayRectangle = new Rect();
        final Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // The window takes 90% of the visible frame, so 1080x1920 becomes 972x1728.
        int width = (int) (displayRectangle.width() * 0.9f);
        int height =(int) (displayRectangle.height() * 0.9f);

        final FrameLayout linearLayout = new FrameLayout(this);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(width, height);
        linearLayout.setLayoutParams(layoutParams);

        WebView view = new WebView(this);
        layoutParams = new ActionBar.LayoutParams(width, height);
        view.setLayoutParams(layoutParams);

        final WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        view.loadUrl(initialUrl);
        view.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Returning true stops the WebView from loading the redirect and hands it to the
                // task below. Returning false lets every other page load normally.
                if (url.startsWith(redirectBase)) {
                    new AsyncTask<Void, Void, String>() {
                        private ProgressHubDialog progressDialog;
                        @Override
                        protected String doInBackground(Void... voids) {
                            String response = null;

                            // Syncs the WebView cookie store before reading it, so the cookies set
                            // during sign-in can be read for this URL.
                            CookieSyncManager.createInstance(SamlLoginDialogActivity.this);
                            CookieSyncManager.getInstance().sync();

                            CookieManager cookieManager = CookieManager.getInstance();
                            String cookies = cookieManager.getCookie(url);
                            // All WebView cookies are removed once read, so the next sign-in
                            // starts without the old session.
                            cookieManager.removeAllCookie();
                            if (cookies == null) {
                                // With no cookies the result is a cancel without an intent, and
                                // the returned message is shown before finishing.
                                setResult(RESULT_CANCELED);
                                return getString(R.string.error_occurred);
                            }
                            // keep only the PHP session cookie when present
                            Pattern pattern = Pattern.compile(".*(PHPSESSID=[^;]*).*");
                            Matcher matcher = pattern.matcher(cookies);
                            if (matcher.find() && matcher.groupCount() > 0) {
                                String phpsessid = matcher.group(1);
                                cookies = phpsessid;
                            }


                            // The mode is copied into the result so handleLoginResult can tell
                            // which path started this activity.
                            final EXECUTION_MODE execution_mode = (EXECUTION_MODE) getIntent().getSerializableExtra("execution_mode");

                            final Intent resultIntent = new Intent();
                            resultIntent.putExtra("initial_url", initialUrl);
                            resultIntent.putExtra("webview_raw_cookies", cookies);
                            resultIntent.putExtra("execution_mode", execution_mode);
                            final Uri uri = Uri.parse(url);
                            // A _sem query parameter on the redirect means failure: the result is
                            // a cancel with the intent, and that value becomes the message shown.
                            final String sem = uri.getQueryParameter("_sem");
                            if (sem != null){
                                // the _sem value is shown to the user as the error message
                                setResult(RESULT_CANCELED, resultIntent);
                                response = sem;
                            }else if (EXECUTION_MODE.STORE_AUTH.equals(execution_mode)){

                                // Repeats the password-grant request through a client carrying the
                                // captured cookies. The user is marked logged in and authenticated
                                // only when handleAuthResponse returns a non-null value.
                                HttpTransport client = buildApiWithCookies(initialUrl, cookies);
                                AuthAPI authAPI = AuthApis.createPasswordGrantRequest();
                                RequestConfigurator.applyDeviceDefaults(authAPI);
                                RequestConfigurator.applyCredentials(authAPI, null, null, 3);
                                authAPI.setHttpHelper(client);
                                ApiResponse2 loginResponse = authAPI.execute();

                                if (SyncManager.getInstance().handleAuthResponse(loginResponse) != null){
                                    LoginPreferences.setLoggedIn(true);
                                    LoginPreferences.setAuthenticated(true);
                                    setResult(RESULT_OK, resultIntent);
                                }else{
                                    final Exception loginException = loginResponse.getException();
                                    if (loginException != null) {
                                        loginException.printStackTrace();
                                        Crashlytics.getInstance().core.logException(loginException);
                                    }
                                    setResult(RESULT_CANCELED, resultIntent);
                                    response = getString(R.string.error_occurred);
                                }
                            }else{
                                // RETURN_RESPONSE only passes the cookies back; response stays
                                // null, so the activity finishes without a message.
                                setResult(RESULT_OK, resultIntent);
                            }

                            return response;
                        }

                        @Override
                        protected void onPreExecute() {
                            progressDialog = ProgressHubDialog.createWaitDialog(SamlLoginDialogActivity.this);
                            progressDialog.show();
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            // A null result means success and finishes at once. Otherwise the
                            // message dialog is shown and the activity finishes when it is
                            // dismissed.
                            showResultAndFinish(s);
                        }

                        protected void showResultAndFinish(String errorMsg){
                            progressDialog.dismiss();
                            if(errorMsg == null){
                                SamlLoginDialogActivity.this.finish();
                            }else{
                                AlertDialogs.messageDialog(SamlLoginDialogActivity.this, errorMsg, new Runnable() {
                                    @Override
                                    public void run() {
                                        SamlLoginDialogActivity.this.finish();
                                    }
                                }).show();
                            }
                        }

                    }.execute(null, null);
                    // Returning true here means the WebView never loads the redirect URL.
                    return true;
                } else {
                    return false;
                }
            }
        });
        linearLayout.addView(view);
        setContentView(linearLayout);
    }


    @Override
    public void onBackPressed() {
        // Clears the cookies and cancels without an intent, so handleLoginResult sees null data
        // and returns false.
        CookieManager.getInstance().removeAllCookie();
        setResult(RESULT_CANCELED);
        this.finish();
    }

    private static HttpTransport buildApiWithCookies(final String url, final String cookieValue){
        Uri uri = Uri.parse(url);
        final String domain = uri.getHost();
        final String path = uri.getPath();

        List<HttpCookie> cookies = HttpCookie.parse(cookieValue);
        CookieStore store = new BasicCookieStore();

        for(HttpCookie cookie : cookies){
            BasicClientCookie bcc = new BasicClientCookie(cookie.getName(), cookie.getValue());
            bcc.setDomain(domain);
            bcc.setPath(path);
            store.addCookie(bcc);
        }

        final HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(store);

        final HttpTransport client = HttpClientFactory.createClient();
        client.setHttpContext(context);

        return client;
    }

    /**
     * Passed as a Serializable intent extra in both directions, so the start intent and the result
     * intent carry the same mode.
     */
    private enum EXECUTION_MODE{
        STORE_AUTH,
        RETURN_RESPONSE
    }
}
