/*
 * Carries a user's login credentials and, once a login response has been parsed into this type,
 * the courses, session values and name. fromCredentials fills only clid and password; login posts
 * them as form fields to ApiConfig.LOGIN through the UllApi queue, with UserModel.class as the
 * response type given to GsonRequest, and hands the result to the listener.
 */
package com.rallelin.ULLMoodle;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserModel extends ErrorModel {
    /**
     * The capitalised fields are never assigned in this class; they are only read by the getters.
     */
    private ArrayList<CoursesModel> Courses;
    private String Session;
    private String MoodleSession;
    private String Name;
    private String CLID;
    private String password;
    /**
     * Set by fromCredentials or setClid; getClid prefers it over CLID.
     */
    private String clid;

    public static UserModel fromCredentials(String pClid, String pPassword) {
        UserModel m = new UserModel();
        m.clid = pClid;
        m.password = pPassword;
        return m;
    }

    public Request<UserModel> login(UllApi pQueue, Response.Listener<UserModel> pResponse, Response.ErrorListener pError) {
        return pQueue.add(new GsonRequest<UserModel>(Request.Method.POST, ApiConfig.LOGIN, UserModel.class, null, pResponse, pError) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", UserModel.this.clid);
                params.put("password", UserModel.this.password);
                return params;
            }
        });
    }

    public ArrayList<CoursesModel> getCourses() {
        return Courses;
    }

    public String getSession() {
        return Session;
    }

    public String getMoodleSession() {
        return MoodleSession;
    }

    public String getClid() {
        // Built with fromCredentials("abc", ...) this returns "abc"; if clid is null, the
        // response's CLID is returned.
        return clid != null ? clid : CLID;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setClid(String username) {
        this.clid = username;
    }
}
