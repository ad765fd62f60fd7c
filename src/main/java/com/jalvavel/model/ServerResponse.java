/*
 * Carries an error code and a user-facing detail message. It can be built from a plain message,
 * from a code and message, from a JSON body with an "error" object, or from a Volley error. The
 * first two constructors replace a null or empty detail with a fixed fallback text. The JSON
 * constructor uses the same text when the "error" object is missing.
 */
package com.jalvavel.model;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.jalvavel.app.R;

import org.json.JSONObject;

public class ServerResponse {
    public static final int SESSION_TIMEOUT = 3500;


    private String code = "";
    private String detail = "";

    /**
     * Code stays "" here; only the detail is supplied or replaced by the fallback.
     */
    public ServerResponse(String detail) {
        this.detail = detail;
        if (detail == null || detail.equals(""))
            this.detail = "Service Unavailable! Please contact administrator";
    }

    public ServerResponse(String code, String detail) {
        this.code = code;
        this.detail = detail;
        if (detail == null || detail.equals(""))
            this.detail = "Service Unavailable! Please contact administrator";
    }

    /**
     * Expects a body shaped like {"error":{"code":...,"detail":...}}. When the error object exists
     * but lacks a key, optString gives "" and no fallback text is applied.
     */
    public ServerResponse(JSONObject jsonObject) {
        JSONObject errorObj = jsonObject.optJSONObject("error");
        if (errorObj == null) {
            code = "";
            detail = "Service Unavailable! Please contact administrator";
        } else {
            code = errorObj.optString("code");
            detail = errorObj.optString("detail");
        }
    }

    /**
     * Maps the Volley error subclass to a string resource. Errors matching none of the branches
     * leave both code and detail as "".
     */
    public ServerResponse(Context context, VolleyError volleyError) {
        int messageId = 0;
        // Volley's NoConnectionError is a subclass of NetworkError, so this test must come before
        // the NetworkError branch or a lost connection would get the generic network message.
        if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
            messageId = R.string.error_network_timeout;
        } else if (volleyError instanceof AuthFailureError) {
            messageId = R.string.error_auth_failure;
        } else if (volleyError instanceof ServerError) {
            messageId = R.string.error_server;
        } else if (volleyError instanceof NetworkError) {
            messageId = R.string.error_network;
        } else if (volleyError instanceof ParseError) {
            messageId = R.string.error_json_parse;
        }
        if (messageId != 0) {
            detail = context.getString(messageId);
        }
    }

    public String getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
