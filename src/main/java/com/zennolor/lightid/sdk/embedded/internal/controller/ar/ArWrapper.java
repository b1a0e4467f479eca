/*
 * Drives a native AR module through NativeWrapper using only static state, so there is one AR
 * session per process. The expected order is setFrameParams, then setup, then initialize and
 * startAr. Frames then arrive through sendVideoFrame and drawing happens in the renderer that
 * setup installs, and stop ends the session. setup registers a listener that forwards each native
 * event to the caller's listener. It also creates an ARContents directory under the app files
 * directory, and each reset gets a fresh timestamp-named session directory inside it. The volatile
 * flags are shared by the camera thread, the GL thread and the stop thread: frame input and
 * rendering turn on when marker detection starts, running turns on only when startAr succeeds, and
 * failed stops all native calls after an unexpected error code.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.ar;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Process;

import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.internal.webservice.WebApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.artoolkit.ar.base.AREventListenerInterface;
import org.artoolkit.ar.base.NativeWrapper;
import org.json.JSONException;
import org.json.JSONObject;

public class ArWrapper {
	
	private static final String TAG = ArWrapper.class.getSimpleName();
	/**
	 * Frame geometry. Only setFrameParams writes these values and only initialize reads them, so
	 * setFrameParams must run before initialize for the native module to receive them.
	 */
	private static int frameWidth, frameHeight, rowStride, pixelStride, offsetX, offsetY;
	/** Flag for native module controlling (true:OpenGL rendering available when camera frame received.) */
	private static volatile boolean running;
	/**
	 * Absolute path of the app files directory, set by setup and reset to null when the temp
	 * directory cannot be created.
	 */
	private static String filesDir = "";
	/**
	 * Stays empty until setup succeeds. While it is empty, getContentsDir throws and
	 * resetDirectories returns at once.
	 */
	private static String arContentsPath = "";
	/**
	 * Cached by getSessionDir. An empty value makes the next call build a new timestamped path,
	 * and resetDirectories empties it on purpose.
	 */
	private static String sessionDir = "";
	
	/** Flag for native module controlling (true:AR has been setup) */
	private static volatile boolean initialized;
	/** Flag for fail checking(true:Native module has been failed.) */
	private static volatile boolean failed;
	/**
	 * The caller's listener. The forwarding listener in setup reads this field on each event, so
	 * the most recent setup call decides where events go.
	 */
	private static AREventListenerInterface arListener;
	/** Flag for rendering controlling */
	private static volatile boolean renderEnabled;
	/** Flag for native module controlling */
	private static volatile boolean frameInputEnabled;

	/**
	 * Serializes initialize, startAr and StopTask.call, so the native stop cannot run in the
	 * middle of a native init or start. The running checks in initialize and startAr happen before
	 * the lock is taken.
	 */
	private static Object lock = new Object();
	
    /**
     * Gets the long value from JsonObject. Returns -1 if failed.
     * @param jsonObject	source JSON object
     * @param name			name of value
     * @return	long value
     */
	protected static long getLongOrDefault(JSONObject jsonObject, String name){
		// Any failure falls back to -1 because every exception is caught: a missing key, a
		// non-numeric value or a null object. loadConfig treats any negative value as invalid.
		long ret = -1;
		try{
			ret = jsonObject.getLong(name);
		}catch(Exception e){
		}
		return ret;
	}

	/**
	 * Deletes children before their directory, because File.delete fails on a non-empty directory.
	 * Each recursive call catches and logs its own exception, so the loop in the parent still
	 * tries the remaining siblings.
	 */
	private static void deleteRecursively(File file) {
		try {
			if (!file.exists()) return;
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				// 子ディレクトリも再帰的に
				File[] children = file.listFiles();
				for (int i = 0; i < children.length; i++) deleteRecursively(children[i]);
				file.delete();
			}
		} catch (Exception e) {
			Logger.logException(TAG, e);
		}
		return;
	}

  /**
   * Sends video frame to native module.
   * @param data               camera frame data
   * @param srcFormat          source frame image format
   * @param width              source frame width
   * @param height             source frame height
   * @param rowStride          source frame rowStride
   * @param pixelStride        source frame pixelStride
   * @param outFormat          target frame image format
   * @param offsetX            source frame offset_x
   * @param offsetY            source frame offset_y
   */
	public static void sendVideoFrame(byte[] data,int srcFormat, int width, int height, int rowStride, int pixelStride, int outFormat, int offsetX, int offsetY) {
		// Three guards are checked in order: frameInputEnabled (set when marker detection starts),
		// running (set by startAr) and failed. If any guard blocks, the frame is dropped silently.
		if (!frameInputEnabled) return;

		if (!running) return;
		// if native module has failed, does not pass any validate processing to native module.
		if (failed) return;

		int errorCode;
    // When the formats differ, the stride-aware native call converts the buffer using the given
    // geometry. Otherwise only the raw buffer is passed on and the geometry arguments go unused.
    if(srcFormat != outFormat) {
			errorCode = NativeWrapper.nativeVideoFrameWithStrideInfo(data, srcFormat, width, height, rowStride, pixelStride, outFormat, offsetX, offsetY);
    } else {
      errorCode = NativeWrapper.nativeVideoFrame(data);
    }
		
		// Codes 1, -1001, -1002, -1003 and -1005 let frames keep flowing. Any other code sets
		// failed, so later frames and draws are skipped, and then the failure is reported through
		// NativeWrapper.onARFailed.
		if (errorCode == 1
				|| errorCode == -1001
				|| errorCode == -1002
				|| errorCode == -1003
				|| errorCode == -1005) {
			// these codes are not treated as failures
			return;
		}else{
			failed = true;
			NativeWrapper.onARFailed(errorCode);
			return;
		}
	}

  /**
   * Sets the frame parameters with offset y of 0.
   */
  public static boolean setFrameParams(int width, int height, int rowStride, int pixelStride, int offsetX){
		// Delegates with offsetY fixed at 0.
		return setFrameParams(width,height,rowStride,pixelStride,offsetX,0);
	}

  /**
   * Sets the frame parameters passed to the native module on initialization.
   */
  public static boolean setFrameParams(int width, int height, int rowStride, int pixelStride, int offsetX, int offsetY){
    // The values are only stored here, and the method always returns true. They reach the native
    // module on the next initialize.
    ArWrapper.frameWidth = width;
		ArWrapper.frameHeight = height;
		ArWrapper.rowStride = rowStride;
		ArWrapper.pixelStride = pixelStride;
		ArWrapper.offsetX = offsetX;
		ArWrapper.offsetY = offsetY;
		return true;
	}

  /**
   * Sets up the native module, the working directories and the renderer of the view.
   */
  public static boolean setup(final Context context, GLSurfaceView glSurfaceView, AREventListenerInterface listener){
	// A null view returns false before any state changes. Otherwise the previous listener is
	// replaced at once.
	if (glSurfaceView == null) return false;

	try {
		arListener = listener;

		// Each callback forwards to arListener with a null check, so native events with no
		// listener registered are dropped.
		NativeWrapper.setListener(new AREventListenerInterface() {
			@Override
			public void onUpdateMarkerStatus(int status) {
				if (null != arListener) arListener.onUpdateMarkerStatus(status);
			}
			@Override
			public void onSetupARSucceeded() {
				if (null != arListener) arListener.onSetupARSucceeded();
			}
			@Override
			public void onLoadModelConfSucceeded() {
				if (null != arListener) arListener.onLoadModelConfSucceeded();
			}
			@Override
			public void onLoadMarkerConfSucceeded() {
				if (null != arListener) arListener.onLoadMarkerConfSucceeded();
			}
			@Override
			public void onLoadARConfSucceeded() {
				if (null != arListener) arListener.onLoadARConfSucceeded();
			}
			@Override
			public void onLoadARCameraParamSucceeded() {
				if (null != arListener) arListener.onLoadARCameraParamSucceeded();
			}
			@Override
			public void onStopARSucceeded() {
				if (null != arListener) arListener.onStopARSucceeded();
			}
			@Override
			public void onLostMarker() {
				if (null != arListener) arListener.onLostMarker();
			}
			@Override
			public void onFinishARConfDL() {
				if (null != arListener) arListener.onFinishARConfDL();
			}
			@Override
			public void onFinishARContentsDL(String arContentsDirPath) {
				if (null != arListener) arListener.onFinishARContentsDL(arContentsDirPath);
			}
			@Override
			public void onFinishMarkerDataLoading() {
				if (null != arListener) arListener.onFinishMarkerDataLoading();
			}
			@Override
			public void onFinishModelDataLoading() {
				if (null != arListener) arListener.onFinishModelDataLoading();
			}
			@Override
			public void onFinishMarkerDetection() {
				if (null != arListener) arListener.onFinishMarkerDetection();
			}
			@Override
			public void onDetectedMarkerFirstTime() {
				if (null != arListener) arListener.onDetectedMarkerFirstTime();
			}
			@Override
			public void onBeginARConfDL() {
				if (null != arListener) arListener.onBeginARConfDL();
			}
			@Override
			public void onBeginARContentsDL() {
				if (null != arListener) arListener.onBeginARContentsDL();
			}
			@Override
			public int onARUnzipNeeded(final String zipFile,final String dstDir) {
				// With no listener, the unzip request is answered with -1.
				if (null != arListener) return  arListener.onARUnzipNeeded(zipFile, dstDir); else return -1;
				}
			@Override
			public void onStartMarkerDetection() {
				if (null != arListener) arListener.onStartMarkerDetection();
				
				// Marker detection start is the only place shown that turns on frame input and
				// rendering. Until then, sendVideoFrame drops frames and onDrawFrame only clears
				// the buffers.
				frameInputEnabled = true;
				renderEnabled = true;
			}
			@Override
			public void onStartMarkerDataLoading() {
				if (null != arListener) arListener.onStartMarkerDataLoading();
			}
			@Override
			public void onStartModelDataLoading() {
				if (null != arListener) arListener.onStartModelDataLoading();
			}
			@Override
			public void onARFailed(final int errorCode) {
				// stop passing frames to native module and rendering.
				frameInputEnabled = false;
				// Clearing all three flags stops both frame input and drawing. running comes back
				// only through a later successful startAr.
				renderEnabled = false;
				running = false;

				failed = false;

				if (null != arListener) arListener.onARFailed(errorCode);
			}
			@Override
			public void onARFinish() {
				if (null != arListener) arListener.onARFinish();
			}
		});

		NativeWrapper.setARView(glSurfaceView);
		
		filesDir = context.getFilesDir().getAbsolutePath();
		
		// If the temp directory is missing and mkdirs fails, setup returns false. In that case
		// arContentsPath keeps its previous value, and the renderer has not been installed.
		File tempDirectory = new File(filesDir, "temp/");
		if (!tempDirectory.exists()) {
			if (!tempDirectory.mkdirs()) {

				filesDir = null;
				
				return false;
			}
		}
		// Ends with a slash because getSessionDir appends the 14-character yyyyMMddHHmmss stamp
		// directly. For files directory /x/files, the path is /x/files/temp/ARContents/ and a
		// session is /x/files/temp/ARContents/ followed by the stamp.
		arContentsPath = tempDirectory.getPath() + "/ARContents/";

		// delete all session directories under arContent directory before initializing native module.
		resetDirectories();
		
		// Draws the GL surface above other views. Together with the transparent holder format and
		// the 8-bit alpha config, this lets uncovered pixels show what lies underneath.
		glSurfaceView.setZOrderOnTop(true);
        
		// native module setting
		glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);

        glSurfaceView.setRenderer(new GLSurfaceView.Renderer() {

			@Override
			public void onDrawFrame(GL10 gl) {
				// While rendering is disabled, the color and depth buffers are cleared each frame
				// instead of drawing through the native module.
				if (!renderEnabled) {
					gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
					return;
				}

				if (!running) return;

				// if native module has failed, does not pass any validate processing to native module.
				if (failed) return;

				int errorCode = NativeWrapper.drawFrame();

				// Codes -1101 and -801 are ignored and 1 is success. Any other code sets failed
				// and reports it, which stops both drawing and frame input.
				if (errorCode == -1101
						|| errorCode == -801) {
					// these codes are not treated as failures
					return;
				}

				if (errorCode != 1) {
					failed = true;
					NativeWrapper.onARFailed(errorCode);
				}
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				// The surface size is forwarded even when AR is not running, unlike
				// onSurfaceCreated, which is skipped until running is set.
				NativeWrapper.nativeSurfaceChanged(width, height);
			}

			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				if (!running) return;

				NativeWrapper.nativeSurfaceCreated();
			}

       });
	} catch (Exception e) {
		// Any exception during setup is logged and turns into false. Fields already assigned, such
		// as the listener and the paths, keep their new values.
		Logger.logException(TAG, e);		
		return false;
	}
	
	return true;
  }

	/**
	 * Returns true only when the per-marker directory exists and holds all three data files that
	 * initialize passes to the native module.
	 */
	public static boolean hasDataFiles(String markerDataFileURL) {
		File dataDir = new File(getDataDir(markerDataFileURL));
		if (dataDir.exists()) {
			File camParamFile = new File(dataDir.getPath(), "camera_para.dat");
			File markersFile = new File(dataDir.getPath(), "markers.dat");
			File modelsFile = new File(dataDir.getPath(), "models.dat");

			if (camParamFile.exists() && markersFile.exists() && modelsFile.exists()) {
				// if all data file exist, succeed to get ar session from directory.
				return true;
			}
		}

		return false;
	}

	protected static String toFileName(String markerDataFileURL) {

		return WebApi.getFileName(markerDataFileURL);
	}

	public static String getStringOrEmpty(JSONObject jsonObject, String name) {
		String ret = "";
		try {
			ret = jsonObject.getString(name);
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Example: if the file name for the URL is marker.json, the result is the session directory
	 * plus /marker. The result is an empty string when the session path or the id is empty, or
	 * when getContentsDir throws because setup has not run.
	 */
	public static String getDataDir(String markerDataFileURL) {
		String dataDir = "";

		try {
			String sessionDir = getSessionDir();
			// The marker id is the file name without its ".json" extension.
			String markerId = toFileName(markerDataFileURL).replaceAll("\\.json$", "");

			if (0 < sessionDir.length() && 0 < markerId.length()) {
				dataDir = new File(sessionDir, markerId).getPath();
			}
		} catch (Exception e) {
			Logger.logException(TAG, e);
		}

		return dataDir;
	}

	/**
	 * Reads a JSON file named after the directory itself; for example, .../marker reads
	 * .../marker/marker.json. It returns false when the directory, the file or a valid timeout is
	 * missing, and when reading or parsing fails.
	 */
	protected static boolean loadConfig(String arContentsDir) {
		File arContentsDirectory = new File(arContentsDir);

		if (arContentsDirectory.exists()) {
			File dconfFile = new File(arContentsDir, arContentsDirectory.getName() + ".json");
			if (dconfFile.exists()) {
				try {
					InputStream in = new FileInputStream(dconfFile.getPath());
					byte[] data = new byte[in.available()];
					in.read(data);
					in.close();

					// A missing or non-numeric timeout gives -1 and is rejected. Larger values are
					// capped at 3600000 ms, so 5000000 becomes 3600000.
					long valueAR_DISPLAYTIMEOUTMSEC = getLongOrDefault(new JSONObject(new String(data)), "AR_DISPLAYTIMEOUTMSEC");
					if (0L > valueAR_DISPLAYTIMEOUTMSEC) return false;

					if (3600000L < valueAR_DISPLAYTIMEOUTMSEC) {
						valueAR_DISPLAYTIMEOUTMSEC = 3600000L;
					}
					NativeWrapper.setDisplayTimeout(valueAR_DISPLAYTIMEOUTMSEC);

					// The config-success event fires only after the timeout has been handed to the
					// native module.
					NativeWrapper.onLoadARConfSucceeded();

					return true;
				} catch (FileNotFoundException e) {
					Logger.logException(TAG, e);
				} catch (IOException e) {
					Logger.logException(TAG, e);
				} catch (JSONException e) {
					Logger.logException(TAG, e);
				}
			}
		}

		return false;
	}

	public static int initialize(String markerDataFileURL) {
		// Returns -10101 while running without touching state. Otherwise it clears failed under
		// the lock, so a new session starts without the failure guard.
		if (running) return -10101;

		synchronized (lock) {
			failed = false;

			// If the config does not load, -11002 is returned before any native call, and
			// initialized keeps its old value.
			String modelJsonDir = getDataDir(markerDataFileURL);
			
			// dconfロード
			if (!loadConfig(modelJsonDir)) return -11002;
			
			// get data files
			File camparamFile = new File(modelJsonDir, "camera_para.dat");
			File markerFile = new File(modelJsonDir, "markers.dat");
			File modelFile = new File(modelJsonDir, "models.dat");

            // initialize native modules
			int ret = NativeWrapper.nativeVideoInitWithFormat(camparamFile.getPath(), markerFile.getPath(), modelFile.getPath(), frameWidth, frameHeight, rowStride, pixelStride, offsetX, offsetY); 

			// Set whatever the native return code is. startAr checks only this flag, not ret.
			initialized = true;

			return ret;
		}
	}

	public static void resetDirectories() {
		try {
			// Before setup this returns early. Otherwise it deletes the whole ARContents tree,
			// including earlier sessions, and recreates it. It then clears sessionDir so that
			// getSessionDir makes and caches a new timestamped directory.
			if (arContentsPath.length() == 0) return;
			
			String arContentsDir = getContentsDir();
			File arContentsDirectory = new File(arContentsDir);

			if (arContentsDirectory.exists()) deleteRecursively(arContentsDirectory);
			arContentsDirectory.mkdir();
			
			sessionDir = "";
			
			String currentSessionDir = getSessionDir();
			File currentSessionDirectory = new File(currentSessionDir);
			if (!currentSessionDirectory.exists()) {
				currentSessionDirectory.mkdir();
			}
		} catch (Exception e) {
			Logger.logException(TAG, e);
		}
	}

	/**
	 * Gets ARContents folder path.
	 * @return	folder path
	 */
	protected static String getContentsDir() {
		// Callers getDataDir and resetDirectories catch this exception and log it.
		if (arContentsPath.length() == 0) {
			throw new RuntimeException("L13ARWrapper is not Initialized!!");
		}

		return arContentsPath;
	}

	protected static String getSessionDir() {
		if (sessionDir.length() == 0) {
			// The stamp uses UTC and has one-second resolution. It is computed only when the cache
			// is empty.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			sdf.setTimeZone(calendar.getTimeZone());
			String fileName = sdf.format(calendar.getTime());
			sessionDir = getContentsDir() + fileName;
		}

		return sessionDir;
	}

  /**
   * Gets AR running state.
   * @return	true:AR is running  false:AR is stopped
   */
	public static boolean isRunning() {
		return running;
	}

	public static int startAr() {
		// Returns -10201 when already running and -10202 when initialize has not run. Otherwise it
		// returns the native result, and running is set only when that result is 1.
		if (running) return -10201;

		synchronized (lock) {
			int startARResult;
			if (initialized) {
				startARResult = NativeWrapper.startAR();
				if (1 == startARResult) {
					running = true;
				}
			} else {
				startARResult = -10202;
			}
			return startARResult;
		}
	}

	/**
	 * Rendering and frame input stop at once on the calling thread. When initialized, the native
	 * stop runs on a one-shot executor, and shutdown lets that submitted task finish. When not
	 * initialized, the flags are reset and the stop event is reported on the caller's thread.
	 */
	public static void stop() {
		// render stop
		renderEnabled = false;

		// stop passing frames to native module
		frameInputEnabled = false;

		if (initialized) {
			// stop the native module on another thread
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			try {
				executorService.submit(new StopTask());
			} catch (Exception e) {

			} finally {
				executorService.shutdown();
			}
		} else {
			running = false;
			failed = false;
			NativeWrapper.onStopARSucceeded();
		}
	}

	/**
	 * While holding lock, the task waits 200 ms, raises its own thread to display priority, then
	 * stops the native module. An exception from those steps is swallowed, leaving initialized
	 * true, yet running and failed are still cleared and the stop event still fires. The returned
	 * 1 is not read, because stop discards the Future.
	 */
	static class StopTask implements Callable<Integer> {

		public StopTask() {
		}

		@Override
		public Integer call() {
			synchronized (lock) {
				try {
					Thread.sleep(200);
					Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

					// stop native modules
					NativeWrapper.stopAR();
					initialized = false;
				} catch (Exception e) {
				}

				running = false;
				failed = false;

				NativeWrapper.onStopARSucceeded();
			}
			return 1;
		}
	}

	
}
