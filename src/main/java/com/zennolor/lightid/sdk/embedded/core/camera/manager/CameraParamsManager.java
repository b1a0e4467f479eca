package com.zennolor.lightid.sdk.embedded.core.camera.manager;

/**
 * Names the log tag under which CameraParamsLoader writes.
 */
public class CameraParamsManager {
}
