package com.belvirel.courier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchRegistersThePluginAndTheWebLayerReachesIt() throws Exception {
        Device device = new Device().launch();
        MainActivity activity = (MainActivity) device.activity;
        assertSame(CourierTrackingPlugin.class, activity.getBridge().getPlugin("CourierTracking").getInstance().getClass());

        JSONObject reply = device.call("getStatus", new JSONObject());
        assertEquals(true, reply.getBoolean("success"));
        assertEquals(false, reply.getJSONObject("data").getBoolean("running"));
    }
}
