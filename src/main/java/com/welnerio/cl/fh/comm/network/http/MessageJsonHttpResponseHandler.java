/*
 * Reduces the JSON response handler's many callbacks to two: succeed gets the whole object when
 * its code field is 200, and fail gets a message in every other case. Successful array or
 * plain-text responses are treated as failures. Failure messages use the error body's message
 * field first, then the exception message, then HTTP plus the status code.
 */
package com.welnerio.cl.fh.comm.network.http;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应答为 {"code":200,...} 时成功，交出整个应答；其他 code、HTTP 或网络错误都是失败，交出消息
 */
public abstract class MessageJsonHttpResponseHandler extends JsonHttpResponseHandler {

    public abstract void succeed(JSONObject json);

    public abstract void fail(String message);

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // optInt gives 0 when code is missing or not numeric, so such responses fail; for example
        // {"code":401,"message":"x"} calls fail("x"), and without a message it calls fail("code
        // 401").
        if (response.optInt("code") == 200) {
            succeed(response);
        } else {
            fail(response.optString("message", "code " + response.opt("code")));
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        fail("unexpected response");
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        fail("unexpected response");
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        fail(errorResponse != null ? errorResponse.optString("message", message(statusCode, throwable)) : message(statusCode, throwable));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        fail(message(statusCode, throwable));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        fail(message(statusCode, throwable));
    }

    private static String message(int statusCode, Throwable throwable) {
        return throwable != null && throwable.getMessage() != null ? throwable.getMessage() : "HTTP " + statusCode;
    }
}
