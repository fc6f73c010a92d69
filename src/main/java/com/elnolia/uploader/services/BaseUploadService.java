/*
 * Uploads the queued files of one task, identified by a uuid, on the IntentService worker thread.
 * It walks the task's pending files in GeotagDatabase and, when enabled, writes the stored geotag
 * into a temporary JPEG copy. Each file goes to the subclass's upload method, and the returned
 * UploadResult decides whether the file is finished, marked invalid, retried or the task disabled.
 * Binders to UploaderService and MonitorService arrive asynchronously through onServiceConnected,
 * so every use checks for null. A CancelReceiver sets the shared cancelled flag, which turns any
 * later non-OK result into a cancel.
 */
package com.elnolia.uploader.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.db.GeotagDatabase;
import com.elnolia.uploader.service.MonitorBinder;
import com.elnolia.uploader.service.MonitorService;
import com.elnolia.uploader.service.UploaderBinder;
import com.elnolia.uploader.service.UploaderService;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.UploadUtils;
import com.google.android.gms.analytics.ExceptionReporter;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.GPSTagConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;

public abstract class BaseUploadService extends IntentService implements ServiceConnection, IUploadService {
    /**
     * Uses the runtime class, so each concrete service logs under its own name.
     */
    protected final String logTag = this.getClass().getName();

    /**
     * Set at the start of each onHandleIntent; getPrefKey, notifyError and hideNotification all
     * read it, so they depend on a task having started.
     */
    protected String uuid;

    /**
     * Read per task through getIntPref, so a task-specific value takes precedence over the global
     * one.
     */
    protected int serviceIndex;

    private UploaderBinder uploaderBinder;

    /**
     * Package-private so ProgressReceiver can reach it. It stays null until MonitorService
     * connects.
     */
    MonitorBinder monitorBinder;

    private CancelReceiver cancelReceiver;

    protected GeotagDatabase uploadDb;

    protected final String invalidKey = "isInvalid";
    protected final String codeKey = "code";
    protected final String msgKey = "msg";
    protected final String statKey = "stat";
    protected final String failKey = "fail";

    /**
     * Written by CancelReceiver on the main thread and read by the worker thread. Nothing in this
     * class resets it, so once set it holds for this service instance.
     */
    boolean cancelled;

    protected BaseUploadService(String name) {
        super(name);
    }

    public abstract String getServiceName();

    public abstract int getUploadType();

    public abstract Class getServiceClass();

    protected abstract int getNotificationId();

    /**
     * Receives either the original path or the temporary geotagged copy, plus the bundle carrying
     * "#GPS" and "#hasGPS"; a thrown exception is treated as UPLOAD_ERROR_FATAL.
     */
    protected abstract UploadResult upload(SharedPreferences preferences, Bundle uploadBundle, String file);

    /**
     * Called once per task, after onPreferencesLoaded. The same bundle is reused for every file of
     * that task.
     */
    protected abstract Bundle buildExtras(SharedPreferences preferences);

    @Override
    public void onCreate() {
        // Wraps the previous default handler, so uncaught exceptions on any thread are reported to
        // the analytics tracker before the earlier handling runs.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(
                Logger.getTracker(getApplicationContext()),
                Thread.getDefaultUncaughtExceptionHandler(),
                getApplicationContext()));

        Logger.logDebug(logTag, "onCreate: starting " + getClass().getName());
        super.onCreate();

        // Flag 0 binds without creating the service, and connections are delivered later on the
        // main thread, so the binders may still be null while the first task runs.
        bindService(new Intent(this, UploaderService.class), this, 0);
        bindService(new Intent(this, MonitorService.class), this, 0);

        cancelReceiver = new CancelReceiver(this);
        // Registered on the application context, so onDestroy must unregister it on that same
        // context.
        getApplicationContext().registerReceiver(cancelReceiver, new IntentFilter("com.elnolia.uploader.UPLOAD_CANCEL"));
    }

    @Override
    public void onDestroy() {
        Logger.logDebug(logTag, "onDestroy: finishing upload service");
        super.onDestroy();

        getApplicationContext().unregisterReceiver(cancelReceiver);
        if (uploaderBinder != null) {
            uploaderBinder.notifyUploadFinished();
        }
        // The same ServiceConnection object was used for both bindings.
        unbindService(this);
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onHandleIntent(Intent intent) {
        // IntentService processes intents one at a time, so each intent is one task and uuid is
        // not shared between concurrent tasks.
        uuid = intent.getStringExtra("uuid");
        Logger.logDebug(logTag, getServiceName() + " upload service called: " + uuid);

        Context context = this.getApplicationContext();
        uploadDb = GeotagDatabase.getInstance(context);

        if (uploadDb.getPendingCount(uuid) != 0) { // only when this task has records to upload
            SharedPreferences preferences = AppPreferences.getPreferences(context);

            // Value in seconds, later scaled to milliseconds for the retry time; the default of
            // 120 gives 120000 ms.
            final int networkDelayError = preferences.getInt(getString(R.string.pref_network_delay_error), 120);
            // Must follow the uuid assignment, because getIntPref builds its key from uuid.
            serviceIndex = getIntPref(preferences, R.string.p_service_index, 0);

            ProgressReceiver receiver = null;
            // When notifications are off, receiver stays null, and both the progress updates and
            // the later unregister are skipped.
            if (preferences.getBoolean(getString(R.string.pref_notification_upload), true)) {
                receiver = new ProgressReceiver(this);
                if (monitorBinder != null)
                    monitorBinder.showStatus(getNotificationIcon(), formatString(R.string.uploading_to));
                context.registerReceiver(receiver, new IntentFilter("com.elnolia.uploader.UPLOAD_PROGRESS_UPDATE"));
            }

            // Runs before buildExtras, so a subclass can read its settings before the bundle is
            // built.
            onPreferencesLoaded(preferences);
            Bundle uploadBundle = buildExtras(preferences);

            String file;

            // The loop ends when getNextFile yields null or when a result sets removeTask.
            while ((file = uploadDb.getNextFile(uuid)) != null) {
                Logger.logVerbose(logTag, "uploading file \"" + file + "\"");

                File uploadFile = new File(file);
                boolean errorFile = false;
                if (!uploadFile.exists()) {
                    Logger.logWarning(logTag, "File not found: \"" + file + "\"");
                    errorFile = true;
                } else {
                    InputStream inputStream = null;
                    // The stream is opened only to prove the file is readable and is then closed
                    // at once; on failure the exception message becomes the task's error.
                    try {
                        inputStream = new FileInputStream(uploadFile);
                    } catch (Exception e) {
                        Logger.logWarning(logTag, "Error reading file: \"" + file + "\"");
                        uploadDb.setErrorMessage(uuid, e.getMessage());
                        errorFile = true;
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                }

                if (errorFile) {
                    // A missing or unreadable file is finished without being uploaded so the loop
                    // can move on. The monitor still gets message 2 with the uuid.
                    uploadDb.finishFile(file, uuid);
                    if(monitorBinder != null)
                        monitorBinder.sendMessage(2, new String[]{uuid});
                    continue;
                }

                uploadDb.markStarted(file, uuid); // upload started
                double[] geotag = uploadDb.getGeotag(file, uuid);
                boolean hasGeotag = uploadDb.hasGeotag(file, uuid);
                // These keys are overwritten on every iteration because the bundle is shared
                // across files.
                uploadBundle.putDoubleArray("#GPS", geotag);
                uploadBundle.putBoolean("#hasGPS", hasGeotag);

                // create a new file with the geotag only for images (jpg and jpeg) if it is necessary to do
                boolean tempFile = false;
                String mime = UploadUtils.getMimeType(getApplicationContext(), uploadFile);
                // Only JPEGs are rewritten. geotag holds latitude, longitude, altitude, in that
                // order.
                if (mime != null && mime.contains("image") && hasGeotag &&
                        getBooleanPref(preferences, R.string.pref_geotag_rewrite, false)) {
                    // The extension check is case-insensitive; for example "IMG_01.JPG" becomes
                    // "img_01.jpg" and passes.
                    String lFile = uploadFile.getName().toLowerCase(Locale.getDefault());
                    if (lFile.endsWith("jpg") || lFile.endsWith("jpeg")) {
                        try {
                            // If the rewrite throws, uploadFile and tempFile are unchanged, so the
                            // original file is uploaded without the new EXIF and the error message
                            // is stored.
                            uploadFile = rewriteWithGeotag(preferences, uploadFile, geotag[0], geotag[1], geotag[2]);
                            tempFile = true;

                            Logger.logVerbose(logTag, "changed to upload file \"" + uploadFile.getAbsolutePath() + "\"");
                        } catch (Exception e) {
                            uploadDb.setErrorMessage(uuid, e.getMessage());
                            Logger.logError(logTag, "Error saving EXIF", e);
                        }
                    }
                }

                UploadResult status;

                try {
                    status = upload(preferences, uploadBundle, uploadFile.getAbsolutePath());

                    //remove the temp file if exists
                    if (tempFile && !uploadFile.delete())
                        Logger.logWarning(logTag, "There was not possible remove temporary file!");
                } catch (Exception e) {
                    Logger.logError(logTag, "Error uploading: " + e.getMessage(), e);
                    status = UploadResult.UPLOAD_ERROR_FATAL;
                }

                final boolean removeTask;
                // Cancellation is checked before the result kind, so any non-OK result after a
                // cancel becomes UPLOAD_CANCEALED and disables the task.
                if (status != UploadResult.UPLOAD_OK) {
                    if (cancelled) {
                        removeTask = true;
                        status = UploadResult.UPLOAD_CANCEALED;

                        uploadDb.disableTask(uuid); // remove task logically
                    } else if (status == UploadResult.UPLOAD_ERROR_FATAL) {
                        removeTask = true;
                        hideNotification();

                        uploadDb.disableTask(uuid); // remove task logically
                    } else if (status == UploadResult.UPLOAD_ERROR_INVALID_FILE) {
                        // Only the file is marked invalid; the loop continues with the task's next
                        // file.
                        removeTask = false;
                        uploadDb.markInvalidFile(file, uuid);
                        uploadDb.setErrorMessage(uuid, formatString(R.string.uploading_notif_error_invalid_file, file));
                    } else {
                        // UPLOAD_ERROR_NETWORK also sets a retry time of now plus the delay, for
                        // example now + 120000 ms. UPLOAD_ERROR and UPLOAD_ERROR_TOKEN skip the
                        // delay but still count as a retry.
                        if (status == UploadResult.UPLOAD_ERROR_NETWORK) { // delay for network issues
                            Logger.logDebug(logTag, "Network error");
                            uploadDb.setRetryTime(uuid, System.currentTimeMillis() + networkDelayError * 1000);
                        }

                        final int maxRetries = preferences.getInt(getString(R.string.pref_network_retries_error), 3);
                        // A false result from registerRetry, against a limit that defaults to 3,
                        // disables the task and records why.
                        if (!uploadDb.registerRetry(uuid, maxRetries)) {
                            removeTask = true;
                            Logger.logDebug(logTag, "disabled for too much retries: " + uuid);

                            uploadDb.disableTask(uuid); // remove task logically

                            uploadDb.setErrorMessage(uuid, formatString(R.string.uploading_notif_error_disabled_retries, getServiceName()));

                            hideNotification();
                        } else {
                            // The loop stops in both branches; here the task stays enabled for a
                            // later attempt.
                            removeTask = true;
                        }
                    }
                } else {
                    removeTask = false;
                    uploadDb.finishFile(file, uuid); // upload successful
                }

                // The result name is sent as an analytics event, tagged with the service name.
                Logger.sendEvent(this, status.toString(), getServiceName());

                if (monitorBinder != null)
                    monitorBinder.sendMessage(2, new String[]{uuid});

                if (removeTask)
                    break;
            }

            // Broadcast once after the loop, whatever the outcome, with extra "1" set to false.
            context.sendBroadcast(new Intent("com.elnolia.uploader.UPLOAD_CANCEL_STREAM").putExtra("1", false));
            if (receiver != null)
                context.unregisterReceiver(receiver);
            if (monitorBinder != null)
                monitorBinder.updateNotification();

            Logger.logDebug(logTag, getServiceName() + " upload service finished");
        } else {
            Logger.logInfo(logTag, "No records to upload");
        }
    }

    protected void onPreferencesLoaded(SharedPreferences preferences) {
    }

    /**
     * Lookup order: per-task key (or credential key) first, then the global key, then defValue.
     * The same order holds for the long, int and string variants below.
     */
    protected Boolean getBooleanPref(SharedPreferences preferences, int key, boolean defValue) {
        String s_key = getPrefKey(preferences, key);

        return preferences.getBoolean(s_key, preferences.getBoolean(getString(key), defValue));
    }

    protected long getLongPref(SharedPreferences preferences, int key, long defValue) {
        String s_key = getPrefKey(preferences, key);

        return preferences.getLong(s_key, preferences.getLong(getString(key), defValue));
    }

    protected int getIntPref(SharedPreferences preferences, int key, int defValue) {
        String s_key = getPrefKey(preferences, key);

        return preferences.getInt(s_key, preferences.getInt(getString(key), defValue));
    }

    protected String getStringPref(SharedPreferences preferences, int key, String defValue) {
        String s_key = getPrefKey(preferences, key);

        return preferences.getString(s_key, preferences.getString(getString(key), defValue));
    }

    /**
     * The icon depends on whether the database holds any errors.
     */
    private int getNotificationIcon() {
        return uploadDb.hasErrors() ? R.drawable.ic_notification_uploading_error : R.drawable.ic_notification_uploading;
    }

    /**
     * Example: uuid "t1" and resource string "geo" give "t1.geo". If that key is absent and
     * "t1.credential" holds "c9", the key becomes "c9.geo" even if that key is also absent;
     * callers then fall back to the global key.
     */
    protected String getPrefKey(SharedPreferences preferences, int key) {
        String newKey = uuid + "." + getString(key);

        if (!preferences.contains(newKey) && preferences.contains(uuid + ".credential"))
            newKey = preferences.getString(uuid + ".credential", "") + "." + getString(key);

        return newKey;
    }

    /**
     * When response is null, a local builder replaces it, so the caller sees only the status.
     */
    protected UploadResult post(HttpUriRequest request, StringBuilder response) {
        if (response == null)
            response = new StringBuilder();

        try {
            DefaultHttpClient client = new DefaultHttpClient();

            // BasicResponseHandler throws HttpResponseException, a ClientProtocolException, for
            // status codes of 300 or above. Such responses therefore map to UPLOAD_ERROR_FATAL,
            // while other I/O failures map to UPLOAD_ERROR_NETWORK.
            response.append(client.execute(request, new BasicResponseHandler()));

            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.logVerbose(logTag, "Response from post: " + response.toString());
            }
        } catch (ClientProtocolException ex) {
            Logger.logError(logTag, "Error uploading", ex);
            showErrorMessage(ex.getMessage());
            return UploadResult.UPLOAD_ERROR_FATAL;
        } catch (IOException ex) {
            Logger.logError(logTag, "Error uploading", ex);
            showErrorRes(R.string.uploading_notif_error_network);
            return UploadResult.UPLOAD_ERROR_NETWORK;
        }

        return UploadResult.UPLOAD_OK;
    }

    private File rewriteWithGeotag(SharedPreferences preferences, File file, double lat, double lon, double alt) throws ImageReadException, ImageWriteException, IOException {
        // The copy keeps the source's name in the app's external files directory. The delete drops
        // any leftover copy from an earlier run.
        File outFile = new File(this.getExternalFilesDir(null), file.getName());
        outFile.delete();

        StatFs stat = new StatFs(outFile.getParent());
        // The cast to long comes before the multiply so large volumes do not overflow int; for
        // example 1,000,000 blocks × 4096 bytes is about 4.1e9.
        long freeSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();

        // Strictly more free space than the source's size is required.
        if (freeSpace <= file.length()) {
            outFile.delete();
            // File.delete removes a directory only when it is empty, so the parent survives if it
            // holds other files.
            outFile.getParentFile().delete();
            throw new IOException(getString(R.string.uploading_notif_error_disk_space, file.getName()));
        }

        IImageMetadata exif;
        try {
            exif = Sanselan.getMetadata(file);
        } catch (Exception ex) {
            File outDir = new File(outFile.getParent());
            outFile.delete();
            outDir.delete();

            throw new IOException(getString(R.string.uploading_notif_error_open_file, file.getName(), ex.getMessage()));
        }

        BufferedOutputStream os = null;

        try {
            JpegImageMetadata jpegMetadata = (JpegImageMetadata) exif;
            TiffImageMetadata exifIfd0;
            TiffOutputSet exifIFD;
            // Without JPEG or EXIF metadata, a fresh output set is used, so the copy still gets
            // GPS tags.
            if (jpegMetadata != null && (exifIfd0 = jpegMetadata.getExif()) != null)
                exifIFD = exifIfd0.getOutputSet();
            else
                exifIFD = null;
            if (exifIFD == null)
                exifIFD = new TiffOutputSet();

            // Sanselan takes longitude before latitude here.
            exifIFD.setGPSInDegrees(lon, lat);

            // Add GPS Altitude
            TiffOutputDirectory gpsDirectory = exifIFD.getOrCreateGPSDirectory();
            // Any existing altitude is removed before the new one is added, so the tag is replaced
            // rather than duplicated.
            gpsDirectory.removeField(GPSTagConstants.GPS_TAG_GPS_ALTITUDE);
            // Sanselan lists both altitude tags with any count, so its create() refuses a single
            // value; the fields are built directly.
            gpsDirectory.add(new TiffOutputField(GPSTagConstants.GPS_TAG_GPS_ALTITUDE, TiffFieldTypeConstants.FIELD_TYPE_RATIONAL, 1,
                    TiffFieldTypeConstants.FIELD_TYPE_RATIONAL.writeData(alt, exifIFD.byteOrder)));
            gpsDirectory.removeField(GPSTagConstants.GPS_TAG_GPS_ALTITUDE_REF);
            // Under EXIF, reference 0 means above sea level and 1 below; for example alt -12.5
            // gives 1.
            gpsDirectory.add(new TiffOutputField(GPSTagConstants.GPS_TAG_GPS_ALTITUDE_REF, TiffFieldTypeConstants.FIELD_TYPE_BYTE, 1,
                    new byte[]{(byte) (alt >= 0 ? 0 : 1)}));

            os = new BufferedOutputStream(new FileOutputStream(outFile));
            // The lossless rewrite copies the image data unchanged and replaces only the EXIF
            // segment.
            new ExifRewriter().updateExifMetadataLossless(file, os, exifIFD);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // Error closing stream!
                }
            }
        }

        // The caller deletes this copy once upload returns.
        return outFile;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // One connection object serves both bindings, so the binder type tells which service
        // connected.
        if (iBinder instanceof UploaderBinder) {
            Logger.logVerbose(logTag, "UploaderServiceBinder connected");
            uploaderBinder = (UploaderBinder) iBinder;
        } else if (iBinder instanceof MonitorBinder) {
            Logger.logVerbose(logTag, "MonitorServiceBinder connected");
            monitorBinder = (MonitorBinder) iBinder;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }

    protected void hideNotification() {
        if (monitorBinder != null)
            monitorBinder.setServiceState(uuid, 3);
    }

    /**
     * The service name becomes argument {0}, shifting the caller's arguments to {1} and up. For
     * example, "{0}: {1} invalid" with "a.jpg" and service name "S" gives "S: a.jpg invalid".
     */
    protected String formatString(int prefStringId, Object... args) {
        String format = getString(prefStringId);
        String[] new_args = new String[args.length + 1];
        System.arraycopy(args, 0, new_args, 1, args.length);
        new_args[0] = getServiceName();

        return MessageFormat.format(format, new_args);
    }

    protected void showErrorRes(int resId) {
        showErrorMessage(formatString(resId));
    }

    protected void showFormattedError(int resId, Object... args) {
        showErrorMessage(formatString(resId, args));
    }

    protected void showErrorMessage(String msg) {
        // Flag 0x10000 makes notifyError show the error icon.
        notifyError(0x10000, getServiceName() + "\n" + msg);
    }

    protected void notifyError(int flags, String msg) {
        // After a cancel, errors are neither stored nor shown.
        if (!cancelled) {
            uploadDb.setErrorMessage(uuid, msg);

            if (monitorBinder != null && monitorBinder.isBinderAlive()) {
                monitorBinder.setIcon(((flags & 0x10000) == 0x10000) ?
                        R.drawable.ic_notification_error : getNotificationIcon());
            }
        }
    }
}
