/*
 * Drives the FTP/SFTP account setup screen: it configures the form, gathers the entered settings
 * and runs them through AuthenticateTask as a connection test before saving them.
 * startAuthorization locks some fields for unlicensed users, wires the listeners and applies the
 * FTP defaults. Submitting calls startConnectionTest(1), which sends seven parameters;
 * authenticate tries a real FTP login or SSH connection and records a step, plus the SFTP host key
 * and fingerprint in fields. onAuthStep then either shows that fingerprint for confirmation (step
 * 2) or retries with eight parameters, which authenticate turns into the saved settings, keyed by
 * string resource ids.
 */
package com.elnolia.uploader.services.ftp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.pref.FileDialog;
import com.elnolia.uploader.services.AuthenticateTask;
import com.elnolia.uploader.services.AuthResult;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.services.ftp.a.FtpClient;
import com.elnolia.uploader.services.ftp.a.FtpException;
import com.elnolia.uploader.services.ftp.a.FtpIllegalReplyException;
import com.elnolia.uploader.services.ftp.b.SshClient;
import com.elnolia.uploader.services.ftp.b.SshException;
import com.elnolia.uploader.services.ftp.b.SshSession;
import com.elnolia.uploader.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Ftp(s) Authentication
 */
public class FtpAuthenticate extends OAuthActivity implements
        TextWatcher, View.OnClickListener {

    /**
     * Set by authenticate from the SFTP server's host key info and shown as the dialog message
     * when onAuthStep gets step 2.
     */
    private String fingerprint;
    /**
     * Server host key captured on a successful SSH connect; startConnectionTest(2) sends it as the
     * eighth parameter so it is saved under ftp_key.
     */
    private String hostKey;
    /**
     * True when the license preference is missing or false; it disables the port and private-key
     * inputs and keeps the private-key field off when SFTP is chosen.
     */
    private boolean unlicensed = false;

    @Override
    protected void startAuthorization(Bundle savedInstanceState) {
        // Runs the task with no parameters; authenticate skips both branches for a null or empty
        // array and returns a plain AuthResult.
        new AuthenticateTask(this).execute();
        findViewById(R.id.AuthWeb).setVisibility(View.GONE);
        findViewById(R.id.ftp).setVisibility(View.VISIBLE);

        findViewById(R.id.ftp_submit).setOnClickListener(this);
        findViewById(R.id.ftp_private_key_button)
                .setOnClickListener(this);

        // Unlicensed users keep the default port and can only use password login, because the port
        // and private-key fields stay disabled.
        unlicensed = !prefs.getBoolean(getString(R.string.pref_license), false);
        if (unlicensed) {
            findViewById(R.id.port).setEnabled(false);
            findViewById(R.id.ftp_address_port_lock)
                    .setVisibility(View.VISIBLE);
            findViewById(R.id.ftp_address_port).setEnabled(false);
            findViewById(R.id.login_password_prompt2).setEnabled(false);
            findViewById(R.id.ftp_private_key_lock).setVisibility(View.VISIBLE);
            findViewById(R.id.ftp_private_key_button)
                    .setVisibility(View.GONE);

            findViewById(R.id.ftp_private_key).setEnabled(false);
        }

        ((RadioButton) findViewById(R.id.type_ftp)).setOnClickListener(this);
        ((RadioButton) findViewById(R.id.type_sftp)).setOnClickListener(this);

        ((EditText) findViewById(R.id.ftp_address)).addTextChangedListener(this);
        ((EditText) findViewById(R.id.ftp_address_port))
                .addTextChangedListener(this);
        ((EditText) findViewById(R.id.ftp_username)).addTextChangedListener(this);
        ((EditText) findViewById(R.id.ftp_password)).addTextChangedListener(this);
        ((EditText) findViewById(R.id.ftp_private_key))
                .addTextChangedListener(this);
        // Starts disabled; afterTextChanged re-enables it once the required fields are filled in.
        findViewById(R.id.ftp_submit).setEnabled(false);

        // Applies the FTP defaults (port 21, security spinner on, private key off) as if the FTP
        // radio button had been tapped. setText still works on the disabled port field, so
        // unlicensed users also get the default port.
        onClick(findViewById(R.id.type_ftp));
    }

    @Override
    protected boolean shouldOverrideUrl(WebView view, String url) {
        // The web view is hidden on this screen, so no URL is intercepted.
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Submit needs address, port and username, plus at least one credential: a password or a
        // private-key path. For example, address, port 22, username and only a key path filled in
        // enables it.
        findViewById(R.id.ftp_submit).setEnabled(
                ((EditText) findViewById(R.id.ftp_address)).getText().length() > 0
                        && ((EditText) findViewById(R.id.ftp_address_port))
                        .getText().length() > 0
                        && ((EditText) findViewById(R.id.ftp_username)).getText()
                        .length() > 0
                        && (((EditText) findViewById(R.id.ftp_password)).getText()
                        .length() > 0 || ((EditText) findViewById(R.id.ftp_private_key))
                        .getText().length() > 0));
    }

    @Override
    protected void onAuthStep(int id) {
        // Step 2 is set by authenticate for SFTP with a password, so the user must accept the
        // server fingerprint. Any other step, including 1 (FTP) and 3 (SFTP with a key), goes
        // straight to startConnectionTest(3).
        if (id == 2) {
            HostKeyListener listener = new HostKeyListener(this);
            new AlertDialog.Builder(this)
                    .setMessage(fingerprint)
                    .setTitle(R.string.auth_ftp_fingerprint)
                    .setPositiveButton(android.R.string.yes, listener)
                    .setNegativeButton(android.R.string.no, listener).show();
        } else {
            // Attempt 3 builds eight entries but leaves the host key slot null, because only
            // attempt 2 fills it.
            startConnectionTest(3);
        }
    }

    /**
     * Collects the entered connection settings and runs the connection test;
     * attempt 2 also passes the accepted host key.
     */
    final void startConnectionTest(int attempt) {
        // The array length tells authenticate what to do: seven entries mean test the connection,
        // eight mean build the saved settings.
        String[] connectionParams = new String[attempt == 1 ? 7 : 8];

        connectionParams[0] = ((EditText) findViewById(R.id.ftp_address))
                .getText().toString();
        connectionParams[1] = ((EditText) findViewById(R.id.ftp_address_port))
                .getText().toString();
        connectionParams[2] = ((EditText) findViewById(R.id.ftp_username))
                .getText().toString();
        connectionParams[3] = ((EditText) findViewById(R.id.ftp_password))
                .getText().toString();

        // The spinner position indexes ftp_security_values; the chosen string is later parsed with
        // Integer.parseInt for FtpClient.setSecurity.
        connectionParams[4] = getResources().getStringArray(
                R.array.ftp_security_values)[((Spinner) findViewById(R.id.ftp_security))
                .getSelectedItemPosition()];
        boolean isSFTP = ((RadioButton) findViewById(R.id.type_sftp)).isChecked();
        // "1" marks SFTP and "0" marks FTP; FtpPreferences compares the stored ftp_type with "1"
        // in the same way.
        connectionParams[5] = isSFTP ? "1" : "0";

        String privateKey = ((EditText) findViewById(R.id.ftp_private_key))
                .getText().toString();
        // A non-empty value is treated as a file path. The file's contents replace the path, so
        // slot 6 carries the key text rather than its location.
        if (!privateKey.isEmpty()) {
            File key = new File(privateKey);

            if (!key.exists()) {
                Toast.makeText(this, "Private Key file not found!",
                        Toast.LENGTH_LONG).show();
                // Aborts without starting the task, leaving the form as it is.
                return;
            }

            // Sizes the buffer from the file length, which assumes the key file fits in an
            // int-sized array.
            byte[] authkey = new byte[(int) key.length()];
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(key);
                fis.read(authkey);
            } catch (IOException e) {
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG)
                        .show();
                return;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Decodes the key bytes with the platform default charset.
            privateKey = new String(authkey);
        }
        connectionParams[6] = privateKey;

        if (attempt == 2) {
            connectionParams[7] = hostKey;
        }

        // Runs the test in the background; its result comes back through the OAuthActivity
        // callbacks.
        new AuthenticateTask(this).execute(connectionParams);
    }

    @Override
    protected AuthResult authenticate(String... params) {
        AuthResult out = new AuthResult(this);
        if (params != null) {
            // Seven parameters: connect for real and report success or an error.
            if (params.length == 7) {
                boolean sftp = "1".equals(params[5]);

                if (sftp) {
                    boolean usePrivateKey = params[6] != null && !params[6].isEmpty();
                    // With a key the host-key dialog is skipped (step 3). With a password, step 2
                    // makes onAuthStep ask the user to accept the fingerprint.
                    out.step = usePrivateKey ? 3 : 2;

                    SshClient ssh = new SshClient(getApplicationContext());
                    if (!usePrivateKey) {
                        // Password logins turn off strict host key checking so an unknown server
                        // can connect; the user then confirms the fingerprint in the dialog.
                        ssh.setConfig("StrictHostKeyChecking", "no");
                    }
                    if (usePrivateKey) {
                        try {
                            // params[6] holds the key file's text, loaded in startConnectionTest.
                            ssh.addIdentity(params[6]);
                        } catch (SshException e) {
                            Logger.logError(logTag, "Error defining private key", e);
                            out = buildResult(out, false, true, 0,
                                    R.string.authorize_error_msg,
                                    e.getLocalizedMessage());
                            // A key that cannot be added ends the attempt before any connection is
                            // made.
                            return out;
                        }
                    }

                    SshSession session = null;
                    try {
                        session = ssh.connect(params[2], params[0],
                                Integer.parseInt(params[1]));

                        if (!usePrivateKey) {
                            session.setPassword(params[3]);
                        }

                        session.setTimeout(30000);

                        // Both fields are written here on the background thread and read later by
                        // onAuthStep and startConnectionTest(2).
                        hostKey = session.getHostKeyInfo().getKey();
                        fingerprint = session.getHostKeyInfo().getFingerprint(
                                ssh);

                        // The finally block still runs on return, so the session is closed after
                        // the host key is captured.
                        return out;
                    } catch (SshException e) {
                        Logger.logError(logTag, "Error checking SSH access", e);
                        out = buildResult(out, false, true, 0,
                                R.string.authorize_error_msg,
                                e.getLocalizedMessage());
                    } finally {
                        if (session != null) {
                            session.disconnect();
                        }
                    }
                } else {
                    // Step 1 sends onAuthStep straight to the save round, with no host-key dialog.
                    out.step = 1;

                    FtpClient ftp = new FtpClient(this, null, 0L);
                    // params[4] must be numeric, because parseInt is called outside the try and a
                    // NumberFormatException would not be caught here.
                    ftp.setSecurity(Integer.parseInt(params[4]));

                    ftp.getSettings().setTimeout(30);

                    try {
                        ftp.connect(params[0],
                                Integer.parseInt(params[1]));
                        ftp.login(params[2], params[3]);
                    } catch (FtpException te) {
                        Logger.logError(logTag, "FTPException", te);
                        // Each failure gives an error result with the exception's message. An
                        // illegal server reply gets its own message resource.
                        out = buildResult(out, false, true, 0,
                                R.string.authorize_error_msg,
                                te.getLocalizedMessage());
                    } catch (FtpIllegalReplyException te) {
                        Logger.logError(logTag, "FTPIllegalReplyException", te);
                        out = buildResult(out, false, true, 0,
                                R.string.authorize_error_response_invalid,
                                te.getLocalizedMessage());
                    } catch (IOException te) {
                        Logger.logError(logTag, "IO exception", te);
                        out = buildResult(out, false, true, 0,
                                R.string.authorize_error_msg,
                                te.getLocalizedMessage());
                    } finally {
                        try {
                            // Always attempts to disconnect; any failure here is swallowed so it
                            // cannot replace the result.
                            ftp.disconnect(true);
                        } catch (Exception ignored) {
                        }
                    }
                }
            } else if (params.length == 8) {
                out.step = 0;
                SparseArray<String> data = new SparseArray<String>();

                data.put(R.string.ftp_address, params[0]);
                data.put(R.string.ftp_port, params[1]);
                data.put(R.string.ftp_username, params[2]);
                data.put(R.string.ftp_password, params[3]);
                data.put(R.string.ftp_security, params[4]);
                data.put(R.string.ftp_type, params[5]);
                data.put(R.string.ftp_private_key, params[6]);
                data.put(R.string.ftp_key, params[7]);

                // Builds the saved result from every field, using the username as the account
                // label.
                out = buildResult(data, R.string.ftp_username, params[2]);
            }
        }

        return out;
    }

    @Override
    public String getServiceName() {
        return "FTP";
    }

    @Override
    public String getUploaderClassName() {
        return FtpUploader.class.getName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed pick from FileDialog fills the key path. Its RESULT_PATH extra is
        // copied into the field, which triggers afterTextChanged.
        if (Activity.RESULT_OK == resultCode) {
            ((EditText) findViewById(R.id.ftp_private_key)).setText(data
                    .getStringExtra("RESULT_PATH"));
        }
    }

    @Override
    public void onClick(View v) {
        // Submit always starts the seven-parameter connection test.
        if (v.getId() == R.id.ftp_submit) {
            startConnectionTest(1);
        } else if (v.getId() == R.id.type_ftp) {
            ((EditText) findViewById(R.id.ftp_address_port)).setText("21");
            findViewById(R.id.ftp_security).setEnabled(true);
            findViewById(R.id.ftp_private_key).setEnabled(false);
            findViewById(R.id.ftp_private_key_button).setEnabled(false);
        } else if (v.getId() == R.id.type_sftp) {
            ((EditText) findViewById(R.id.ftp_address_port)).setText("22");
            findViewById(R.id.ftp_security).setEnabled(false);
            // The key field is enabled for SFTP only when licensed; the browse button is enabled
            // but stays hidden for unlicensed users.
            findViewById(R.id.ftp_private_key).setEnabled(!unlicensed);
            findViewById(R.id.ftp_private_key_button).setEnabled(true);
        } else if (v.getId() == R.id.ftp_private_key_button) {
            Intent intent = new Intent(this, FileDialog.class);
            intent.putExtra("allowFiles", true);
            intent.putExtra("title", "Private Key");

            // The chosen file comes back in onActivityResult.
            startActivityForResult(intent, 0);
        }
    }
}
