/*
 * Robolectric tests of how the licence flag in the preferences follows the installer. They cover
 * Google Play with and without a separate key app, the Amazon Appstore, whose SDK answers are
 * built by hand and handed to AmazonPurchaseListener, any other installer, and the free version's
 * limit on turned-on services. Each ServiceFlow is built from an installer package name plus a
 * null, or from a purchased flag. presetLicence must run before the flow is built, so the flag
 * starts true and only the app's own checks can turn it false.
 */
package com.elnolia.uploader.util.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.Messenger;

import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.elnolia.freeuploader.R;
import com.elnolia.standin.KeyApp;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.TestApp;
import com.elnolia.uploader.db.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private ServiceFlow flow;

    /** The licence flag, set before the app starts so that only its checks can clear it */
    private static void presetLicence() {
        AppPreferences.getPreferences(TestApp.app()).edit().putBoolean(ServiceFlow.string(R.string.pref_license), true).commit();
    }

    /**
     * Reads the flag with true as the default, so a missing value counts as licensed and only a
     * stored false fails.
     */
    private boolean licensed() {
        return flow.prefs.getBoolean(ServiceFlow.string(R.string.pref_license), true);
    }

    @Test
    public void playInstallStoresTheBillingServicesUnpaidAnswer() throws Exception {
        presetLicence();
        flow = new ServiceFlow("com.android.vending", null);
        // With Google Play as installer and no billing service bound, BillingServiceStub's
        // getPurchases lists no owned items. The test waits until the preset flag turns false.
        TestApp.waitFor(() -> !licensed());
    }

    @Test
    public void playInstallWithTheKeyAppStoresItsRefusal() throws Exception {
        presetLicence();
        // Installs a key app whose service resolves the CHECK intent. Binding to it hands back a
        // Messenger around KeyApp, which counts the refusals it sends.
        ServiceInfo service = new ServiceInfo();
        service.packageName = "com.example.uploader";
        service.name = "com.example.uploader.KeyService";
        PackageInfo key = new PackageInfo();
        key.packageName = service.packageName;
        key.services = new ServiceInfo[]{service};
        shadowOf(TestApp.app().getPackageManager()).installPackage(key);
        Intent check = new Intent("com.example.uploader.AutoUploaderKey.CHECK");
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = service;
        shadowOf(TestApp.app().getPackageManager()).addResolveInfoForIntent(check, resolved);
        ComponentName component = new ComponentName(service.packageName, service.name);
        KeyApp keyApp = new KeyApp();
        shadowOf(TestApp.app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(check).setComponent(component),
                component, new Messenger(keyApp).getBinder());
        flow = new ServiceFlow("com.android.vending", null);
        TestApp.waitFor(() -> keyApp.refusals == 1);
        // The refusal is handled on the main looper, so the looper is idled before the flag is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(licensed());
    }

    @Test
    public void playUnlockReportsBillingUnavailable() throws Exception {
        flow = new ServiceFlow("com.android.vending", null);
        // The unlock menu item, with Google Play as installer, starts an activity for a result.
        // The test checks that it resolves to StartGoogleIAP, then builds that activity from the
        // same intent.
        flow.main.onOptionsItemSelected(new RoboMenuItem(R.id.mainUnlock));
        Intent unlock = shadowOf(flow.main).getNextStartedActivityForResult().intent;
        assertEquals(StartGoogleIAP.class.getName(),
                TestApp.app().getPackageManager().resolveActivity(unlock, 0).activityInfo.name);
        StartGoogleIAP purchase = Robolectric.buildActivity(StartGoogleIAP.class, unlock).setup().get();
        // Idling lets the activity receive the billing answer. Without a local service,
        // BillingServiceStub's getBuyIntent gives response code 3, after which the toast and the
        // finishing activity are expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("There is a problem with billing service. Try again later.", ShadowToast.getTextOfLatestToast());
        assertTrue(purchase.isFinishing());
        assertFalse(licensed());
    }

    @Test
    public void amazonInstallStoresTheAnswerOfItsPurchaseCheck() throws Exception {
        presetLicence();
        flow = new ServiceFlow("com.amazon.venezia", null);
        // Amazon's SDK answers only on a device with its store; its answer is delivered as it would be.
        PurchaseUpdatesResponse none = new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                .setUserData(new UserDataBuilder().setUserId("tester").setMarketplace("US").build())
                .setReceipts(new ArrayList<Receipt>()).setHasMore(false).build();
        // A SUCCESSFUL answer with an empty receipt list means nothing is owned, so the listener
        // clears the flag preset to true.
        new AmazonPurchaseListener(flow.prefs, flow.main).onPurchaseUpdatesResponse(none);
        assertFalse(licensed());
    }

    @Test
    public void amazonUnlockStartsAPurchaseWhoseAnswerIsStored() throws Exception {
        flow = new ServiceFlow("com.amazon.venezia", null);
        flow.main.onOptionsItemSelected(new RoboMenuItem(R.id.mainUnlock));
        boolean requested = false;
        // The purchase request is seen only through the listener's log: a line starting requestId=
        // whose value is not null counts as a request made.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AmazonPurchaseListener.class.getName())) {
            requested |= item.msg.startsWith("requestId=") && !item.msg.equals("requestId=null");
        }
        assertTrue(requested);
        // The store's answer to the purchase, which this test makes a success
        PurchaseResponse bought = new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL)
                .setUserData(new UserDataBuilder().setUserId("tester").setMarketplace("US").build())
                .setReceipt(new ReceiptBuilder().setReceiptId("r1").setSku("unlock_preferences")
                        .setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).build()).build();
        // A SUCCESSFUL response with an ENTITLED receipt for the sku unlock_preferences sets the
        // flag and shows the thanks toast.
        new AmazonPurchaseListener(flow.prefs, flow.main).onPurchaseResponse(bought);
        assertTrue(licensed());
        assertEquals("Thank you! Options are now unlocked!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherInstallerClearsTheLicenceAtStart() throws Exception {
        presetLicence();
        // With no installer, the flag is already false right after the flow is built, without
        // waiting.
        flow = new ServiceFlow(null, null);
        assertFalse(licensed());
    }

    @Test
    public void freeVersionTurnsOnOneServiceAndAPurchaseLiftsTheLimit() throws Exception {
        flow = new ServiceFlow(false);
        flow.dropbox();
        String second = flow.dropbox();
        // In the free version the second Dropbox service stays at state 1 and, once the looper
        // idles, the free-version dialog shows. In a purchased flow the second one reaches state
        // 2.
        assertEquals(1, flow.main.getServiceState(second));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServiceFlow.string(R.string.main_free_version),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        flow = new ServiceFlow(true);
        flow.dropbox();
        assertEquals(2, flow.main.getServiceState(flow.dropbox()));
    }
}
