package com.elnolia.uploader.services;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.UUID;

/**
 * Sign-in base. A subclass drives its flow through the WebView (or its own form) and the
 * AuthenticateTask; the save step stores the credential and the new service, and the caller gets
 * the service id as "uuid_service". Extras: "add" (create a service, default true), "xis" (create
 * a service on that stored credential without signing in) and "IS_R" (sign in again only).
 */
public abstract class OAuthActivity extends Activity {
    protected final String logTag = getClass().getName();
    protected SharedPreferences prefs;
    private boolean addService;
    private boolean revalidate;
    private WebView webView;

    public abstract String getUploaderClassName();

    public abstract String getServiceName();

    /** Called once from onCreate, after the layout is set */
    protected void startAuthorization(Bundle savedInstanceState) {
    }

    /** A URL the WebView is about to load; true when it was consumed */
    protected boolean shouldOverrideUrl(WebView view, String url) {
        return false;
    }

    /** The work of one step, run by AuthenticateTask off the UI thread */
    protected AuthResult authenticate(String... params) {
        return new AuthResult(this);
    }

    /** The next step of an unfinished flow, on the UI thread; never 0 */
    protected void onAuthStep(int step) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppPreferences.getPreferences(this);
        addService = getIntent().getBooleanExtra("add", true);
        revalidate = getIntent().getBooleanExtra("IS_R", false);
        String credential = getIntent().getStringExtra("xis");
        if (credential != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String service = createService(editor, credential, prefs.getString(credential + ".name", getServiceName()));
            editor.commit();
            setResult(RESULT_OK, new Intent().putExtra("uuid_service", service));
            finish();
            return;
        }
        setContentView(R.layout.authenticate);
        webView = (WebView) findViewById(R.id.AuthWeb);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverrideUrl(view, url);
            }
        });
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        startAuthorization(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /** Result of AuthenticateTask, on the UI thread */
    void onAuthResult(AuthResult result) {
        if (result.finished) {
            if (result.saved) {
                setResult(result.serviceUuid != null ? RESULT_OK : RESULT_CANCELED,
                        new Intent().putExtra("uuid_service", result.serviceUuid));
            } else {
                showMessage(result.errorMessage);
                setResult(RESULT_CANCELED);
            }
            finish();
        } else if (result.error) {
            showMessage(result.errorMessage);
        } else if (result.step != 0) {
            onAuthStep(result.step);
        }
    }

    private void showMessage(String message) {
        if (message != null) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    protected void loadUrl(String url) {
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    protected void finishWithError(Intent data, String message, int resultCode) {
        showMessage(message);
        setResult(resultCode, data);
        finish();
    }

    protected String formatString(int resId, Object... args) {
        return args.length == 0 ? getString(resId) : getString(resId, args);
    }

    /** Sets the flags, step and message of the result and returns it */
    protected AuthResult buildResult(AuthResult result, boolean finished, boolean error, int step, int msgResId,
            Object... args) {
        result.finished = finished;
        result.error = error;
        result.step = step;
        result.errorMessage = formatString(msgResId, args);
        return result;
    }

    /**
     * Parses "k=v&k=v" from a response body, or from the query of a URL, into the bundle (a new one
     * when null). Values stay URL-encoded.
     */
    protected Bundle parseParams(String text, Bundle into) {
        if (into == null) {
            into = new Bundle();
        }
        String query = text.indexOf('?') >= 0 ? text.substring(text.indexOf('?') + 1) : text;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.putString(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return into;
    }

    private JSONArray readIds(int key) {
        try {
            return new JSONArray(prefs.getString(getString(key), "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private String createService(SharedPreferences.Editor editor, String credential, String name) {
        String service = UUID.randomUUID().toString();
        editor.putString(service + ".credential", credential);
        editor.putString(service + ".class", getUploaderClassName());
        editor.putString(service + "." + getString(R.string.name), name);
        editor.putString(getString(R.string.pref_services), readIds(R.string.pref_services).put(service).toString());
        return service;
    }

    /**
     * The save step: stores the settings under the credential whose idKey value matches (a new
     * one when none does), and creates a service on it unless only signing in again or adding a
     * credential. Returns a finished result.
     */
    protected AuthResult buildResult(SparseArray settings, int idKey, String displayName) {
        SharedPreferences.Editor editor = prefs.edit();
        String id = String.valueOf(settings.get(idKey));
        JSONArray credentials = readIds(R.string.credentials);
        String credential = null;
        for (int i = 0; i < credentials.length() && credential == null && settings.get(idKey) != null; i++) {
            String c = credentials.optString(i);
            if (getUploaderClassName().equals(prefs.getString(c + ".class", null))
                    && id.equals(String.valueOf(prefs.getAll().get(c + "." + getString(idKey))))) {
                credential = c;
            }
        }
        if (credential == null) {
            credential = UUID.randomUUID().toString();
            editor.putString(getString(R.string.credentials), credentials.put(credential).toString());
        }
        for (int i = 0; i < settings.size(); i++) {
            Object value = settings.valueAt(i);
            String key = credential + "." + getString(settings.keyAt(i));
            if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value != null) {
                editor.putString(key, String.valueOf(value));
            }
        }
        editor.putString(credential + ".class", getUploaderClassName());
        editor.putString(credential + "." + getString(R.string.credential_class), getClass().getName());
        editor.putString(credential + ".name", displayName);
        AuthResult result = new AuthResult(this);
        result.finished = true;
        result.saved = true;
        if (addService && !revalidate) {
            result.serviceUuid = createService(editor, credential, displayName);
        }
        editor.commit();
        return result;
    }
}
