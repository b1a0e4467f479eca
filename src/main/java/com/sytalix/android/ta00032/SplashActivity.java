/*
 * Runs once at launch. It reads the JSON object in res/raw/settings.json, copies each top-level
 * entry into Shared under the same key, and then hands over to MainActivity and closes itself.
 * Integer values are stored as ints and every other value as its string form, so MainActivity sees
 * the settings already stored when it starts.
 */
package com.sytalix.android.ta00032;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sytalix.android.ta00032.library.Shared;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Scanner;

/**
 * The launcher: stores the app's settings (res/raw/settings.json) in Shared, then opens MainActivity.
 * A JSON null is stored as the string "null", which the readers take as unset.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Try-with-resources closes both the scanner and the raw stream, even when parsing fails.
        try (InputStream in = getResources().openRawResource(R.raw.settings);
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            JSONObject settings = new JSONObject(scanner.useDelimiter("\\A").next());
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = settings.get(key);
                // Only JSON integers are stored as ints. A value such as 1.5 or true goes to the
                // else branch and is stored as the text "1.5" or "true".
                if (value instanceof Integer) {
                    Shared.setInt(this, (Integer) value, key);
                } else {
                    // Shared takes the value before the key.
                    Shared.setString(this, settings.getString(key), key);
                }
            }
        } catch (java.io.IOException | JSONException e) {
            // An unreadable or malformed settings file stops the launch instead of starting
            // MainActivity without settings.
            throw new IllegalStateException("res/raw/settings.json cannot be read", e);
        }
        startActivity(new Intent(this, MainActivity.class));
        // Finishing the splash removes it from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
}
