/*
 * Robolectric tests of a course's resources and of the web pages that log in by injected
 * JavaScript. Before each test the user signs in and the first course's ResourceActivity is
 * opened, and setup waits for its three items: grades, a PDF and a page. WebViews are shadowed by
 * RecordingWebView, which keeps every URL loaded and throws if one is loaded off the main thread.
 * The javascript: URLs it records are run by TestBackend.runOnLoginPage in node against a small
 * fake login page. The checks are made on what that page prints.
 */
package com.rallelin.ULLMoodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.ListView;

import com.quanovex.android.ULMoodle.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Intent home;
    private ResourceActivity resources;
    private ListView list;

    @Before
    public void openFirstCourse() throws Exception {
        TestBackend.start();
        home = TestBackend.signIn();
        // Signing in leaves the user and its courses in ApiConfig's api, which this reads.
        CoursesModel course = ApiConfig.getApi(context).getUser().getCourses().get(0);
        resources = Robolectric.buildActivity(ResourceActivity.class,
                new Intent(context, ResourceActivity.class).putExtra("course", course)).setup().get();
        list = (ListView) resources.findViewById(R.id.resource_listview);
        TestBackend.waitFor(() -> list.getCount() == 3);
    }

    @Test
    public void pdfIsDownloadedWithTheMoodleSession() {
        list.performItemClick(null, 1, 1);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The activity keeps its download id in a private field, read by reflection to find the
        // request it enqueued.
        DownloadManager.Request request = shadowOf(dm).getRequest(ReflectionHelpers.getField(resources, "downloadID"));
        assertEquals("https://moodle.example/mod/resource/view.php?id=5011", shadowOf(request).getUri().toString());
        String session = ApiConfig.getApi(context).getUser().getMoodleSession();
        assertTrue(session.startsWith("MoodleSession="));
        // Exactly one header, the Cookie from login, so the download carries the same Moodle
        // session as the browser.
        assertEquals(Collections.singletonList(Pair.create("Cookie", session)), shadowOf(request).getRequestHeaders());
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(resources).getNextStartedActivity().getAction());
    }

    @Test
    public void gradesOpenTheCoursesGradeReport() {
        list.performItemClick(null, 0, 0);
        Intent web = shadowOf(resources).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The grades URL is the GRADES prefix followed by the course ID, here 101.
        assertEquals(ApiConfig.GRADES + 101, web.getStringExtra("url"));
    }

    @Test
    public void resourcePageLogsInToMoodleThenLoadsAgain() throws Exception {
        list.performItemClick(null, 2, 2);
        Intent open = shadowOf(resources).getNextStartedActivity();
        String target = "https://moodle.example/mod/page/view.php?id=5012";
        assertEquals(target, open.getStringExtra("url"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.zimbra_webview);
        RecordingWebView shadow = Shadow.extract(webView);
        // The activity itself is the "android" object that injected scripts call back.
        assertSame(page, shadow.getJavascriptInterface("android"));
        // At the start only the page itself is loaded.
        assertEquals(Collections.singletonList(target), shadow.urls);

        shadow.getWebViewClient().onPageFinished(webView, target);
        // The fake page says no one is logged in, so the injected check calls android.notLoggedIn
        // with the page URL.
        assertEquals("notLoggedIn " + target + "\n", TestBackend.runOnLoginPage(shadow.urls));

        // Bridge calls from JavaScript come off the main thread; RecordingWebView would throw if
        // the activity loaded a URL here directly, and idle then runs what it posted.
        Thread bridge = new Thread(() -> page.notLoggedIn(target));
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0 is the page and index 1 the check script, so the rest is the login fill-in.
        List<String> fillIn = shadow.urls.subList(2, shadow.urls.size());
        // The password's quotes must be escaped in the script for node to run it and print them
        // back as typed.
        assertEquals("submit login " + TestBackend.CLID + " " + TestBackend.PASSWORD + "\n", TestBackend.runOnLoginPage(fillIn));
        shadow.getWebViewClient().onPageFinished(webView, "https://moodle.example/login/index.php");
        // Once the login page finishes, the original page is loaded again.
        assertEquals(target, shadow.getLastLoadedUrl());

        // A link followed to another site: that page gets no login filled in
        webView.loadUrl("https://www.louisiana.edu/");
        int loaded = shadow.urls.size();
        page.notLoggedIn(target);
        // No new URL, so nothing was filled in on the other site.
        assertEquals(loaded, shadow.urls.size());
    }

    @Test
    public void webmailTabFillsInAndSubmitsItsLogin() throws Exception {
        // HomeScreen is built from the intent that signing in started.
        HomeScreen screen = Robolectric.buildActivity(HomeScreen.class, home).setup().get();
        TestBackend.waitFor(() -> screen.findViewById(R.id.zimbra_webview) != null);
        WebView webView = (WebView) screen.findViewById(R.id.zimbra_webview);
        RecordingWebView shadow = Shadow.extract(webView);
        // The webmail page loads only its login URL at first.
        assertEquals(Collections.singletonList("https://webmail.zimbra.louisiana.edu/zimbra/mail"), shadow.urls);

        shadow.getWebViewClient().onPageFinished(webView, shadow.urls.get(0));
        // Finishing the page injects a script that fills loginForm with the saved credentials and
        // submits it.
        assertEquals("submit loginForm " + TestBackend.CLID + " " + TestBackend.PASSWORD + "\n",
                TestBackend.runOnLoginPage(shadow.urls));
        // The login page shown again, as after wrong credentials, is not filled in and sent again
        int loaded = shadow.urls.size();
        shadow.getWebViewClient().onPageFinished(webView, shadow.urls.get(0));
        // No URL was added by the second finish.
        assertEquals(loaded, shadow.urls.size());
    }
}
