/*
 * Runs one AR content download from start to finish as a Callable. It creates the AR directory for
 * confUrl and fetches the configuration JSON into it, then reads ARCONTENTS_URL from that JSON. It
 * downloads that zip into a new timestamp-named subdirectory, has the native layer unzip it, and
 * moves the unpacked tree up into the AR directory. Each stage reports its start or finish to
 * NativeWrapper in order, and the first stage that fails ends the chain. Download service errors
 * go to the listener's onStartAr rather than to NativeWrapper.
 */
package com.zennolor.lightid.sdk.embedded.internal.webservice;

import android.net.Uri;

import com.zennolor.lightid.sdk.embedded.WebServiceBase.ServiceException;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase.ArStateListener;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase.ErrorCode;
import com.zennolor.lightid.sdk.embedded.internal.controller.ar.ArFileUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.artoolkit.ar.base.NativeWrapper;
import org.json.JSONObject;

/**
 * Downloads the AR configuration at confUrl, then the content zip, into its AR directory.
 * Progress and failures go to NativeWrapper, and download errors go to the listener. Always
 * returns 1.
 */
class ArContentDownloadTask implements Callable<Integer> {
    private static final String TAG = ArContentDownloadTask.class.getSimpleName();

    /**
     * Configuration URL; it also selects the AR directory through ArFileUtils.getArDirectory and
     * is handed back in onFinishARContentsDL.
     */
    private final String confUrl;
    /**
     * Gets onStartAr only when one of the two downloads throws ServiceException.
     */
    private final ArStateListener callback;

    public ArContentDownloadTask(String confUrl, ArStateListener listener) {
        this.confUrl = confUrl;
        this.callback = listener;
    }

    /**
     * Merges src into dst recursively. Each subdirectory is merged and its emptied source is then
     * deleted; each file replaces any file of the same name in dst by rename. Returns false at the
     * first mkdir, delete or rename that fails, and stops there. When src lists as null (not a
     * directory, or unreadable), dst is left untouched and the result is true.
     */
    private static boolean moveDirectoryContents(File src, File dst) {
        boolean result = true;

        try {
            File[] subfiles = src.listFiles();

            if (subfiles != null) {
                if (!dst.exists()) {
                    result = dst.mkdir();
                }

                // The result test ends the loop before any entry is touched when the mkdir of dst
                // has failed.
                for (int i = 0; i < subfiles.length && result; ++i) {
                    if (subfiles[i].isDirectory()) {
                        result = moveDirectoryContents(subfiles[i],
                                new File(dst.getPath(), subfiles[i].getName()));
                        if (result) {
                            result = subfiles[i].delete();
                        } else {
                            break;
                        }
                    } else {
                        // The existing target is deleted first because File.renameTo is not
                        // guaranteed to replace an existing file.
                        File dstFile = new File(dst.getPath(), subfiles[i].getName());
                        if (dstFile.exists()) {
                            result = dstFile.delete();
                        }
                        if (result) {
                            result = subfiles[i].renameTo(dstFile);
                        } else {
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    @Override
    public Integer call() {
        try {
            NativeWrapper.onBeginARConfDL();

            String dstPath = ArFileUtils.getArDirectory(confUrl);
            File dstDir = new File(dstPath);

            // mkdir creates only the last path element, so the parent of the AR directory must
            // already exist.
            if (!dstDir.exists() && !dstDir.mkdir()) {
                NativeWrapper.onARFailed(-11001);
            } else {
                Uri.Builder path = new Uri.Builder();
                JSONObject confFile = null;
                try {
                    // The empty Uri path leaves confUrl as the full request address; dstDir's path
                    // is passed as the save location.
                    confFile = WebApi.getJsonAndSave(path.build(), confUrl, dstDir.getPath());
                } catch (ServiceException ex) {
                    callback.onStartAr(ErrorCode.fromDownloadErrorForConfig(ex));
                    // Returning here skips NativeWrapper.onARFailed, so a download error is
                    // reported once, through the listener only.
                    return 1;
                }

                if (confFile == null) {
                    NativeWrapper.onARFailed(-11002);
                } else {
                    String contentsUrl = ArFileUtils.getJsonString(confFile, "ARCONTENTS_URL");
                    if (contentsUrl == null || contentsUrl.isEmpty()) {
                        NativeWrapper.onARFailed(-11003);
                    } else {
                        NativeWrapper.onFinishARConfDL();
                        NativeWrapper.onBeginARContentsDL();

                        // A UTC clock with this pattern gives a 14-digit name, from year down to
                        // seconds, so runs started in different seconds use separate
                        // subdirectories.
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        DateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");

                        dateformat.setTimeZone(calendar.getTimeZone());
                        String datetimeStr = dateformat.format(calendar.getTime());

                        // Saves downloaded file in a datetime directory.
                        File contentsDir = new File(dstDir.getPath(), datetimeStr);
                        if (!contentsDir.exists() && !contentsDir.mkdir()) {
                            NativeWrapper.onARFailed(-11004);
                        } else {
                            path = new Uri.Builder();

                            try {
                                WebApi.downloadZip(path.build(), contentsUrl, contentsDir.getPath());
                            } catch (ServiceException ex) {
                                callback.onStartAr(ErrorCode.fromDownloadErrorForContents(ex));
                                return 1;
                            }

                            String filename = WebApi.getFileName(contentsUrl);
                            // matches tests the whole name. For example, content.zip passes, while
                            // .zip (nothing before the dot) and content.zip.tmp fail.
                            if (!filename.matches(".+\\.zip")) {
                                NativeWrapper.onARFailed(-11008);
                            } else {
                                File zipFile = new File(contentsDir.getPath(), filename);
                                if (!zipFile.exists()) {
                                    NativeWrapper.onARFailed(-11008);
                                } else {
                                    // The native unzip signals success only with the value 1; any
                                    // other value counts as failure.
                                    int unzipResult = NativeWrapper.onARUnzipNeeded(zipFile.getPath(),
                                            contentsDir.getPath());
                                    if (1 != unzipResult) {
                                        NativeWrapper.onARFailed(-11006);
                                    } else {
                                        // Moves the unpacked files, and the downloaded zip with
                                        // them, from the timestamp directory into dstDir,
                                        // overwriting same-named content from earlier downloads.
                                        if (!moveDirectoryContents(contentsDir, dstDir)) {
                                            NativeWrapper.onARFailed(-11007);
                                        } else {
                                            NativeWrapper.onFinishARContentsDL(confUrl);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any other exception, including a RuntimeException from the native callbacks, is
            // logged and reported with a failure code of its own.
            Logger.logException(TAG, ex);
            NativeWrapper.onARFailed(-11009);
        }

        // The return value carries no status; outcomes reach callers only through the callbacks
        // above.
        return 1;
    }
}
