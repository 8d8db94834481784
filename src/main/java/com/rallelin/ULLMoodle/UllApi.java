/*
 * Holds one Volley request queue built from the given context, plus the current user; add enqueues
 * requests, and getSession reads through that user, so setUser must have been called with a
 * non-null user first.
 */
package com.rallelin.ULLMoodle;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class UllApi {
    private final RequestQueue queue;
    private Context context;
    private UserModel user;
    public UllApi(Context pContext){
        this.context = pContext;
        queue = Volley.newRequestQueue(context);
    }
    public <T> Request<T> add(Request<T> pRequest){
        return queue.add(pRequest);
    }
    public UserModel getUser() {
        return user;
    }

    public void setUser(UserModel user) {
        this.user = user;
    }
    public String getSession() {
        return user.getSession();
    }
}
