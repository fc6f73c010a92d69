package com.elnolia.uploader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolia.freeuploader.R;
import com.elnolia.standin.StandInServer;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.db.GeotagDatabase;
import com.elnolia.uploader.layout.Main;
import com.elnolia.uploader.layout.NewActivity;
import com.elnolia.uploader.pref.PreferenceActivity;
import com.elnolia.uploader.service.MonitorService;
import com.elnolia.uploader.service.UploaderService;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.services.ServicePreferences;
import com.elnolia.uploader.services.dropbox.DropboxAuthenticate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A user's way through the app against the stand-in server: Main with the monitor running, adding
 * a service through NewActivity and its sign-in, its settings screen from its card, and a new
 * picture in the watched folder uploaded through the monitor, the scheduler and the uploader.
 */
public class ServiceFlow {
    /** The running test's flow, whose uploaders the test waits for before it ends */
    private static ServiceFlow current;
    public final StandInServer server;
    public final File folder;
    public final SharedPreferences prefs;
    public final GeotagDatabase db;
    public Main main;
    private final ServiceController<MonitorService> monitor;
    private ServiceController<UploaderService> scheduler;
    private final java.util.List<ServiceController> uploaders = new java.util.ArrayList<ServiceController>();
    private int startId;

    public ServiceFlow() throws Exception {
        this(false);
    }

    /**
     * With purchased, the app is installed from Google Play and the billing service answers that
     * the unlock is owned, which the app's purchase check then records.
     */
    public ServiceFlow(boolean purchased) throws Exception {
        this(purchased ? "com.android.vending" : null, purchased ? new Purchased() : null);
        if (purchased) {
            TestApp.waitFor(() -> prefs.getBoolean(string(R.string.pref_license), false));
        }
    }

    /** Installed by installer (null for none); billing, when given, answers for Google Play's billing service */
    public ServiceFlow(String installer, IBinder billing) throws Exception {
        current = this;
        TestApp.reset();
        server = StandInServer.get();
        server.clear();
        StandInServer.throttle = 0;
        folder = new File(TestApp.app().getFilesDir(), "DCIM");
        folder.mkdirs();
        prefs = AppPreferences.getPreferences(TestApp.app());
        prefs.edit().putString(string(R.string.pref_service_folders), folder.getPath())
                .putInt(string(R.string.pref_upload_delay), 0)
                .putBoolean(string(R.string.pref_geotag_gps), false)
                .putInt(string(R.string.first_run), 0).commit();
        TestApp.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 1).putExtra("level", 100));
        db = GeotagDatabase.getInstance(TestApp.app());
        monitor = Robolectric.buildService(MonitorService.class).create();
        bindable(MonitorService.class, monitor.get());
        if (installer != null) {
            TestApp.app().getPackageManager().setInstallerPackageName(TestApp.app().getPackageName(), installer);
        }
        if (billing != null) {
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(TestApp.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", "Billing"), billing);
        }
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * The application under test: a test ends only after the uploaders that its flow started have
     * stopped themselves and the main looper has run what they posted last.
     */
    public static class Application extends android.app.Application {
        @Override
        public void onTerminate() {
            ServiceFlow flow = current;
            current = null;
            try {
                if (flow != null) {
                    flow.runServices(flow.uploaders::isEmpty);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Binding the class of service reaches the running instance */
    private static void bindable(Class clazz, android.app.Service service) {
        Intent intent = new Intent(TestApp.app(), clazz);
        shadowOf(TestApp.app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    public static String string(int id) {
        return TestApp.app().getString(id);
    }

    /** Menu Add, then the service type's row in NewActivity: the sign-in activity Main opens */
    public <T extends OAuthActivity> T add(String serviceName, Class<T> signIn) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.MainAddService));
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        NewActivity list = Robolectric.buildActivity(NewActivity.class, pick).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.listView2);
        for (int i = 0; i < rows.getCount(); i++) {
            if (serviceName.equals(((Map) rows.getItemAtPosition(i)).get("value"))) {
                rows.performItemClick(null, i, i);
            }
        }
        shadowOf(main).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(signIn.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(signIn, start).setup().get();
    }

    /** Starts the main screen anew, as on the app's first run, before the tutorial was ever shown */
    public Main firstRun() {
        prefs.edit().remove(string(R.string.first_run)).commit();
        main = Robolectric.buildActivity(Main.class).setup().get();
        return main;
    }

    /** Signs in to Dropbox through NewActivity: the new service's id */
    public String dropbox() throws Exception {
        return dropbox(add("Dropbox", DropboxAuthenticate.class));
    }

    /** Signs in on Dropbox's sign-in activity: the new service's id */
    public String dropbox(DropboxAuthenticate signIn) throws Exception {
        String token = Uri.parse(page(signIn)).getQueryParameter("oauth_token");
        server.authorize(token);
        redirect(signIn, "http://photo-sync.example/oauth?uid=1001&oauth_token=" + token);
        return finish(signIn);
    }

    /** Waits until the sign-in page loads in the WebView, and returns its URL */
    public static String page(OAuthActivity signIn) throws Exception {
        final WebView web = (WebView) signIn.findViewById(R.id.AuthWeb);
        TestApp.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The service's page sends the browser to the redirect URL the sign-in waits for */
    public static void redirect(OAuthActivity signIn, String url) {
        WebView web = (WebView) signIn.findViewById(R.id.AuthWeb);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** Waits for the sign-in to end and hands its result to Main; returns the new service's id */
    public String finish(OAuthActivity signIn) throws Exception {
        TestApp.waitFor(signIn::isFinishing);
        Intent result = shadowOf(signIn).getResultIntent();
        shadowOf(main).receiveResult(signIn.getIntent(), shadowOf(signIn).getResultCode(), result);
        return result == null ? null : result.getStringExtra("uuid_service");
    }

    /** The card of the service, or with credentials of the credential, in Main's list */
    public View card(String uuid) {
        return card(uuid, 1);
    }

    public View card(String uuid, int list) {
        return card(uuid, (ViewGroup) main.findViewById(list).findViewById(R.id.ServiceList));
    }

    private static View card(String uuid, ViewGroup list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (uuid.equals(list.getChildAt(i).getTag(R.string.tag_uuid))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The stored value of the service's credential */
    public String credentialKey(String uuid, int key) {
        return prefs.getString(uuid + ".credential", null) + "." + string(key);
    }

    public String cardName(String uuid) {
        return ((TextView) card(uuid).findViewById(R.id.serviceName)).getText().toString();
    }

    /** The settings button of the service's card: its settings screen */
    public ServicePreferences settings(String uuid) {
        card(uuid).findViewById(R.id.serviceSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        return (ServicePreferences) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Opens the album choice and waits for the folder browser to list the server's folders */
    public static ViewGroup browse(ServicePreferences settings, int albumKey, String uuid) throws Exception {
        Preference album = settings.findPreference(uuid + "." + string(albumKey));
        album.getOnPreferenceClickListener().onPreferenceClick(album);
        final ViewGroup rows = (ViewGroup) settings.getActivity().findViewById(R.id.folderlist);
        TestApp.waitFor(() -> rows.getChildCount() > 0);
        return rows;
    }

    /** Picks the row with the text by a long press */
    public static void pick(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.fdrowtext)).getText().toString())) {
                row.performLongClick();
                return;
            }
        }
        throw new AssertionError("No row " + text);
    }

    /** Runs the main looper, then presses the positive button of the dialog it shows */
    public static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** On the service's settings screen, picks the folder the server lists for the album choice */
    public void chooseFolder(String uuid, int albumKey, String folder) throws Exception {
        pick(browse(settings(uuid), albumKey, uuid), folder);
    }

    /** Writes a picture into the watched folder; the monitor gets the kernel's event for it */
    public File newPicture(String name, byte[] content) throws Exception {
        runServices(() -> shadowOf(TestApp.app()).peekNextStartedService() == null);
        File picture = new File(folder, name);
        FileOutputStream out = new FileOutputStream(picture);
        out.write(content);
        out.close();
        // Robolectric's FileObserver reports no CLOSE_WRITE, so the event is delivered here.
        for (Object watcher : monitorWatchers()) {
            ((FileObserver) watcher).onEvent(FileObserver.CLOSE_WRITE, name);
        }
        return picture;
    }

    /** Stops the monitor service, as after the phone restarts */
    public void stopMonitor() {
        monitor.destroy();
    }

    /** Whether the monitor watches any folder */
    public boolean watching() throws Exception {
        return monitorWatchers().iterator().hasNext();
    }

    private Iterable monitorWatchers() throws Exception {
        java.lang.reflect.Field field = MonitorService.class.getDeclaredField("folderObservers");
        field.setAccessible(true);
        return ((Map) field.get(monitor.get())).values();
    }

    /** Runs the services the app starts, as the system would, until the condition holds */
    public void runServices(Callable<Boolean> until) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!until.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out running the services");
            }
            Intent intent = shadowOf(TestApp.app()).getNextStartedService();
            if (intent != null && (intent.getComponent() == null || intent.getExtras() == null)) {
                continue; // a binding, which Robolectric lists with the started services
            } else if (intent == null) {
                shadowOf(Looper.getMainLooper()).idle();
                for (ServiceController uploader : new java.util.ArrayList<ServiceController>(uploaders)) {
                    if (shadowOf((android.app.Service) uploader.get()).isStoppedBySelf()) {
                        uploaders.remove(uploader);
                        uploader.destroy();
                    }
                }
                Thread.sleep(20);
            } else if (intent.getComponent().getClassName().equals(MonitorService.class.getName())) {
                monitor.withIntent(intent).startCommand(0, ++startId);
            } else if (intent.getComponent().getClassName().equals(UploaderService.class.getName())) {
                if (scheduler == null) {
                    scheduler = Robolectric.buildService(UploaderService.class).create();
                    bindable(UploaderService.class, scheduler.get());
                    shadowOf(Looper.getMainLooper()).idle();
                }
                scheduler.withIntent(intent).startCommand(0, ++startId);
            } else {
                Class uploader = Class.forName(intent.getComponent().getClassName());
                uploaders.add(Robolectric.buildService(uploader, intent).create().startCommand(0, ++startId));
            }
        }
    }

    /**
     * A new picture in the watched folder is uploaded until the server keeps it as the file and
     * the uploaders have stopped, so the server has also kept what it records beside the file
     */
    public void upload(String name, byte[] content, final File onServer) throws Exception {
        newPicture(name, content);
        runServices(() -> onServer.exists() && uploaders.isEmpty());
    }

    /** A new picture in the watched folder is uploaded until the service gets an alert; returns their count */
    public int alertsAfterUpload(final String uuid, String name) throws Exception {
        newPicture(name, new byte[]{1});
        runServices(() -> db.getAlertCount(uuid) > 0);
        return db.getAlertCount(uuid);
    }
}
