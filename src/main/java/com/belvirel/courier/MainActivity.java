/*
 * Registers the tracking plugin with the Capacitor bridge before the activity initializes.
 */
package com.belvirel.courier;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CourierTrackingPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
