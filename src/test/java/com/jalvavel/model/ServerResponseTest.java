/*
 * Checks how ServerResponse turns Volley errors and server error bodies into a code and a detail
 * message, comparing against the app's string resources from the Robolectric application.
 */
package com.jalvavel.model;

import static org.junit.Assert.assertEquals;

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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerResponseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void assertMaps(VolleyError error, int id) {
        // The error's class name labels any failing assertion.
        assertEquals(error.getClass().getSimpleName(), context.getString(id), new ServerResponse(context, error).getDetail());
    }

    @Test
    public void eachVolleyErrorGetsItsMessage() {
        assertMaps(new TimeoutError(), R.string.error_network_timeout);
        // In Volley, NoConnectionError is a subclass of NetworkError, yet it is expected to get
        // the timeout message and not the network one.
        assertMaps(new NoConnectionError(), R.string.error_network_timeout);
        assertMaps(new AuthFailureError(), R.string.error_auth_failure);
        assertMaps(new ServerError(), R.string.error_server);
        assertMaps(new NetworkError(), R.string.error_network);
        assertMaps(new ParseError(), R.string.error_json_parse);
    }

    @Test
    public void anErrorBodyGivesItsCodeAndDetail() throws Exception {
        // The numeric code 3500 is read back as the string "3500".
        ServerResponse res = new ServerResponse(new JSONObject("{\"status\":0,\"error\":{\"code\":3500,\"detail\":\"Session expired\"}}"));
        assertEquals("3500", res.getCode());
        assertEquals("Session expired", res.getDetail());
        // A status 0 body without an error object falls back to a fixed English message.
        assertEquals("Service Unavailable! Please contact administrator", new ServerResponse(new JSONObject("{\"status\":0}")).getDetail());
    }
}
