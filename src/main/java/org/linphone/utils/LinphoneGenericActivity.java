/*
 * Every screen built on this class starts LinphoneService in onCreate, right after the base
 * activity's own setup, so the core is requested before the screen's later lifecycle steps.
 */
package org.linphone.utils;

import android.os.Bundle;

import app.base.BaseActivity;

import org.linphone.LinphoneService;

/** Base of the call screens: they need the core, so the service that keeps it is started first. */
public class LinphoneGenericActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinphoneService.ensureStarted();
    }
}
