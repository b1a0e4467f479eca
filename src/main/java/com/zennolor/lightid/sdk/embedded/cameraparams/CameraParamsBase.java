/*
 * Declares an empty base class that the camera parameter loader extends; it adds no fields or
 * methods.
 */
package com.zennolor.lightid.sdk.embedded.cameraparams;

public class CameraParamsBase {
}
