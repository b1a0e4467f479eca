package org.artoolkit.ar.base;

/**
 * Stand-in for the AR library's event interface (the AR library is not served): the events its
 * native side reports to the SDK, in the form the SDK implements and calls them.
 */
public interface AREventListenerInterface {
    void onUpdateMarkerStatus(int status);
    void onSetupARSucceeded();
    void onLoadModelConfSucceeded();
    void onLoadMarkerConfSucceeded();
    void onLoadARConfSucceeded();
    void onLoadARCameraParamSucceeded();
    void onStopARSucceeded();
    void onLostMarker();
    void onFinishARConfDL();
    void onFinishARContentsDL(String arContentsDirPath);
    void onFinishMarkerDataLoading();
    void onFinishModelDataLoading();
    void onFinishMarkerDetection();
    void onDetectedMarkerFirstTime();
    void onBeginARConfDL();
    void onBeginARContentsDL();
    /** @return 1 when the contents were unzipped, -1 on failure */
    int onARUnzipNeeded(String zipFile, String dstDir);
    void onStartMarkerDetection();
    /** Not every listener of the SDK handles this event. */
    default void onStartMarkerDataLoading() {
    }
    void onStartModelDataLoading();
    void onARFailed(int errorCode);
    void onARFinish();
}
