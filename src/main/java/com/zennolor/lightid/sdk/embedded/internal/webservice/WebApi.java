/*
 * Static helpers that send GET and POST requests through HttpRequest and build each target URL by
 * appending a Uri's path to a base URL. They turn HTTP and parse failures into
 * WebServiceBase.ServiceException. The authenticated calls add a bearer token and an SDK version
 * header. When the resulting exception reports unauthorized, they call deactivate on the
 * authenticator before rethrowing. The unauthenticated GETs either return parsed JSON, also save
 * the body to a .json file, or stream the body straight to a file named from the base URL's last
 * segment. @SneakyThrows lets the authenticated methods throw the checked ServiceException without
 * declaring it.
 */
package com.zennolor.lightid.sdk.embedded.internal.webservice;

import android.net.Uri;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.WebServiceBase;
import com.zennolor.lightid.sdk.embedded.internal.feedback.HttpRequest;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Class to perform Web API GET and POST requests.
 */

public class WebApi {
    private static final String TAG = WebApi.class.getSimpleName();  // Log identifier

    public static String getFileName(String fileUrl){
        String sResult = "";
        try{
            String[] aStr = fileUrl.split("/");
            sResult = aStr[aStr.length-1];
            int nIdx = sResult.indexOf("?");
            if(-1 < nIdx) {
                sResult = sResult.substring(0, nIdx);
            }
        }catch(Exception e){
            sResult = "";
        }
        return sResult;
    }

    /**
     * Adds a "/" only when neither side supplies one, so "/data" and "a.zip" give "/data/a.zip".
     * When both sides have a slash, the result keeps both, as in "/data/" and "/a.zip" giving
     * "/data//a.zip".
     */
    private static String joinUrl(String url, String urlEx) {

        String targetUrl;

        if (!url.endsWith("/") && !urlEx.startsWith("/")) {
            targetUrl = url + "/" + urlEx;
        } else {
            targetUrl = url + urlEx;
        }

        return targetUrl;
    }

    static JSONObject getJson(Uri uri, String url) throws WebServiceBase.ServiceException{

        String response;

        // Only the Uri's path is appended; any query on the Uri is not sent by this method.
        String targetUrl = url + uri.getPath();
        HashMap<String, String> rheadList = new HashMap<>();
        try{
            Logger.log(Logger.LogLevel.INFO, TAG,"DownloadServer(GET) Call [URL:%s]", targetUrl);
            HttpRequest httpRequest = new HttpRequest(targetUrl, rheadList);
            response = httpRequest.fetchString();
            Logger.log(Logger.LogLevel.INFO, TAG,"DownloadServer(GET) Call End [Response:%s]", response);
        }catch(HttpRequest.HttpException e){
            Logger.log(Logger.LogLevel.WARN, TAG,"DownloadServer(GET) Call Error [Status:%s]", e.getStatusCode());
            throw new WebServiceBase.ServiceException(e);
        }
        try{
            return new JSONObject(response);

        }catch(Exception e){

            Logger.logException(TAG, e);
            throw new WebServiceBase.ServiceException(e);
        }
    }

    static JSONObject getJsonWithAuth(final Uri uri, final String url, final Authenticator
            authenticator) {
        // Delegates with an empty header map, so only the token and SDK version headers are sent.
        return getJsonWithHeaders(uri, url, authenticator, Collections.<String, String>emptyMap());
    }

    /**
     * Returns parsed JSON from an authenticated GET. An HTTP error becomes a ServiceException, and
     * if that exception reports unauthorized the authenticator is deactivated first.
     */
    @SneakyThrows
    static JSONObject getJsonWithHeaders(final Uri uri, final String url, final Authenticator
            authenticator, Map<String, String> additionalHeaders) {

        String response;

        final String query = uri.getEncodedQuery();
        String targetUrl = url + uri.getPath();

        // Test查询参数
        if (!StringUtils.isEmpty(query)) {
            // getEncodedQuery keeps percent-encoding, so the query is appended exactly as encoded
            // in the Uri.
            targetUrl += "?" + query;
        }

        final Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("X-LIDPF-Authorization", String.format("Bearer %s", authenticator.getToken()));
        requestHeaders.put("X-LIDPF-SDKVersion", "1.6.100");
        // Extra headers are added last, so one with the same key replaces the default. HashMap
        // keys are case-sensitive, so a differently cased name is sent as a separate header.
        requestHeaders.putAll(additionalHeaders);
        try{
            Logger.log(Logger.LogLevel.INFO, TAG,"Web API(GET) Call [URL:%s]", targetUrl);
            final HttpRequest httpRequest = new HttpRequest(targetUrl, requestHeaders);
            response = httpRequest.fetchString();
            Logger.log(Logger.LogLevel.INFO, TAG,"Web API(GET) Call End [Response:%s]", response);
        } catch (HttpRequest.HttpException e) {
            Logger.log(Logger.LogLevel.WARN, TAG,"Web API(GET) Call Error [Status:%s]", e.getStatusCode());
            final WebServiceBase.ServiceException exception = new WebServiceBase.ServiceException(e);
            if (exception.isUnauthorized()) {
                authenticator.deactivate();
            }
            throw exception;
        }
        try{
            return new JSONObject(response);

        }catch(Exception e){

            Logger.logException(TAG, e);
            throw new WebServiceBase.ServiceException(e);
        }
    }

    /**
     * The file name comes from url, not from the Uri path. The request is made before the name is
     * checked, so a name that is empty or does not fully match ".+\.json" still fetches the body
     * but returns null. "a.JSON" fails because the match is case-sensitive.
     */
    static JSONObject getJsonAndSave(Uri uri, String url, String wfp) throws WebServiceBase.ServiceException {

        String response;

        final String targetUrl = url + uri.getPath();
        HashMap<String, String> rheadList = new HashMap<>();
        try {
            Logger.log(Logger.LogLevel.INFO, TAG,"JSON(GET) Call [URL:%s]", targetUrl);
            final HttpRequest httpRequest = new HttpRequest(targetUrl, rheadList);
            response = httpRequest.fetchString();
            Logger.log(Logger.LogLevel.INFO, TAG,"JSON(GET) Call End [Response:%s]", response);
        } catch (HttpRequest.HttpException e) {
            Logger.log(Logger.LogLevel.WARN, TAG,"JSON(GET) Call Error [Status:%s]", e.getStatusCode());
            throw new WebServiceBase.ServiceException(e);
        }

        try{
            String sFileName = getFileName(url);
            if(sFileName.length() == 0){
                return null;
            }
            String sPatern = ".+\\.json";
            if(!sFileName.matches(sPatern)){
                return null;
            }
            // Writing happens only when wfp names an existing directory; otherwise the body is
            // just parsed and returned.
            if(wfp != null && 0 < wfp.length()){
                File directory = new File(wfp);
                if(directory.exists() && directory.isDirectory()){
                    File outputFile = new File(directory.getPath(), sFileName);
                    if(outputFile.exists()){
                        outputFile.delete();
                    }
                    // The body is written before it is parsed, so invalid JSON is still saved and
                    // then reported as a ServiceException. FileWriter uses the platform default
                    // charset.
                    try (FileWriter fw = new FileWriter(outputFile, false)) {
                        fw.write(response);
                    }
                }
            }

            return new JSONObject(response);

        }catch(Exception e){

            Logger.logException(TAG, e);
            throw new WebServiceBase.ServiceException(e);
        }
    }

    /**
     * Sends the same token and SDK version headers as getJsonWithHeaders but cannot take extra
     * headers. No response body is read or returned.
     */
    @SneakyThrows
    static void postJson(final Uri uri, final String url, final JSONObject postData,
                         final Authenticator authenticator) {
        String targetUrl = url + uri.getPath();
        final String query = uri.getEncodedQuery();
        if (!StringUtils.isEmpty(query)) {
            targetUrl += "?" + query;
        }
        Map<String, String> rheaders = new HashMap<>();
        rheaders.put("X-LIDPF-Authorization", String.format("Bearer %s", authenticator.getToken()));
        rheaders.put("X-LIDPF-SDKVersion", "1.6.100");
        try{
            Logger.log(Logger.LogLevel.INFO, TAG,"Web API(POST) Call [URL:%s, PostData:%s]", targetUrl, postData);
            HttpRequest httpRequest = new HttpRequest(targetUrl, rheaders);
            httpRequest.postJson(postData);
            Logger.log(Logger.LogLevel.INFO, TAG,"Web API(POST) Call End");
        }catch(HttpRequest.HttpException e){
            Logger.log(Logger.LogLevel.WARN, TAG,"Web API(POST) Call Error [Status:%s]", e.getStatusCode());
            final WebServiceBase.ServiceException serviceException = new WebServiceBase.ServiceException(e);
            if (serviceException.isUnauthorized()) {
                authenticator.deactivate();
            }
            throw serviceException;
        }
    }

    static void downloadZip(Uri uri, String strUrl, String wfp) throws WebServiceBase.ServiceException{
        String sFileName = getFileName(strUrl);

        final String targetUrl = strUrl + uri.getPath();
        HashMap<String, String> rheadList = new HashMap<>();
        try {
            Logger.log(Logger.LogLevel.INFO, TAG,"ZIP(GET) Call [URL:%s]", targetUrl);
            HttpRequest httpRequest = new HttpRequest(targetUrl, rheadList);
            String sZipPath = joinUrl(wfp, sFileName);
            httpRequest.fetchToFile(sZipPath);
            Logger.log(Logger.LogLevel.INFO, TAG,"ZIP(GET) Call End");
        }catch(HttpRequest.HttpException e){
            Logger.log(Logger.LogLevel.WARN, TAG,"ZIP(GET) Call Error [Status:%s]", e.getStatusCode());
            throw new WebServiceBase.ServiceException(e);
        }
    }
}
