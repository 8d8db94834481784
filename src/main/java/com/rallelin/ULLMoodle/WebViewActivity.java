/*
 * Loads the URL passed in the "url" extra into a JavaScript-enabled web view and, after each page
 * finishes, injects a check for a login prompt. When the page shows one, the script calls
 * notLoggedIn through the "android" bridge, which fills in the stored credentials and submits the
 * login form. Once the page after the submit finishes, the page that first asked for login is
 * loaded again with a plain client, so the check no longer runs from then on.
 */
package com.rallelin.ULLMoodle;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanovex.android.ULMoodle.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends Activity {
    private WebView webView;
    private UllApi api;
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras must hold "url"; it is also the reference host that notLoggedIn compares
        // against.
        this.url = getIntent().getExtras().getString("url");
        setContentView(R.layout.zimbra_fragment);
        webView = (WebView) findViewById(R.id.zimbra_webview);
        webView.clearCache(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes this activity to page script as window.android, which is how testLogin's script
        // reaches notLoggedIn.
        webView.addJavascriptInterface(this,"android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                testLogin(url);
                super.onPageFinished(view, url);
            }
        });
        webView.loadUrl(this.url);
    }

    private void testLogin(String url) {
        // Reads the first element with class logininfo; if its text contains "Login", the current
        // page URL is passed back to notLoggedIn.
        runJS("if (document.getElementsByClassName('logininfo')[0].textContent.indexOf('Login')>-1) {android.notLoggedIn(\""+url+"\")}");
    }

    @JavascriptInterface
    public void notLoggedIn(final String url) {
        // The bridge calls in on its own thread: the web view is used on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a page of the site that this view was opened on gets the login filled in
                if (Uri.parse(WebViewActivity.this.url).getHost().equals(Uri.parse(webView.getUrl()).getHost()))
                    loginAndLoad(url);
            }
        });
    }

    private void loginAndLoad(final String targetURL) {
        // Replacing the client also drops the testLogin check; this one-shot client waits for the
        // load that follows the form submit.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Swapping in a plain client before loading keeps targetURL's own finish from
                // triggering this again.
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl(targetURL);
            }
        });
        fillInLogin();
    }

    Map<String,String> cookies(){
        // Builds a header map with Cookie set to the user's MoodleSession value.
        Map<String,String> result = new HashMap<>();
        result.put("Cookie", ApiConfig.getApi(getApplicationContext()).getUser().getMoodleSession());
        return result;
    }
    public void fillInLogin(){
        // Credentials are inserted as escaped JavaScript string literals
        String username = JSONObject.quote(ApiConfig.getApi(getApplicationContext()).getUser().getClid())+";";
        String password = JSONObject.quote(ApiConfig.getApi(getApplicationContext()).getUser().getPassword())+";";
        Log.d("ull",username);
        runJS("document.getElementsByName('username')[0].value="+username);
        runJS("document.getElementsByName('password')[0].value="+password);
        runJS("document.getElementById('login').submit()");
    }
    public void runJS(String s){
        // Wrapping the code in a function gives each snippet its own scope inside the javascript:
        // URL.
        webView.loadUrl("javascript:(function(){"+s+"})()");
    }
}
