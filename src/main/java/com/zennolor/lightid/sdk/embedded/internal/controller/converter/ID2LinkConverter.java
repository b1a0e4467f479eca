package com.zennolor.lightid.sdk.embedded.internal.controller.converter;

import android.database.sqlite.SQLiteDatabase;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.SdkDatabaseHelper;
import com.zennolor.lightid.sdk.embedded.WebServiceBase;
import com.zennolor.lightid.sdk.embedded.database.tables.AttributeReader;
import com.zennolor.lightid.sdk.embedded.model.ServiceInfo;
import com.zennolor.lightid.sdk.embedded.model.ServiceSettingsBase;
import com.zennolor.lightid.sdk.embedded.internal.feedback.DateHelper;
import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.constant.LanguageAttribute;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.internal.controller.ConverterController;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file
 * @brief   Conversion logic oriented to Modulation ID
 */
public class ID2LinkConverter extends ConverterController {
    /**
     * @fn      ID2LinkConverter(Authenticator authenticator, SdkDatabaseHelper dbHelper,
     *          SDKMode mode, WebServiceBase webService)
     * @brief   Constructor.
     * @param   authenticator Class for user authentication
     * @param   dbHelper    Database access
     * @param   mode     SDK mode
     * @param   webService  Web Service
     */
    protected ID2LinkConverter(Authenticator authenticator, SdkDatabaseHelper dbHelper,
            SDKMode mode, WebServiceBase webService) {
        super(authenticator, dbHelper, mode, webService);
    }

    /**
     * @fn      keepLatestPerKey(JSONArray array)
     * @brief   Leave only the latest information for each [convertAttribute & languageAttribute] and discard the rest.
     * @param   array   List of conversion results
     * @return  Filtered results
     */
    private JSONArray keepLatestPerKey(JSONArray array) {
        // Groups entries by the (languageAttribute, convertAttribute) pair, and a missing
        // attribute counts as "". For each pair the newest timestamp wins. Example: 10:00 and
        // 09:00 under the same pair keep only the 10:00 entry.
        MultiKeyMap mkMap = new MultiKeyMap();
        for (int ix = 0; ix < array.length(); ix++) {
            JSONObject chunk = array.optJSONObject(ix);
            String languageAttribute = chunk.optString("languageAttribute");
            String convertAttribute = chunk.optString("convertAttribute");
            if (mkMap.containsKey(languageAttribute, convertAttribute)) {
                JSONObject chunkPrev = (JSONObject) mkMap.get(languageAttribute, convertAttribute);
                String strTimestamp = chunk.optString("timestamp");
                Date timestamp = DateHelper.parseIso8601(strTimestamp);
                String strTimestampPrev = chunkPrev.optString("timestamp");
                Date timestampPrev = DateHelper.parseIso8601(strTimestampPrev);
                // The earlier entry survives only if it is strictly newer. On equal timestamps the
                // later array element replaces it.
                if (timestampPrev.getTime() > timestamp.getTime()) {
                    continue;
                }
            }
            mkMap.put(languageAttribute, convertAttribute, chunk);
        }
        JSONArray resultArray = new JSONArray();
        // Output order follows the map's iteration, not the input order.
        Set<Entry<MultiKey, JSONObject>> entrySet = mkMap.entrySet();
        for (Entry<MultiKey, JSONObject> entry: entrySet) {
            resultArray.put(entry.getValue());
        }
        return resultArray;
    }

    /**
     * @fn      filterByParams(JSONArray array, Map<String, String> params)
     * @brief   Filter by parameter
     * @param   arrayBeforeFilter   Array before filtering
     * @param   params  Filtering parameter
     * @return  Filtered array
     */
    private JSONArray filterByParams(JSONArray arrayBeforeFilter, Map<String, String> params) {
        // LANGUAGE_ATTRIBUTE and CONVERT_ATTRIBUTE must be present because toString is called on
        // them. FRAME_ID_BRANCH may be absent, and the resulting null is treated as empty below.
        String languageAttribute = params.get("LANGUAGE_ATTRIBUTE").toString();
        String convertAttribute = params.get("CONVERT_ATTRIBUTE").toString();
        String frameIdBranch = params.get("FRAME_ID_BRANCH");

        // Filters run in the order language, convert attribute, branch, and deduplication runs
        // last. This way only entries that passed every filter compete for the newest timestamp,
        // and a newer entry for another branch cannot hide an older matching one.
        JSONArray array = filterByLanguage(arrayBeforeFilter, languageAttribute);
        // An empty convert attribute skips the prefix filter, so every entry passes.
        if (!StringUtils.isEmpty(convertAttribute)) {
            array = filterByConvertAttribute(array, convertAttribute);
        }
        // An empty or missing branch skips branch filtering entirely, so entries for any branch
        // pass.
        if (!StringUtils.isEmpty(frameIdBranch)) {
            array = filterByFrameIdBranch(array, frameIdBranch);
        }
        array = keepLatestPerKey(array);
        return array;
    }

    /**
     * @fn      filterByFrameIdBranch(JSONArray array, String branch)
     * @brief   Select information that matches frameIDBranch.
     * If * is specified for frameIDBranch after the collation, all information is selected regardless of branch No.
     * (After collating) If frameIDBranch is not specified, only the information without branch No. is selected.
     * @param   array   Array before filtering
     * @param   branch   FrameIdBranch
     * @return  Filtered array
     */
    private JSONArray filterByFrameIdBranch(JSONArray array, String branch) {
        // Rules: no frameIDBranch key matches; a present but empty value never matches; "*"
        // matches; otherwise the value is a comma list compared exactly after trimming. Example:
        // "1, 3" matches branch "3" but not "13". The branch argument itself is not trimmed.
        JSONArray matched = new JSONArray();
        for (int ix = 0; ix < array.length(); ix++) {
            JSONObject content = array.optJSONObject(ix);
            boolean enable = false;
            if (content.has("frameIDBranch")) {
                String[] branches = null;
                String fromServer = content.optString("frameIDBranch");
                if (!StringUtils.isEmpty(fromServer)) {
                    if ("*".equals(fromServer)) { // All matching with *
                        enable = true;
                    } else { // Selection with branch number
                        branches = fromServer.split(",");
                        for (String compare : branches) {
                            if (branch.equals(compare.trim())) {
                                enable = true;
                                break;
                            }
                        }
                    }
                }
            } else {
                enable = true;
            }
            if (enable) {
                matched.put(content);
            }
        }
        return matched;
    }

    /**
     * @fn      filterByConvertAttribute(JSONArray array, String convertAttribute)
     * @brief   Filter by convert attribute
     * @param   array   Array before filtering
     * @param   convertAttribute    Convert attribute
     * @return  Array after filtering
     */
    private JSONArray filterByConvertAttribute(JSONArray array, String convertAttribute) {
        JSONArray matched = new JSONArray();
        for (int ix = 0; ix < array.length(); ix++) {
            JSONObject content = array.optJSONObject(ix);
            // Prefix match: attribute "ab" keeps entries whose convertAttribute is "abc". An entry
            // without the attribute reads as "" and is kept only for an empty prefix.
            if (content.optString("convertAttribute").startsWith(convertAttribute)) {
                matched.put(content);
            }
        }
        return matched;
    }

    /**
     * @fn      filterByLanguage(JSONArray array, String language)
     * @brief   Filter language attribute.
     * If there are no matching languages, fall back to the default language attribute instead.
     * @param   array   Array before filtering
     * @param   language    Language attribute
     * @return  Array after filtering
     */
    private JSONArray filterByLanguage(JSONArray array, String language) {
        JSONArray matched = new JSONArray();
        JSONArray fallback = new JSONArray();
        for (int ix = 0; ix < array.length(); ix++) {
            JSONObject content = array.optJSONObject(ix);
            String languageAttribute = content.optString("languageAttribute");
            // An entry lands in both lists only when language equals DEFAULT. Exact matches and
            // fallback entries are never mixed, and if neither exists the result is empty.
            if (language.equals(languageAttribute)) {
                matched.put(content);
            }
            if (LanguageAttribute.DEFAULT.equals(languageAttribute)) {
                fallback.put(content);
            }
        }
        if (matched.length() < 1) {
            matched = fallback;
        }
        return matched;
    }

    /**
     * @fn      parseResponse(ServiceInfo info, JSONArray array)
     * @brief   Parse server response
     * @param   info    Service information
     * @param   array   Conversion result
     * @return  Conversion result
     */
    @Override
    public ConvertResult parseResponse(ServiceInfo info, JSONArray array) {
        // No FRAME_ID_BRANCH is passed here, so the branch filter is skipped.
        SQLiteDatabase db = sessionState.getReadableDatabase();

        AttributeReader reader = new AttributeReader(db);
        String languageAttribute = reader.getLanguageAttribute();
        String convertAttribute = reader.getConvertAttribute();
        Map<String, String> params = new HashMap<>();
        params.put("LANGUAGE_ATTRIBUTE", languageAttribute);
        params.put("CONVERT_ATTRIBUTE", convertAttribute);
        array = filterByParams(array, params);

        return new ConvertResult(info, array);
    }

    /**
     * @fn      decodeBatch(int signType, int indexNo, int segCount, Object object)
     * @brief   Get a list of service information based on the Modulation ID
     * @param   signType    Signature type
     * @param   indexNo     Segmentation Index (unused)
     * @param   segCount    Segment Count (unused)
     * @param   object  Decode parameters as a Map
     * @return  A list of service information
     * @throws  WebServiceBase.ServiceException
     * @throws  JSONException
     */
    @Override
    public List<ConvertResult> decodeBatch(int signType, int /* @unused */ indexNo,
            int /* @unused */ segCount, Object object)
            throws WebServiceBase.ServiceException, JSONException {
        // The nonce is taken before the request and sent with it.
        Date nonce = DateHelper.now();
        // The map must hold "decodeType" and "ID", and "SUB_ID" is also required when the type is
        // FrameID.
        Map<String, Object> map = (Map<String, Object>) object;
        DecodeType decodeType = (DecodeType) map.get("decodeType");
        String id = map.get("ID").toString();
        String subId = "";
        if (DecodeType.FrameID.equals(decodeType)) {
            subId = map.get("SUB_ID").toString();
        }

        String signId = buildSignedId(signType, id);

        String deviceToken = "";
        // A device token is sent only for startup sequence values 11 and 21; otherwise an empty
        // string is sent.
        if (authenticator.getStartupSequence().getValue() == 11
                || authenticator.getStartupSequence().getValue() == 21) {
            deviceToken = authenticator.getResult().getEncryptIVA();
        }

        List<ConvertResult> responses = webService.fetchLinks(signId, nonce, deviceToken);

        List<ConvertResult> filteredContents = new ArrayList<>();

        for (ConvertResult response : responses) {
            ConvertResult filteredConvertResult = response;

            ServiceInfo info = filteredConvertResult.getInfo();
            int applicationType = info.getApplicationType();
            Set<Integer> allowedDecodeTypes = info.getAllowedDecodeTypes();
            // A null allowed set means the service accepts every decode type.
            if (null != allowedDecodeTypes
                    && !allowedDecodeTypes.contains(decodeType.getValue())) {
                continue;
            }

            String languageAttribute = "";
            String convertAttribute = "";
            // Type 1 uses the stored attributes. Type 4 with sequence 21 uses the authenticator
            // result. Any other case leaves both empty, so the language filter keeps entries with
            // an empty languageAttribute, or falls back to DEFAULT.
            if (1 == applicationType) {
                SQLiteDatabase db = sessionState.getReadableDatabase();
                AttributeReader reader = new AttributeReader(db);
                languageAttribute = reader.getLanguageAttribute();
                convertAttribute = reader.getConvertAttribute();
            } else if (4 == applicationType
                    && authenticator.getStartupSequence().getValue() == 21) {
                ServiceSettingsBase model = authenticator.getResult();
                languageAttribute = model.getEncryptKeyA();
                convertAttribute = model.getServiceId();
            }
            Map<String, String> params = new HashMap<>();
            params.put("LANGUAGE_ATTRIBUTE", languageAttribute);
            params.put("CONVERT_ATTRIBUTE", convertAttribute);
            params.put("FRAME_ID_BRANCH", subId);

            JSONArray array = response.getArray();
            array = filterByParams(array, params);

            // Services with no content left after filtering are dropped from the result.
            if (array.length() > 0) {
                // One decodeInfo object is shared by every content of this service. The filtered
                // arrays hold the same JSONObjects as the response, so the response's own contents
                // gain decodeInfo too.
                JSONObject decodeInfo = new JSONObject();
                decodeInfo.put("decodeType", decodeType.getValue());
                if (DecodeType.FrameID.equals(decodeType)) {
                    if (subId != null) {
                        decodeInfo.put("idBranchNo", subId);
                    }
                }
                for (int ix = 0; ix < array.length(); ix++) {
                    JSONObject content = array.getJSONObject(ix);
                    content.put("decodeInfo", decodeInfo);
                }
                filteredConvertResult = new ConvertResult(info, array);
                filteredContents.add(filteredConvertResult);
            }
        }

        return filteredContents;
    }

    /**
     * @fn      start()
     * @brief   Start the converter. Nothing to start here: it converts on each call.
     * @param   None
     * @return  None
     */
    @Override
    public void start() {
    }
}
