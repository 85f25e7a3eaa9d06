package com.quanovo.btchub;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanovo.btchub.fileviewer.WebViewerTest;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of an activity's WebView, which Robolectric's WebView leaves out: loads the address the app told it
 * to load, follows redirects, keeps cookies in CookieManager and hands each address to the app's WebViewClient as a
 * WebView would. Filling and submitting a form of the page is the user's part.
 */
public class WebViewHost
{
    private final WebView mWebView;
    private String mUrl;
    private String mPage;

    private WebViewHost(WebView webView)
    {
        mWebView = webView;
    }

    /** Loads the address that the app last gave the activity's WebView. */
    public static WebViewHost load(Activity activity) throws IOException
    {
        WebViewHost host = new WebViewHost(WebViewerTest.find(activity.getWindow().getDecorView(), WebView.class));
        host.navigate(shadowOf(host.mWebView).getLastLoadedUrl(), null);
        return host;
    }

    /** Fills the page's form with the given name and value pairs and posts it to the form's action. */
    public void submit(String... fields) throws IOException
    {
        Element form = Jsoup.parse(mPage, mUrl).selectFirst("form");
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
        {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        navigate(form.absUrl("action"), body.toString());
    }

    /** Requests url (posting form when given) and each redirect, until a page loads or the app takes the address. */
    private void navigate(String url, String form) throws IOException
    {
        WebViewClient client = shadowOf(mWebView).getWebViewClient();
        CookieManager cookies = CookieManager.getInstance();
        while (true)
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            if (cookies.getCookie(url) != null)
            {
                connection.setRequestProperty("Cookie", cookies.getCookie(url));
            }
            if (form != null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
                form = null;
            }
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
            {
                for (int i = 0; "Set-Cookie".equalsIgnoreCase(header.getKey()) && i < header.getValue().size(); i++)
                {
                    cookies.setCookie(url, header.getValue().get(i));
                }
            }
            String location = connection.getHeaderField("Location");
            if (location == null)
            {
                client.onPageStarted(mWebView, url, null);
                try (InputStream in = connection.getInputStream())
                {
                    mPage = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                mUrl = url;
                client.onPageFinished(mWebView, url);
                return;
            }
            url = new URL(new URL(url), location).toString();
            if (client.shouldOverrideUrlLoading(mWebView, url))
            {
                return;
            }
        }
    }
}
