package com.zennolor.lightid.sdk.embedded.internal.controller.driver.cameradriver;

import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase;

/**
 * CameraDriverException is a class for exception of camera.
 */
class CameraDriverException extends Exception {
    /**
     * ResultCode of Exception
     */
    CameraControllerBase.ErrorCode result;
}
