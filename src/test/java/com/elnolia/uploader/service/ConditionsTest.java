/*
 * Tests the conditions that hold an upload back, and the monitor's start at boot. signIn adds a
 * dropbox account on flow.server and keeps onServer, the file that appears there once photo.jpg
 * arrives. Each test drops a picture with newPicture, runs services through settle() and checks
 * the file is still missing. It then changes the condition (Wi-Fi network, active connection,
 * charging) and sends the broadcast that reports it before running services until the file exists.
 * flow and onServer are set only by signIn, so it must run first.
 */
package com.elnolia.uploader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;

import com.elnolia.freeuploader.R;
import com.elnolia.standin.StandInServer;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConditionsTest {
    private ServiceFlow flow;
    private File onServer;

    /**
     * Returns the uuid of the new account; onServer is only the path the upload would write to.
     */
    private String signIn(boolean purchased) throws Exception {
        flow = new ServiceFlow(purchased);
        onServer = flow.server.file("dropbox", "Photos/photo.jpg");
        return flow.dropbox();
    }

    /** Runs the services until nothing is left to start; the picture is then held or sent */
    private void settle() throws Exception {
        // Each pass stops once no started service is left queued; the pause gives work that queues
        // a service late a chance to do so before the second pass.
        flow.runServices(() -> shadowOf(TestApp.app()).peekNextStartedService() == null);
        Thread.sleep(300);
        flow.runServices(() -> shadowOf(TestApp.app()).peekNextStartedService() == null);
    }

    /**
     * Arguments are detailed state, type, subtype 0, available true and state; connected picks
     * CONNECTED for both states, otherwise DISCONNECTED.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * The Wi-Fi connection info, the connectivity manager's Wi-Fi entry and the network-state
     * broadcast all report the same joined network, so code that reads any of them agrees.
     */
    private static void joinWifi(int networkId) {
        ConnectivityManager connectivity = (ConnectivityManager) TestApp.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(networkId);
        shadowOf((WifiManager) TestApp.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        TestApp.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network(ConnectivityManager.TYPE_WIFI, true)));
    }

    /** With Wi-Fi only and the chosen networks, a new picture waits while Wi-Fi is off */
    private void waitForWifi(String chosen) throws Exception {
        // A purchased flow is used, and the Wi-Fi preferences are written directly rather than
        // through the settings screen.
        signIn(true);
        flow.prefs.edit().putBoolean(ServiceFlow.string(R.string.pref_network_wifi), true)
                .putString(ServiceFlow.string(R.string.pref_network_selected_wifi_list), chosen).commit();
        ConnectivityManager connectivity = (ConnectivityManager) TestApp.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported as disconnected before the picture arrives, so no network can release
        // it yet.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        flow.newPicture("photo.jpg", new byte[]{1, 2, 3});
        settle();
        assertFalse(onServer.exists());
    }

    @Test
    public void wifiOnlyWaitsForAChosenNetwork() throws Exception {
        // "7" chooses one network id: joining id 3 must keep the picture waiting, and joining id 7
        // must send it.
        waitForWifi("7");
        joinWifi(3);
        settle();
        assertFalse(onServer.exists());
        joinWifi(7);
        // Runs services until the file shows up on the server.
        flow.runServices(onServer::exists);
    }

    @Test
    public void wifiOnlyWithoutChosenNetworksTakesAny() throws Exception {
        // With an empty list of chosen networks, joining any Wi-Fi network, here id 3, lets the
        // picture go.
        waitForWifi("");
        joinWifi(3);
        flow.runServices(onServer::exists);
    }

    @Test
    public void uploaderThatIsGoneLeavesAnAlert() throws Exception {
        String uuid = signIn(false);
        // The uuid + ".class" key holds an uploader class name, as MonitorServiceTest's setup
        // shows; the name given here has to end in exactly one alert.
        flow.prefs.edit().putString(uuid + ".class", "com.elnolia.uploader.services.GoneUploader").commit();
        assertEquals(1, flow.alertsAfterUpload(uuid, "photo.jpg"));
    }

    @Test
    public void uploadWaitsForADataConnection() throws Exception {
        signIn(false);
        ConnectivityManager connectivity = (ConnectivityManager) TestApp.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after it is taken away.
        NetworkInfo mobile = connectivity.getActiveNetworkInfo();
        // A null active network means there is no data connection of any kind.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        flow.newPicture("photo.jpg", new byte[]{1, 2, 3});
        settle();
        assertFalse(onServer.exists());
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        // The restored network is announced with a connectivity broadcast, and only after that is
        // the picture expected on the server.
        TestApp.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
        flow.runServices(onServer::exists);
    }

    @Test
    public void lowBatteryWaitsUntilCharging() throws Exception {
        signIn(false);
        // Sticky, so any later read of battery state sees these values: unplugged (0) at level 10.
        TestApp.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0).putExtra("level", 10));
        flow.newPicture("photo.jpg", new byte[]{1, 2, 3});
        settle();
        assertFalse(onServer.exists());
        TestApp.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 1).putExtra("level", 10));
        // The sticky update comes first, so battery state read when power connects already shows
        // the device plugged in.
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        flow.runServices(onServer::exists);
    }

    @Test
    public void progressShowsInTheNotificationAndItsCancelStopsTheUpload() throws Exception {
        String uuid = signIn(false);
        // A static setting on the server that slows it so the 16000000-byte upload is still
        // running when progress appears; it is put back to 0 so later tests are unaffected.
        StandInServer.throttle = 2000000;
        NotificationManager notifications = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
        flow.newPicture("photo.jpg", new byte[16000000]);
        // Waits until notification 2 reports progress above zero.
        flow.runServices(() -> shadowOf(notifications).getNotification(2).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // Fires the notification's first action, whose intent is expected to cancel the upload.
        shadowOf(notifications).getNotification(2).actions[0].actionIntent.send();
        // The upload is over once the database holds no upload uuids.
        flow.runServices(() -> flow.db.getUploadUuids().isEmpty());
        StandInServer.throttle = 0;
        assertFalse(onServer.exists());
        // The cancelled picture stays counted as pending for the account.
        assertEquals(1, flow.db.getPendingCount(uuid));
    }

    @Test
    public void bootStartsTheMonitorWithTheServicesSetToAutostart() throws Exception {
        String autostart = signIn(false);
        String other = flow.dropbox();
        ((CheckBoxPreference) flow.settings(autostart).findPreference(autostart + "." + ServiceFlow.string(R.string.p_service_autostart)))
                .setChecked(true);
        flow.stopMonitor();
        // Drains every queued service start, so the next one read comes from the boot broadcast.
        while (shadowOf(TestApp.app()).getNextStartedService() != null) {
            continue;
        }
        TestApp.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent start = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(MonitorService.class.getName(), start.getComponent().getClassName());
        // servicesKey lists the accounts to start, and only the autostart account is expected.
        String[] started = start.getStringArrayExtra("servicesKey");
        assertEquals(1, started.length);
        assertEquals(autostart, started[0]);
        assertTrue(!other.equals(started[0]));
    }
}
