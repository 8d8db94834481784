/*
 * Shows the webmail site in a web view and signs the user in with the stored credentials. After
 * the first page finishes, the one-shot client swaps itself for a plain one and injects script
 * that fills the username and password fields and submits the form named loginForm.
 */
package com.rallelin.ULLMoodle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanovex.android.ULMoodle.R;

import org.json.JSONObject;

public class ZimbraFragment extends Fragment {

    private WebView webView;
    private String username;
    private String password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.zimbra_fragment, container, false);
        webView = (WebView) v.findViewById(R.id.zimbra_webview);
        // Needed for the javascript: URLs that runJS loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://webmail.zimbra.louisiana.edu/zimbra/mail");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Once: a login page shown again after wrong credentials is left to the user
                webView.setWebViewClient(new WebViewClient());
                fillInLogin();
            }
        });
        return v;
    }
    /**
     * Example: a clid of abc becomes "abc"; with its quotes, so the script reads value="abc"; and
     * the semicolon ends the assignment.
     */
    public void fillInLogin(){
        // Credentials are inserted as escaped JavaScript string literals
        username = JSONObject.quote(ApiConfig.getApi(getActivity()).getUser().getClid())+";";
        password = JSONObject.quote(ApiConfig.getApi(getActivity()).getUser().getPassword())+";";
        Log.d("ull",username);
        runJS("document.getElementsByName('username')[0].value="+username);
        runJS("document.getElementsByName('password')[0].value="+password);
        runJS("document.loginForm.submit()");
    }
    public void runJS(String s){
        // Each call injects one snippet as a self-invoking function through a javascript: URL.
        webView.loadUrl("javascript:(function(){"+s+"})()");
    }

}
