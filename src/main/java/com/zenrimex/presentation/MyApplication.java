/*
 * Application subclass that, after ControlsApplication's own startup, sets a fixed base URL on the
 * shared AdManager instance.
 */
package com.zenrimex.presentation;

import app.connection2.AdManager;
import app.connection2.ControlsApplication;

public final class MyApplication extends ControlsApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        final String ref = "https://vendor.example";
        AdManager.INSTANCE.setBaseUrl(ref);
    }
}
