/*
 * Login activity that signs the user in through UllApi and remembers credentials the server
 * accepted. On start it checks the saved preferences and, when a login was stored, fills both
 * fields and logs in at once; otherwise login runs when the password field's Done action fires. A
 * valid reply saves the credentials, stores the user on the shared api and opens HomeScreen as a
 * fresh task, while a rejected reply or a network error shows a toast. Logout removes the saved
 * keys, so the next start waits for typed input.
 */
package com.rallelin.ULLMoodle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quanovex.android.ULMoodle.R;

public class LoginScreen extends Activity {
    private EditText clidEditText;
    private EditText passwordEditText;
    /**
     * login() reads these fields, not the text boxes, so they must be filled before it is called.
     */
    private String clid;
    private String password;
    public static final String PREFS_NAME = "LoginFile";
    private UllApi api;
    private ProgressBar progress;
    private SharedPreferences login_settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);
        clidEditText=(EditText)findViewById(R.id.CLID);
        passwordEditText=(EditText)findViewById(R.id.Password);
        progress = (ProgressBar) findViewById(R.id.login_progress);
        login_settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // hasValue is set only after a successful login and is removed by Logout.
        if (login_settings.getBoolean("hasValue", false)){
            clid = login_settings.getString("clid", null);
            password = login_settings.getString("password", null);
            clidEditText.setText(clid);
            passwordEditText.setText(password);
            login();
        }
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
            	if (actionId == EditorInfo.IME_ACTION_DONE) {
            		// Other editor actions return false, so the system handles them.
            		clid=clidEditText.getText().toString();
                    password=passwordEditText.getText().toString();
                    login();
                    handled = true;
            	}
                return handled;
            }
        });
    }

    public static void Logout(Context ctx){
        SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the keys are gone before Logout returns.
        pref.edit().remove("clid").remove("password").remove("hasValue").commit();
  }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_settings)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void login() {
        progress.setVisibility(View.VISIBLE);
        // Make the login attempt through the api
        api = ApiConfig.getApi(getApplicationContext());
        UserModel.fromCredentials(clid, password).login(api, new OnAuthenticate(), new OnError());
    }

    /**
     * Authentication validator
     */
        class OnAuthenticate implements Response.Listener<UserModel> {

            @Override
            public void onResponse(final UserModel pResponse) {
                if(pResponse.isValid()) {
                    // Store the login that the server accepted
                    SharedPreferences.Editor editor = login_settings.edit();
                    editor.putString("clid", clid);
                    editor.putString("password", password);
                    editor.putBoolean("hasValue", true);
                    editor.commit();
                    // The user object from the server becomes the shared api's current user, with
                    // the typed password added to it.
                    api.setUser(pResponse);
                    api.getUser().setPassword(password);
                    Intent intent = new Intent(LoginScreen.this, HomeScreen.class);
                    // CLEAR_TASK with NEW_TASK removes this screen from the back stack, so Back
                    // from HomeScreen does not return to login.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else
                    Toast.makeText(LoginScreen.this, pResponse.getErrorMessage(), Toast.LENGTH_LONG).show();
                // The spinner is hidden on both branches.
                progress.setVisibility(ProgressBar.INVISIBLE);
            }
        }

    /**
     * Error Listener class
     */
        class OnError implements Response.ErrorListener {

            @Override
            public void onErrorResponse(final VolleyError pError) {
                Toast.makeText(getApplicationContext(), pError.getMessage(), Toast.LENGTH_LONG).show();
                // The spinner shown by login() is hidden here too, so a failed request does not
                // leave it running.
                progress.setVisibility(ProgressBar.INVISIBLE);
            }

        }
}
