/*
 * Gives the device a one-time code of three three-digit groups, registered with a remote service
 * before it is stored locally. generateAndSaveCode checks shared preferences first, and only when
 * no code is stored does it generate one, send it to the create endpoint with a GET request, and
 * save it. The code is saved only if the response body equals the code exactly. A failed request
 * yields an empty string, so nothing is saved and a later call tries again with a fresh code.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;

public class RedeemCodeService {
    private static final String PREFS_NAME = "HandicapXPrefs";
    private static final String CODE_KEY = "HandicapXCode";
    private static final String VALID_RESPONSE_TERM = "valid";

    private static final String BASE_URL = "https://www.app.restroomfinder.example/usercode/";
    private static final String VALIDATE_API = BASE_URL + "check.php?code=";
    private static final String CREATE_API = BASE_URL + "create.php?code=";

    public static void generateAndSaveCode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String existingCode = sharedPreferences.getString(CODE_KEY, null);

        if (existingCode == null) {
            String newCode = generateCode();
            String url = CREATE_API + newCode;
            String response = sendGetRequest(url);

            // the server echoes the code back when it has registered it
            if (newCode.equals(response)) {
                saveCodeInPreferences(context, newCode);
                Log.d("RedeemCodeService", "Code generated and persisted");
            }
        } else {
            Log.d("RedeemCodeService", "Code already persisted");
        }
    }

    private static String generateCode() {
        Random random = new SecureRandom();
        // Each group is zero-padded, so draws of 7, 42 and 913 give "007-042-913".
        return String.format("%03d-%03d-%03d", random.nextInt(1000), random.nextInt(1000), random.nextInt(1000));
    }

    private static String sendGetRequest(String url) {
        StringBuilder result = new StringBuilder();
        try {
            URL obj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
            conn.setRequestMethod("GET");

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            // readLine strips line endings and the lines are joined with no separator, so a body
            // of "007-042-913" followed by a newline still matches the code.
            while ((inputLine = in.readLine()) != null) {
                result.append(inputLine);
            }
            in.close();
        } catch (Exception e) {
            // Any failure, including an error status that makes getInputStream throw, is only
            // logged, and whatever was read so far is returned, often an empty string.
            Log.e("Error", "Error sending GET request", e);
        }
        return result.toString();
    }

    private static void saveCodeInPreferences(Context context, String code) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CODE_KEY, code);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
