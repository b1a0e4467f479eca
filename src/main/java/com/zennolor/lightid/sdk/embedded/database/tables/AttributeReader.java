package com.zennolor.lightid.sdk.embedded.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zennolor.lightid.sdk.embedded.constant.LanguageAttribute;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * a class to aggregate attribute data
 */
public class AttributeReader extends SqlTable {
    private final static String TAG = AttributeReader.class.getSimpleName();

    public AttributeReader(SQLiteDatabase dbEntity) {
        super(dbEntity);
    }

    /**
     * load setting data
     *
     * @return json data
     */
    private JSONObject loadSettings() {
        Cursor cursor = null;
        JSONObject json = new JSONObject();

        try {
            // The whole table is queried but only its first row is read, so the settings are kept
            // as a single row.
            cursor = query("attribute_setting");
            if (cursor.moveToFirst()) {
                json.put("languageAttribute", SqlTable.readString(cursor, "language_attribute"));
                json.put("convertAttribute", SqlTable.readString(cursor, "convert_attribute"));
            } else {
                // An empty table gives null, which both getters turn into their fallback values.
                return null;
            }
        } catch (JSONException e) {
            Logger.logException(TAG, e);
        } finally {
            SqlTable.closeCursor(cursor);
        }

        return json;
    }

    /**
     * get a convert attribute
     *
     * @return convert attribute (empty string if there is no data)
     */
    public String getConvertAttribute() {
        JSONObject json = loadSettings();

        if (json == null || !json.has("convertAttribute")) {
            return "";
        }

        // optString yields "" when the key is absent.
        return json.optString("convertAttribute");
    }


    /**
     * get a language attribute
     *
     * @return language attribute (a default one if there is no data)
     */
    public String getLanguageAttribute() {
        JSONObject json = loadSettings();
        if (json == null || !json.has("languageAttribute")) {
            return LanguageAttribute.DEFAULT;
        }
        return json.optString("languageAttribute");
    }


    /**
     * write a convert attribute
     *
     * @param convertAttribute convert attribute
     */
    public void setConvertAttribute(String convertAttribute) {
        ContentValues values = new ContentValues();
        // null is stored as "", matching the empty value the getter returns when there is no data.
        values.put("convert_attribute", (convertAttribute == null) ? "" : convertAttribute);
        // updateAll changes every row. Insert happens only when the table has none, and the new
        // row sets only convert_attribute.
        int result = updateAll("attribute_setting", values);
        if (result < 1) {
            insert("attribute_setting", values);
        }
    }

    /**
     * write a language attribute
     *
     * @param languageAttribute language attribute
     */
    public void setLanguageAttribute(String languageAttribute) {
        ContentValues values = new ContentValues();
        values.put("language_attribute",
                (languageAttribute == null) ? LanguageAttribute.DEFAULT : languageAttribute);
        int result = updateAll("attribute_setting", values);
        // The new row sets only language_attribute; the convert column is left unset.
        if (result < 1) {
            insert("attribute_setting", values);
        }
    }

}
