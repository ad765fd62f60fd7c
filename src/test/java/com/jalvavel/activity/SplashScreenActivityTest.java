/*
 * Robolectric tests that run the splash screen against a local stub server from ServerRule. They
 * cover the startup path of registration, verification, the campaign check and the hand-off to the
 * player, and also the path where the server refuses verification. Each test sets up the activity,
 * then polls with ServerRule.waitFor until the background work has settled. The checks then read
 * shared preferences, the calls the server recorded, and the service and activity intents captured
 * by the application shadow.
 */
package com.jalvavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvavel.application.MyApplication;
import com.jalvavel.service.LoadAdvancedCampaignService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    @Rule public ServerRule server = new ServerRule(8080, false);
    private final MyApplication app = MyApplication.getInstance();
    /**
     * Opens the same preferences file the app writes to, named by getPreferencesName, so the test
     * can read the stored device id.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE);

    @Test
    public void registersVerifiesChecksAndOpensThePlayer() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash finishes itself only once it has handed off, so finishing marks the end of
        // the whole startup chain.
        ServerRule.waitFor(splash::isFinishing);
        assertEquals("device-1", prefs.getString("device_id", ""));
        // The id stored locally must be the one sent for verification, and the token from that
        // step must reach checkCampaign as the AccessToken header.
        assertEquals("device-1", server.server.calls("/verifyDeviceID").get(0).params.get("device_id"));
        assertEquals("token-1", server.server.calls("/checkCampaign").get(0).headers.get("AccessToken"));
        assertEquals("c0000000-0000-4000-8000-000000000001", app.getNextCampaign().getUuid());
        // The shadow hands back started components in order, so the loader service and then the
        // player activity are each taken once.
        assertEquals(LoadAdvancedCampaignService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedVerificationShowsTheServersDetail() throws Exception {
        // Pointing the hostname preference at the stub server sends verification through
        // /verifyMACAddress, which answers with a refusal.
        prefs.edit().putString("server_setting_hostname", server.server.getBaseUrl()).commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The message view is the second child of the layout's root view, so this lookup depends
        // on the splash layout's child order.
        TextView message = (TextView) ((ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // The refusal arrives asynchronously; an empty text means the answer has not been shown
        // yet.
        ServerRule.waitFor(() -> message.length() > 0);
        assertEquals("This device has no licence", message.getText().toString());
        assertEquals(1, server.server.calls("/verifyMACAddress").size());
        // Null means nothing was launched, so the splash stays on screen after a refusal.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
