/*
 * Holds one course's name and ID as read from JSON and fetches its resource list. The ID fills the
 * %d slot of the resource URL, so ID 17 gives BASE followed by course/17/resource, and the request
 * carries the session from UllApi in an x-moodle-auth header.
 */
package com.rallelin.ULLMoodle;

import com.android.volley.Request;
import com.android.volley.Response;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CoursesModel extends ErrorModel  implements Serializable{
    private String Name;
    private int ID;

    public int getID() {
        return ID;
    }


    public String getName() {
        return Name;
    }


    public Request<ResourceModel> getResources(UllApi pQueue, Response.Listener<ResourceModel> listener, Response.ErrorListener error, long courseID) {
        String url = ApiConfig.GET_RESOURCES;
        url = url.replace("%d", String.valueOf(ID));
        return pQueue.add(new GsonRequest<ResourceModel>(Request.Method.GET, url, ResourceModel.class, params(pQueue), listener, error));
    }

    protected Map<String, String> params(final UllApi pQueue) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("x-moodle-auth", pQueue.getSession());
        return params;
    }
}
