/*
 * Holds one service's settings parsed from JSON: identity and license strings, an application
 * type, the allowed decode types and a validity window. Missing strings default to empty, missing
 * or unparsable dates to null, and a missing type to 0. isEffectiveAt checks a date against the
 * window.
 */
package com.zennolor.lightid.sdk.embedded.model;

import com.zennolor.lightid.sdk.embedded.internal.feedback.DateHelper;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceInfo {
    private String serviceId;
    private int applicationType;
    private String serviceName;
    private String licenseKey;
    private Date lastModified;
    private Set<Integer> allowedDecodeTypes;
    private Date effectiveDate;
    private Date expiresDate;
    private String attribute2;

    public ServiceInfo() {

    }

    public ServiceInfo(String settingsJsonString) throws JSONException {
        this(new JSONObject(settingsJsonString));
    }

    /**
     * The explicit serviceId replaces whatever serviceID the JSON held.
     */
    public ServiceInfo(String serviceId, String settingsJsonString) throws JSONException {
        this(new JSONObject(settingsJsonString));
        this.serviceId = serviceId;
    }

    private ServiceInfo (JSONObject settings) {
        serviceId = settings.optString("serviceID");
        serviceName = settings.optString("serviceName");
        licenseKey = settings.optString("licenseKey");
        lastModified = DateHelper.parseIso8601(settings.optString("linkSettingLastModified"));
        effectiveDate = DateHelper.parseIso8601(settings.optString("effectiveDate"));
        expiresDate = DateHelper.parseIso8601(settings.optString("expiresDate"));
        applicationType = settings.optInt("applicationType");
        settings.optString("attribute1");
        attribute2 = settings.optString("attribute2");
        settings.optString("attribute3");

        // allowedDecodeTypes stays null when the key is absent, and getAllowedDecodeTypes passes
        // that null on, so an absent list and an empty one stay distinguishable. Non-integer
        // entries become 0, and duplicates collapse in the set.
        JSONArray ds = settings.optJSONArray("allowedDecodeType");
        if (ds != null) {
            allowedDecodeTypes = new HashSet<>();
            for (int i = 0; i < ds.length(); i++) {
                allowedDecodeTypes.add(ds.optInt(i));
            }
        }
    }

    public Set<Integer> getAllowedDecodeTypes() {
        if (this.allowedDecodeTypes == null) return null;
        return Collections.unmodifiableSet(this.allowedDecodeTypes);
    }

    public void setApplicationType(int applicationType) {
        this.applicationType = applicationType;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * The start is exclusive and the end inclusive: a date equal to effectiveDate is not
     * effective, while one equal to expiresDate is. A null bound leaves that side open.
     */
    public boolean isEffectiveAt(Date date) {
        if (null != this.effectiveDate) {
            if (date.compareTo(effectiveDate) <= 0) {
                return false;
            }
        }

        return null == this.expiresDate || date.compareTo(expiresDate) <= 0;
    }

    public int getApplicationType() { return applicationType; }

    public String getLicenseKey() {
        return licenseKey;
    }

    public Date getLastModified() { return lastModified; }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }
}
