/*
 * Robolectric tests of signing in. Each test starts from the launcher or LoginScreen, lets the
 * login request reach the local HTTP server that TestBackend.start runs, and then checks the
 * screen started, the saved preferences or the toast shown. The request finishes off the main
 * thread, so results are polled with TestBackend.waitFor. That call sleeps 25 ms and idles the
 * main looper up to 200 times, about five seconds, and then asserts.
 */
package com.rallelin.ULLMoodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.quanovex.android.ULMoodle.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The application context: preferences read through it are the same files LoginScreen writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // Only the first call in the JVM creates the server and sets ullmoodle.base; later calls
        // do nothing, so every test class shares one server at one port.
        TestBackend.start();
    }

    @Test
    public void launcherOpensLoginForm() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent is resolved from the manifest instead of naming LoginScreen, so the
        // test checks which activity really starts first.
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity login = Robolectric.buildActivity(start, launch).setup().get();
        assertTrue(login instanceof LoginScreen);
        assertNotNull(login.findViewById(R.id.CLID));
        assertNotNull(login.findViewById(R.id.Password));
        RoboMenu menu = new RoboMenu(login);
        assertTrue(login.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
    }

    @Test
    public void goodLoginSavesCredentialsAndOpensHome() throws Exception {
        // signIn types CLID and PASSWORD, presses Done and waits for the next started activity,
        // whose intent it returns.
        Intent home = TestBackend.signIn();
        assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
        // Exact equality: no flag besides these two may be set, and clearing the task keeps Back
        // from returning to the login form.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        SharedPreferences saved = context.getSharedPreferences(LoginScreen.PREFS_NAME, 0);
        assertEquals(TestBackend.CLID, saved.getString("clid", null));
        // PASSWORD holds a double quote and an apostrophe, so this also checks they are saved
        // unchanged.
        assertEquals(TestBackend.PASSWORD, saved.getString("password", null));
    }

    @Test
    public void wrongPasswordToastsTheBackendsError() throws Exception {
        LoginScreen login = TestBackend.typeLogin(TestBackend.CLID, "wrong");
        TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The text is the Error field of the server's JSON answer, passed through as it stands.
        assertEquals("Wrong CLID or password", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        // A failed login must not leave the hasValue flag that makes the next start log in without
        // asking.
        assertFalse(context.getSharedPreferences(LoginScreen.PREFS_NAME, 0).contains("hasValue"));
    }

    @Test
    public void unreachableBackendToasts() throws Exception {
        // The port is kept because ullmoodle.base is set once and stays pointing at it.
        int port = TestBackend.backend.getPort();
        TestBackend.backend.stop();
        try {
            TestBackend.typeLogin(TestBackend.CLID, TestBackend.PASSWORD);
            TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // Only "Connect" is required, so the rest of the message may change.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Connect"));
        } finally {
            // A new server on the same port, so later tests in this JVM still reach the URL that
            // ullmoodle.base already holds.
            TestBackend.backend = new BackendStandIn(port, Paths.get(BackendStandIn.DATA));
        }
    }

    @Test
    public void savedCredentialsLogInAtStart() throws Exception {
        // commit() writes synchronously, so the values exist before LoginScreen is created.
        context.getSharedPreferences(LoginScreen.PREFS_NAME, 0).edit().putBoolean("hasValue", true)
                .putString("clid", TestBackend.CLID).putString("password", TestBackend.PASSWORD).commit();
        LoginScreen login = Robolectric.setupActivity(LoginScreen.class);
        // peek leaves the intent queued, so getNextStartedActivity below still sees it.
        TestBackend.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomeScreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeListsCoursesAndATapOpensTheirResources() throws Exception {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, TestBackend.signIn()).setup().get();
        TestBackend.waitFor(() -> home.findViewById(R.id.listview) != null);
        // Three pages: courses, webmail and settings.
        assertEquals(3, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
        ListView courses = (ListView) home.findViewById(R.id.listview);
        assertEquals(2, courses.getCount());
        // Courses come in the order of the data file, since the server's login handler walks its
        // course list in order and keeps those the user has.
        assertEquals("CMPS 260 Data Structures", courses.getItemAtPosition(0));
        assertEquals("MATH 270 Calculus I", courses.getItemAtPosition(1));

        // The view is null and the position and id are both 1, so this taps the second course.
        courses.performItemClick(null, 1, 1);
        Intent open = shadowOf(home).getNextStartedActivity();
        ResourceActivity resources = Robolectric.buildActivity(ResourceActivity.class, open).setup().get();
        assertEquals("MATH 270 Calculus I", resources.getActionBar().getTitle());
        ListView list = (ListView) resources.findViewById(R.id.resource_listview);
        // The resources are fetched in the background with the session header, so the list fills
        // later.
        TestBackend.waitFor(() -> list.getCount() == 2);
        assertEquals("Grades", list.getItemAtPosition(0).toString());
        assertEquals("Homework 1", list.getItemAtPosition(1).toString());
    }
}
