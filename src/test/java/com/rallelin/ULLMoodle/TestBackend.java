package com.rallelin.ULLMoodle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.quanovex.android.ULMoodle.R;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

/** Starts the backend stand-in for the tests and plays the user's and the web page's parts. */
final class TestBackend {
    static final String CLID = "c00123456";
    static final String PASSWORD = "geaux\"cajuns'";
    static BackendStandIn backend;

    private TestBackend() {
    }

    /** Starts the stand-in once and points ApiConfig at it, before ApiConfig is first used. */
    static void start() throws IOException {
        if (System.getProperty("ullmoodle.base") == null) {
            backend = new BackendStandIn(0, Paths.get(BackendStandIn.DATA));
            System.setProperty("ullmoodle.base", "http://localhost:" + backend.getPort() + "/");
        }
    }

    /** Types the credentials into LoginScreen and presses Done. */
    static LoginScreen typeLogin(String clid, String password) {
        LoginScreen login = Robolectric.setupActivity(LoginScreen.class);
        ((EditText) login.findViewById(R.id.CLID)).setText(clid);
        EditText passwordText = (EditText) login.findViewById(R.id.Password);
        passwordText.setText(password);
        passwordText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return login;
    }

    /** Logs in through LoginScreen and answers the intent that opens HomeScreen. */
    static Intent signIn() throws InterruptedException {
        LoginScreen login = typeLogin(CLID, PASSWORD);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds, for a few seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the injected javascript: URLs in node on a login page, and answers what the page printed. */
    static String runOnLoginPage(List<String> urls) throws IOException, InterruptedException {
        StringBuilder js = new StringBuilder("var f = {username: {}, password: {}};\n"
                + "function submit(form) { return {submit: function() {"
                + " console.log('submit ' + form + ' ' + f.username.value + ' ' + f.password.value); }}; }\n"
                + "var document = {loginForm: submit('loginForm'), getElementById: submit,\n"
                + "  getElementsByName: function(n) { return [f[n]]; },\n"
                + "  getElementsByClassName: function(c) { return [{textContent: 'You are not logged in. (Login)'}]; }};\n"
                + "var android = {notLoggedIn: function(url) { console.log('notLoggedIn ' + url); }};\n");
        for (String url : urls) {
            if (url.startsWith("javascript:"))
                js.append(url.substring("javascript:".length())).append(";\n");
        }
        Process node = new ProcessBuilder("node", "-e", js.toString()).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(node.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; )
                out.append(line).append('\n');
        }
        node.waitFor();
        return out.toString();
    }
}
