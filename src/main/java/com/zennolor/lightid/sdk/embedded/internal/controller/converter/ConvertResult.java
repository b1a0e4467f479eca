package com.zennolor.lightid.sdk.embedded.internal.controller.converter;

import com.zennolor.lightid.sdk.embedded.model.ServiceInfo;

import org.json.JSONArray;

/**
 * @file
 * @brief   Conversion result
 */
public class ConvertResult {
    /**
     * @fn      ConvertResult(ServiceInfo info, JSONArray array)
     * @brief   Constructor
     * @param   info    Service information
     * @param   array   Content list
     */
    public ConvertResult(ServiceInfo info, JSONArray array) {
        // Stores the references as given. Changes made to the JSONArray elsewhere are visible
        // through this result.
        this.info = info;
        this.array = array;
    }

    /**
     * @brief   Methods for acquiring parameters
     */
    /**
     * @fn      getArray()
     * @brief   Get Content list
     * @param   None
     * @return  Content list
     */
    public JSONArray getArray() {
        // Returns the stored array itself, so callers that modify it modify this result.
        return array;
    }

    /**
     * @fn      getInfo()
     * @brief   Get Service information
     * @param   None
     * @return  Service information
     */
    public ServiceInfo getInfo() {
        return info;
    }

    /** Service information */
    private final ServiceInfo info;
    /** Content list */
    private final JSONArray array;
}
