/*
 * Static entry points into WMDecoder: init, per-frame setImage returning a WMResult or null, and
 * uninit.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

class WMNativeCore {

    public static native void init();

    public static native WMResult setImage(byte[] imageData, int width, int height, long timeInMillis);

    public static native void uninit();

}
