/*
 * Holds one app-wide Volley request queue and sends GET requests through it as Utf8StringRequest
 * objects.
 */
package nl.quabeno.lowcost.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

public class AsyncHttpHelper {

    private static RequestQueue queue;

    /**
     * Must run before get, because until then queue is null and get throws NullPointerException;
     * each call replaces the held queue.
     */
    public static void setQueue(Context ctx) {
        queue = Volley.newRequestQueue(ctx);
    }

    public static void get(String url, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        queue.add(new Utf8StringRequest(url, successListener, errorListener));
    }

    public static RequestQueue getQueue() {
        return queue;
    }
}
