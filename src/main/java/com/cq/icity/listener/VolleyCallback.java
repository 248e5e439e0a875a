/*
 * Callback that receives a request's response body as a string.
 */
package com.cq.icity.listener;

public interface VolleyCallback {
    public void success(String response);
}
