/*
 * Sets up the host stand-ins inside each Robolectric sandbox before a test: a fresh key store,
 * the vendor boolean at its default, and no scene before the camera.
 */
package com.lge.faceglance.host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class HostSetup implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStore.install();
        VendorResources.vendorBoolean = true;
        FrontCamera.scene = null;
    }
}
