/*
 * Talks to the backend whose base address comes from MyApplication.getHostname(), through the
 * app-wide Volley queue. There are three calls: a GET to getNewDeviceID, a POST to verifyDeviceID
 * with the device id, and a POST to verifyMACAddress with both MAC addresses plus their encrypted
 * forms. Each response is parsed as JSON, and a "status" of 0 is treated as a server-side error
 * carried in a ServerResponse. Any other status is read from the "data" field. Each outcome
 * reaches the caller through its listener, with the result arguments null when an error is set and
 * the error null on success. When the context is the splash screen, the verify calls can show its
 * loading indicator around the request.
 */
package com.jalvavel.model;

import util.Encryptor;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalvavel.activity.SplashScreenActivity;
import com.jalvavel.app.R;
import com.jalvavel.application.MyApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Core {
    /**
     * Callback for getNewDeviceID; deviceId is set only when error is null, and vice versa.
     */
    public interface OnGetNewDeviceIDResponseListener {
        void onEvent(String deviceId, ServerResponse error);
    }

    /**
     * Callback shared by both verifyDeviceID and verifyMACAddress, since both endpoints answer
     * with the same business, player and access token payload.
     */
    public interface OnVerifyDeviceIDResponseListener {
        void onEvent(Business business, Player player, String accessToken, ServerResponse error);
    }

    /**
     * Returns at once after queueing the request; the listener runs later, when Volley delivers
     * the response or the error.
     */
    public static void getNewDeviceID(final Context context, final OnGetNewDeviceIDResponseListener listener) {
        String url;
        url = String.format("%s/getNewDeviceID", MyApplication.getInstance().getHostname());
        Log.i("TAG_DEBUG_URL", "URL: "  + url);
        Request<String> jsonObjectRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            // optInt gives 0 when "status" is missing or not numeric, so a reply
                            // without a status also takes the error branch;
                            // {"status":1,"data":"abc"} instead yields device id "abc".
                            if (obj.optInt("status") == 0) {
                                ServerResponse error = new ServerResponse(obj);
                                if (listener != null) {
                                    listener.onEvent(null, error);
                                }
                            } else {
                                // optString gives "" rather than null when "data" is absent, so a
                                // success can still hand the listener an empty id.
                                String deviceId = obj.optString("data");
                                if (listener != null) {
                                    listener.onEvent(deviceId, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not a JSON object ends up here and is reported as a
                            // localized parse-error message instead of a server error.
                            ServerResponse error = new ServerResponse(context.getString(R.string.error_json_parse));
                            if (listener != null) {
                                listener.onEvent(null, error);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network, timeout and HTTP failures come from Volley and are wrapped with the
                // context so ServerResponse can build its message.
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onEvent(null, serverResponse);
                }
            }
        });
        // Turns off Volley's response cache so every call reaches the server instead of replaying
        // an earlier answer.
        jsonObjectRequest.setShouldCache(false);
        MyApplication.getInstance().addToQueue(jsonObjectRequest);
    }

    public static void verifyDeviceID(final Context context, final String deviceID, final OnVerifyDeviceIDResponseListener listener) {
        // Shorthand that shows the splash-screen progress indicator by default.
        Core.verifyDeviceID(context, deviceID, true, listener);
    }
    public static void verifyDeviceID(final Context context, final String deviceID, final boolean isShowProgress, final OnVerifyDeviceIDResponseListener listener) {
        String url;
        url = String.format("%s/verifyDeviceID", MyApplication.getInstance().getHostname());
        Log.i("TAG_DEBUG_URL", "URL: "  + url);
        // The indicator is only driven when the context is a SplashScreenActivity; from any other
        // context the request runs with no visible progress.
        if (isShowProgress && context instanceof SplashScreenActivity) {
            ((SplashScreenActivity) context).toggleLoading(true);
        }
        Request<String> jsonObjectRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("TAG_DEBUG_DEBUG", "RESPONSE STRING: " + response);
                        // Hides the indicator before parsing, so it is cleared whether the parse
                        // below succeeds or throws.
                        if (isShowProgress && context instanceof SplashScreenActivity) {
                            ((SplashScreenActivity) context).toggleLoading(false);
                        }
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.optInt("status") == 0) {
                                ServerResponse error = new ServerResponse(obj);
                                if (listener != null) {
                                    listener.onEvent(null, null, null, error);
                                }
                            } else {
                                // On success "data" is expected to hold a "business" object, a
                                // "player" object and an "access_token" string; a missing token
                                // arrives as "" from optString.
                                JSONObject data = obj.optJSONObject("data");
                                Business business = Business.convertToObject(data.optJSONObject("business"));
                                Player player = Player.convertToObject(data.optJSONObject("player"));
                                String accessToken = data.optString("access_token");
                                if (listener != null) {
                                    listener.onEvent(business, player, accessToken, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ServerResponse error = new ServerResponse(context.getString(R.string.error_json_parse));
                            if (listener != null) {
                                listener.onEvent(null, null, null, error);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The failure path hides the indicator whenever the context is the splash screen,
                // whatever isShowProgress was.
                if (context instanceof SplashScreenActivity) {
                    ((SplashScreenActivity) context).toggleLoading(false);
                }
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onEvent(null, null, null, serverResponse);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("device_id", deviceID);
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        MyApplication.getInstance().addToQueue(jsonObjectRequest);
    }

    /**
     * Shorthand that shows the splash-screen progress indicator by default.
     */
    public static void verifyMACAddress(final Context context, final String macAddressETH, final String macAddressWIFI, final OnVerifyDeviceIDResponseListener listener) {
        Core.verifyMACAddress(context, macAddressETH, macAddressWIFI, true, listener);
    }

    /**
     * Follows the same request, progress and response flow as verifyDeviceID; only the endpoint
     * and the posted fields differ.
     */
    public static void verifyMACAddress(final Context context, final String macAddressETH, final String macAddressWIFI, final boolean isShowProgress, final OnVerifyDeviceIDResponseListener listener) {
        String url;
        url = String.format("%s/verifyMACAddress", MyApplication.getInstance().getHostname());
        Log.i("TAG_DEBUG_URL", "URL: "  + url);
        if (isShowProgress && context instanceof SplashScreenActivity) {
            ((SplashScreenActivity) context).toggleLoading(true);
        }
        Log.i("TAG_DEBUG_VERIFY", url);
        Request<String> jsonObjectRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("TAG_DEBUG_DEBUG", "RESPONSE STRING: " + response);
                        if (isShowProgress && context instanceof SplashScreenActivity) {
                            ((SplashScreenActivity) context).toggleLoading(false);
                        }
                        try {
                            JSONObject obj = new JSONObject(response);
                            // Status 0, or no status at all, is reported as a server error built
                            // from the JSON body.
                            if (obj.optInt("status") == 0) {
                                ServerResponse error = new ServerResponse(obj);
                                if (listener != null) {
                                    listener.onEvent(null, null, null, error);
                                }
                            } else {
                                JSONObject data = obj.optJSONObject("data");
                                // Parses the payload the same way as verifyDeviceID, so both
                                // verification routes give the listener identical objects.
                                Business business = Business.convertToObject(data.optJSONObject("business"));
                                Player player = Player.convertToObject(data.optJSONObject("player"));
                                String accessToken = data.optString("access_token");
                                if (listener != null) {
                                    listener.onEvent(business, player, accessToken, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ServerResponse error = new ServerResponse(context.getString(R.string.error_json_parse));
                            if (listener != null) {
                                listener.onEvent(null, null, null, error);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof SplashScreenActivity) {
                    ((SplashScreenActivity) context).toggleLoading(false);
                }
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onEvent(null, null, null, serverResponse);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Runs when Volley builds the request body, so the encrypted values are computed
                // at send time and not when the method is called.
                Map<String, String> params = new HashMap<>();
                Log.i("TAG_DEBUG_VERIFY", "mac_address_eth0: " + macAddressETH);
                Log.i("TAG_DEBUG_VERIFY", "mac_address_wifi: " + macAddressWIFI);
                Log.i("TAG_DEBUG_VERIFY", "encrypted_mac_address_eth0: " + Encryptor.encrypt(macAddressETH + context.getString(R.string.private_key)));
                Log.i("TAG_DEBUG_VERIFY", "encrypted_mac_address_wifi: " + Encryptor.encrypt(macAddressWIFI + context.getString(R.string.private_key)));
                params.put("mac_address_eth0", macAddressETH);
                params.put("mac_address_wifi", macAddressWIFI);
                // Each encrypted field is Encryptor.encrypt applied to the MAC address joined with
                // the private_key string resource; the server gets both the plain and the
                // encrypted form of each address.
                params.put("encrypted_mac_address_eth0", Encryptor.encrypt(macAddressETH + context.getString(R.string.private_key)));
                params.put("encrypted_mac_address_wifi", Encryptor.encrypt(macAddressWIFI + context.getString(R.string.private_key)));
                return params;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        MyApplication.getInstance().addToQueue(jsonObjectRequest);
    }


}
