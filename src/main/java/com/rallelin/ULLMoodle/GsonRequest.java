/*
 * Volley request that turns a JSON response into an object of the given class with Gson,
 * optionally after unwrapping one named top-level object. Callers set it up through chained
 * setters (setBody, basicAuth, rootElement) before it is queued, and getHeaders, getBody and
 * getBodyContentType read that state when Volley sends it. Network and SSL failures are re-queued
 * on the queue the request was added to, up to three times, and other failures go straight to the
 * error listener.
 */
package com.rallelin.ULLMoodle;

import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
* A request for a Gson-object.
*/
public class GsonRequest<T> extends Request<T> {

    /**
     * Used only for parsing responses; getBody serializes with its own default Gson.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private Object body;
    private final Class<T> clazz;
    private final Response.Listener<T> listener;
    /**
     * This is either the caller's map from the constructor or one made by basicAuth. When a map
     * was given, basicAuth writes into it, so the caller's map gains the Authorization entry.
     */
    private Map<String, String> headers;
    private RequestQueue queue;
    private Response.ErrorListener errorListener = null;
    private static final int MAX_RETRIES = 3;
    /**
     * Counts re-queues for this request object and is never reset, so one request is sent at most
     * four times.
     */
    private int numRetries = 0;

    String rootElement;

    /**
     * Creates a new request.
     *
     * @param method
     *            the HTTP method to use
     * @param url
     *            URL to fetch the JSON at
     * @param clazz
     *            Relevant class object, for Gson's reflection
     * @param headers
     *            Map of request headers
     */
    public GsonRequest(final int method, final String url, final Class<T> clazz,
            final Map<String, String> headers, final Response.Listener<T> listener,
            final Response.ErrorListener errorListener) {
        super(method, url, null);
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * Convenience constructor that removes need for HTTP method
     */
    public GsonRequest(final String url, final Class<T> clazz,
            final Map<String, String> headers, final Response.Listener<T> listener,
            final Response.ErrorListener errorListener) {
        this(Method.GET, url, clazz, headers, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if(headers != null)
            Log.d("Mafia", headers.keySet().toString());

        // Without headers, Volley's default header map is used.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (body != null) {
            final Gson g = new Gson();
            final String json = g.toJson(body);
            // A set body is sent as the JSON text of the object, and getBodyContentType reports
            // application/json to match.
            return json.getBytes();
        } else {
            return super.getBody();
        }
    }

    public GsonRequest<T> setBody(Object paramBody){
        this.body = paramBody;
        return this;
    }

    @Override
    public String getBodyContentType() {
        return body != null ? "application/json" : super.getBodyContentType();
    }

    @Override
    protected void deliverResponse(final T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(final NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.d("Mafia", "Response received: " + json.length() + " chars");
            // With a root element such as "user", a reply {"user":{...}} is cut down to the inner
            // object before Gson sees it. A missing key or a non-object reply throws
            // JSONException, which becomes a ParseError.
            if(rootElement != null) {
                Log.d("Mafia", "Stripping root element");
                JSONObject obj = new JSONObject(json);
                JSONObject inner = obj.getJSONObject(rootElement);
                json = inner.toString();
            }

            // Cache headers from the reply decide how Volley caches the parsed result.
            return Response.success(gson.fromJson(json, clazz),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (final UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (final JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        } catch (final JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    public GsonRequest<T> basicAuth(final String pUsername, final String pPassword) {
        final Map<String, String> params = new HashMap<String, String>();
        final String creds = String.format("%s:%s", pUsername, pPassword);
        // NO_WRAP keeps the Base64 text on one line, as a header value needs; user "a" and
        // password "b" give "Basic YTpi".
        final String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
        params.put("Authorization", auth);
        if(headers == null)
            headers = params;
        else
            headers.putAll(params);
        return this;
    }

    public GsonRequest<T> rootElement(final String pRoot) {
        this.rootElement = pRoot;
        return this;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        // The queue is kept so deliverError can add this same request again.
        queue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    @Override
    public boolean hasHadResponseDelivered() {
        return false;
    }

    @Override
    public void deliverError(VolleyError error) {
        if(error == null)
            error = new VolleyError("Unknown network error");

        // The queue is known only once setRequestQueue has run; without one, the listener is told
        // here.
        if(queue == null && errorListener != null)
            errorListener.onErrorResponse(error);

        // Network and SSL failures are re-queued up to MAX_RETRIES times
        if((error instanceof NetworkError || (error.getCause() instanceof SSLException)) && numRetries < MAX_RETRIES){
            Log.i("Mafia", "Retrying a request for the " + numRetries + "time");
            numRetries += 1;
            // Re-adding the same object keeps numRetries, so the count carries over between
            // attempts. ParseError and other non-network errors skip this branch and reach the
            // listener.
            queue.add(this);
        } else if(errorListener != null){
            errorListener.onErrorResponse(error);
        }

    }
}
