/*
 * Wraps the JSON-RPC calls that sign a user in and read their profile, each posting a request with
 * a random id to the service URL held in string resources. authenticate makes two round trips: it
 * fetches a salt and a challenge, then sends a SHA-256 proof and gets back a token. loadProfile
 * needs that token in the X-Zenfolio-Token header. Both methods report through a SparseArray:
 * success fills keys that are string resource ids, and failure fills key 1 with a message and key
 * 2 with a code, so callers test key 2 for null.
 */
package com.elnolia.uploader.services.zenfolio;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZenfolioApi {

    private static final String logTag = ZenfolioApi.class.getName();

    /**
     * Fills the two error slots and returns the same array, so one statement can log, record and
     * return. Code "I" marks an IOException; every other failure in this file uses "C".
     */
    private static SparseArray makeResult(SparseArray results, String rawMessage, String errorCode) {
        results.put(1, rawMessage);
        results.put(2, errorCode);
        return results;
    }

    /**
     * A failure at any step returns at once with the error slots set. On success the array holds
     * the token and its expiry time in milliseconds.
     */
    public static SparseArray authenticate(Context ctx, String loginName, String password) {
        SparseArray results = new SparseArray();
        Random rand = new Random();
        Bundle headers = new Bundle();
        byte[] salt = null;
        byte[] challenge = null;
        MessageDigest md = null;
        headers.putString("User-Agent", ctx.getString(R.string.app_name));
        headers.putString("Content-Type", "application/json");
        JSONObject request = new JSONObject();
        String response;
        try {
            request.put("method", "GetChallenge");
            JSONArray params;
            (params = new JSONArray()).put(loginName);
            request.put("params", params);
            // The random id has no meaning of its own; each request simply carries a fresh one.
            request.put("id", rand.nextInt());
        } catch (JSONException e) {
            Logger.logError(logTag, "Error creating JSON", e);
            return makeResult(results, e.getMessage(), "C");
        }

        JSONObject json;
        try {
            response = OAuthUtil.postRaw(ctx.getString(R.string.zenfolio_url), headers, null, request.toString(), false);
            Logger.logVerbose(logTag, response);
            json = new JSONObject(response);
        } catch (IOException e) {
            Logger.logError(logTag, "Error calling server", e);
            return makeResult(results, e.getMessage(), "I");
        } catch (JSONException e) {
            Logger.logError(logTag, "Error reading JSON", e);
            return makeResult(results, e.getMessage(), "C");
        }

        try {
            JSONArray saltJson;
            JSONArray challengeJson;
            // get throws JSONException when the "error" key is absent, so a reply with neither key
            // ends in the catch below as a "C" failure.
            if (json.get("error") != JSONObject.NULL) {
                return makeResult(results, json.getJSONObject("error").getString("message"), "C");
            } else {
                saltJson = json.getJSONObject("result").getJSONArray("PasswordSalt");
                salt = new byte[saltJson.length()];

                for (int index = 0; index < saltJson.length(); ++index) {
                    // The reply lists bytes as ints; the mask keeps the low 8 bits, so 200 is
                    // stored as byte -56.
                    salt[index] = (byte) (saltJson.getInt(index) & 255);
                }

                challengeJson = json.getJSONObject("result").getJSONArray("Challenge");
                challenge = new byte[challengeJson.length()];

                for (int index = 0; index < challengeJson.length(); ++index) {
                    challenge[index] = (byte) (challengeJson.getInt(index) & 255);
                }
            }
        } catch (JSONException e) {
            Logger.logError(logTag, "Error reading JSON", e);
            return makeResult(results, e.getMessage(), "C");
        }

        byte[] passwordHash;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Logger.logError(logTag, "Error creating hash", e);
            return makeResult(results, e.getMessage(), "C");
        }

        // passwordHash = SHA-256(salt followed by the password bytes). getBytes uses the platform
        // default charset, so the hash depends on it for non-ASCII passwords.
        md.update(salt);
        md.update(password.getBytes());
        passwordHash = md.digest();
        md.reset();
        // proof = SHA-256(challenge followed by passwordHash). The server can check this without
        // the password being sent.
        md.update(challenge);
        md.update(passwordHash);
        byte[] proofBytes = md.digest();
        try {
            request = new JSONObject();
            request.put("method", "Authenticate");
            JSONArray params = new JSONArray();
            JSONArray challengeArray = new JSONArray();
            byte[] challengeBytes = challenge;
            int challengeCount = challenge.length;

            for (int byteIndex = 0; byteIndex < challengeCount; ++byteIndex) {
                Byte value = Byte.valueOf(challengeBytes[byteIndex]);
                // The inverse of the mask above: byte -56 goes back into the JSON as 200. The same
                // mapping is applied to the proof.
                challengeArray.put(value.intValue() & 255);
            }

            params.put(challengeArray);
            JSONArray proofArray = new JSONArray();
            byte[] proof = proofBytes;
            int proofCount = proofBytes.length;

            for (int byteIndex = 0; byteIndex < proofCount; ++byteIndex) {
                Byte value = Byte.valueOf(proof[byteIndex]);
                proofArray.put(value.intValue() & 255);
            }

            params.put(proofArray);
            request.put("params", params);
            request.put("id", rand.nextInt());
        } catch (JSONException e) {
            Logger.logError(logTag, "Error creating JSON", e);
            return makeResult(results, e.getMessage(), "C");
        }

        try {
            response = OAuthUtil.postRaw(ctx.getString(R.string.zenfolio_url), headers, null, request.toString(), false);
            json = new JSONObject(response);
        } catch (IOException e) {
            Logger.logError(logTag, "Error calling server", e);
            return makeResult(results, e.getMessage(), "I");
        } catch (JSONException e) {
            Logger.logError(logTag, "Error reading JSON", e);
            return makeResult(results, e.getMessage(), "C");
        }

        try {
            if (json.get("error") != JSONObject.NULL) {
                results = makeResult(results, json.getJSONObject("error").getString("message"), "C");
            } else {
                results.put(R.string.zenfolio_user_token, json.getString("result"));
                // Expiry is now plus 86400000 ms, which is 24 hours. Other classes compare this
                // value with the clock to decide when to sign in again.
                results.put(R.string.zenfolio_user_token_expires, System.currentTimeMillis() + 86400000L);
            }
        } catch (JSONException e) {
            Logger.logError(logTag, "Error reading JSON", e);
            results = makeResult(results, e.getMessage(), "C");
        }

        return results;
    }

    /**
     * Expects a token from authenticate. On success it returns the login name and display name
     * under their string resource ids.
     */
    public static SparseArray loadProfile(Context ctx, String accessToken) {
        SparseArray results = new SparseArray();
        Random rand = new Random();
        Bundle headers = new Bundle();
        headers.putString("User-Agent", ctx.getString(R.string.app_name));
        headers.putString("Content-Type", "application/json");
        // This header carries the session; the request itself has no parameters.
        headers.putString("X-Zenfolio-Token", accessToken);
        JSONObject request = new JSONObject();

        try {
            request.put("method", "LoadPrivateProfile");
            request.put("params", new JSONArray());
            request.put("id", rand.nextInt());
        } catch (JSONException e) {
            Logger.logError(logTag, "Error creating JSON", e);
            return makeResult(results, e.getMessage(), "C");
        }

        JSONObject json;
        try {
            String response = OAuthUtil.postRaw(ctx.getString(R.string.zenfolio_url), headers, null, request.toString(), false);
            Logger.logVerbose(logTag, response);
            json = new JSONObject(response);
        } catch (IOException e) {
            Logger.logError(logTag, "Error calling server", e);
            return makeResult(results, e.getMessage(), "I");
        } catch (JSONException e) {
            Logger.logError(logTag, "Error reading JSON", e);
            return makeResult(results, e.getMessage(), "C");
        }

        try {
            if (json.get("error") != JSONObject.NULL) {
                results = makeResult(results, json.getJSONObject("error").getString("message"), "C");
            } else {
                // LoginName is stored as the user id, which later serves as the parameter to
                // LoadGroupHierarchy and as the account key.
                results.put(R.string.zenfolio_user_id, json.getJSONObject("result").getString("LoginName"));
                results.put(R.string.zenfolio_user_name, json.getJSONObject("result").getString("DisplayName"));
            }
        } catch (JSONException e) {
            results = makeResult(results, e.getMessage(), "C");
        }

        return results;
    }
}
