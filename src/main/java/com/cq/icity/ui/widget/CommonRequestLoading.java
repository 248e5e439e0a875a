/*
 * Sends form-encoded POST requests through a Volley queue while a frameless loading dialog is
 * shown. The URL comes from a string resource and the body from the given parameter map. A
 * response dismisses the dialog and passes the body to the callback. An error dismisses the dialog
 * and shows a network-failure toast without calling the callback. Cancelling the dialog cancels
 * the queued requests.
 */
package com.cq.icity.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cq.icity.R;
import com.cq.icity.listener.VolleyCallback;

import java.util.Map;

public class CommonRequestLoading {

    private RequestQueue queue;

    private Context context;

    private Dialog loadMask;

    public CommonRequestLoading(Context context, RequestQueue queue) {
        super();
        this.queue = queue;
        this.context = context;
        loadMask = new Dialog(context, R.style.ThemeDialogFrameless);
        loadMask.setContentView(R.layout.layout_loading_dialog);
        // The back key can cancel the dialog, but touching outside it cannot, so a stray tap does
        // not abort the request.
        loadMask.setCancelable(true);
        loadMask.setCanceledOnTouchOutside(false);
        // Backing out of the dialog also cancels the requests, and Volley delivers no response for
        // a cancelled request, so the callback does not fire.
        loadMask.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                cancelRequest();

            }
        });
    }

    public void sendRequest(int urlResId, final Map<String, String> paramsMap,
                            final VolleyCallback volleyCallback) {
        loadMask.show();
        sendRequestForResult(urlResId, paramsMap,volleyCallback);
        // Logs after the request is queued, resolving the URL again from the same resource id.
        Log.i("single","请求的参数----url:"+context.getResources().getString(urlResId)+"\nmap"+paramsMap.toString());
    }

    public void cancelRequest() {
        // The filter accepts every request, so this cancels everything in the queue, not only
        // requests this class added.
        queue.cancelAll(new RequestQueue.RequestFilter() {

            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        if (loadMask.isShowing()) {
            loadMask.cancel();
        }
    }

    private void sendRequestForResult(int urlResId,
                                      final Map<String, String> paramsMap, final VolleyCallback callback) {
        StringRequest sendedRequest = new StringRequest(
                Request.Method.POST, context.getResources().getString(urlResId),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("single","返回的参数"+response);
                        try {
                            if (loadMask.isShowing()) {
                                // dismiss, not cancel: cancel would fire the cancel listener set
                                // in the constructor, which runs cancelRequest.
                                loadMask.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs even if dismissing the dialog threw, because that failure is caught
                        // above.
                        callback.success(response);
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (loadMask.isShowing()) {
                        loadMask.dismiss();
                    }
                    // The toast is the only report of the failure; the callback is never told
                    // about errors.
                    DialogUtils.showToast(context, context.getResources()
                            .getString(
                                    R.string.oprate_fail_check_net_text));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }) {
            // Volley form-encodes the returned map as the POST body.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return paramsMap;
            }
        };
        // The first attempt times out after 20 s. With a backoff multiplier of 1.0, Volley adds
        // the current timeout to itself on each retry, so a retry waits 40 s.
        sendedRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                1.0f));

        queue.add(sendedRequest);
        // A failure to show the dialog is printed and does not undo the request already queued.
        try {
            loadMask.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
