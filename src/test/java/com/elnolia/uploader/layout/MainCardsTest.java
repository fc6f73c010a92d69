/*
 * Exercises the controls on the main screen's service and credential cards. Each test adds a
 * Dropbox service through a ServiceFlow, getting back the new service's uuid. It then clicks card
 * buttons, menu items or dialogs and checks the outcome in three places: the stored preferences,
 * the database and the card's views. Removals and uploads finish off the main thread, so those
 * tests poll with TestApp.waitFor, which pumps the main looper for up to 20 s. Alerts and pending
 * files are written straight to the database, so the cards must be refreshed before they show
 * them.
 */
package com.elnolia.uploader.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.TestApp;
import com.elnolia.uploader.services.dropbox.DropboxAuthenticate;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainCardsTest {
    /**
     * Set by signIn; every helper below reads it, so signIn must run first in each test.
     */
    private ServiceFlow flow;

    private String signIn() throws Exception {
        flow = new ServiceFlow();
        return flow.dropbox();
    }

    /**
     * Counts the entries of the JSON array stored under the preference key held in the given
     * string resource; a missing key reads as "[]" and gives 0.
     */
    private int stored(int list) throws Exception {
        return new JSONArray(flow.prefs.getString(ServiceFlow.string(list), "[]")).length();
    }

    /**
     * Calls the activity's handler directly with a fake item, so no menu has to be opened.
     */
    private void menu(int item) {
        flow.main.onOptionsItemSelected(new RoboMenuItem(item));
    }

    @Test
    public void logoExpandsAndCollapsesTheCard() throws Exception {
        String uuid = signIn();
        // A new service's card opens expanded.
        assertTrue(flow.main.servicesFragment.getExpandedUuids().contains(uuid));
        View logo = flow.card(uuid).findViewById(R.id.serviceViewLogo);
        View hide = flow.card(uuid).findViewById(R.id.serviceHide);
        // Clicking the logo of an expanded card starts a collapse animation on the hidden panel.
        logo.performClick();
        // The frames of the collapse, which Robolectric does not draw
        Animation collapse = hide.getAnimation();
        // Asking for the frame at time 0 starts the animation, and a time past its duration ends
        // it, so the state set at the end can be asserted.
        collapse.getTransformation(0, new Transformation());
        collapse.getTransformation(collapse.getDuration() + 1, new Transformation());
        assertEquals(View.GONE, hide.getVisibility());
        assertFalse(flow.main.servicesFragment.getExpandedUuids().contains(uuid));
        logo.performClick();
        assertTrue(flow.main.servicesFragment.getExpandedUuids().contains(uuid));
        assertEquals(View.VISIBLE, flow.card(uuid).findViewById(R.id.serviceHide).getVisibility());
        // The panel opens to the height its content takes at the card's width
        Animation expand = hide.getAnimation();
        expand.getTransformation(0, new Transformation());
        expand.getTransformation(expand.getDuration() + 1, new Transformation());
        // Measuring at most the parent's width, with height unspecified, gives the panel's natural
        // height; the expand must leave exactly that as its layout height.
        int width = ((View) hide.getParent()).getMeasuredWidth();
        hide.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(hide.getMeasuredHeight(), hide.getLayoutParams().height);
    }

    @Test
    public void stateToggleStopsAndStartsWatching() throws Exception {
        String uuid = signIn();
        assertTrue(flow.watching());
        // The first button of the three-way toggle gives state 1, under which the service is not
        // watched; the third gives state 2 and watching resumes.
        flow.card(uuid).findViewById(R.id.tributton_bt1).performClick();
        assertEquals(1, flow.main.getServiceState(uuid));
        assertFalse(flow.watching());
        flow.card(uuid).findViewById(R.id.tributton_bt3).performClick();
        assertEquals(2, flow.main.getServiceState(uuid));
        assertTrue(flow.watching());
    }

    @Test
    public void renameStoresTheNewName() throws Exception {
        String uuid = signIn();
        flow.card(uuid).findViewById(R.id.buttonRename).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Holidays");
        ServiceFlow.confirm();
        assertEquals("Holidays", flow.cardName(uuid));
        // The new name must show on the card and be stored under the uuid's ".name" preference.
        assertEquals("Holidays", flow.prefs.getString(uuid + ".name", null));
    }

    @Test
    public void deleteRemovesTheCardAndTheService() throws Exception {
        String uuid = signIn();
        flow.card(uuid).findViewById(R.id.buttonDelete).performClick();
        ServiceFlow.confirm();
        // The card leaves the list after the main thread has handled the removal, so the test
        // polls before it checks the stored services.
        TestApp.waitFor(() -> flow.card(uuid) == null);
        assertEquals(0, stored(R.string.pref_services));
        // The service's ".class" preference must be gone along with its entry in the service list.
        assertNull(flow.prefs.getString(uuid + ".class", null));
    }

    @Test
    public void refreshSignsInAgainOnTheSameCredential() throws Exception {
        String uuid = signIn();
        String credential = flow.prefs.getString(uuid + ".credential", null);
        String token = flow.credentialKey(uuid, R.string.dropbox_user_token);
        String old = flow.prefs.getString(token, null);
        // The refresh button sits on the credential's card, which is found by the credential id,
        // not the service uuid.
        flow.card(credential, 2).findViewById(R.id.buttonRefresh).performClick();
        Intent again = shadowOf(flow.main).getNextStartedActivityForResult().intent;
        assertTrue(again.getBooleanExtra("IS_R", false));
        DropboxAuthenticate signIn = Robolectric.buildActivity(DropboxAuthenticate.class, again).setup().get();
        // The request token is read from the page that the sign-in activity loads. The fake server
        // authorizes it, and the redirect completes the sign-in.
        String request = android.net.Uri.parse(ServiceFlow.page(signIn)).getQueryParameter("oauth_token");
        flow.server.authorize(request);
        ServiceFlow.redirect(signIn, "http://photo-sync.example/oauth");
        TestApp.waitFor(signIn::isFinishing);
        // The token changes, yet there is still one credential and one service, so the refresh
        // replaced the token in place instead of adding a credential.
        assertNotEquals(old, flow.prefs.getString(token, null));
        assertEquals(1, stored(R.string.credentials));
        assertEquals(1, stored(R.string.pref_services));
    }

    @Test
    public void clearAlertsOfTheCard() throws Exception {
        String uuid = signIn();
        flow.db.setErrorMessage(uuid, "Failed");
        // The error is written to the database behind the card's back, so the card only shows it
        // once refreshed.
        flow.main.servicesFragment.refresh(uuid);
        flow.card(uuid).findViewById(R.id.serviceClearAlert).performClick();
        ServiceFlow.confirm();
        assertEquals(0, flow.db.getAlertCount(uuid));
        assertEquals(View.INVISIBLE, flow.card(uuid).findViewById(R.id.serviceAlertGroup).getVisibility());
    }

    @Test
    public void clearPendingFilesOfTheCard() throws Exception {
        String uuid = signIn();
        // The path is queued for the listed uuids only, which makes the card's count read "1".
        flow.db.addFile("/sdcard/DCIM/photo.jpg", Collections.singletonList(uuid));
        flow.main.servicesFragment.refresh(uuid);
        assertEquals(View.VISIBLE, flow.card(uuid).findViewById(R.id.serviceCount).getVisibility());
        assertEquals("1", ((TextView) flow.card(uuid).findViewById(R.id.serviceCount)).getText().toString());
        flow.card(uuid).findViewById(R.id.serviceClearPending).performClick();
        ServiceFlow.confirm();
        assertEquals(0, flow.db.getPendingCount(uuid));
        assertEquals(View.INVISIBLE, flow.card(uuid).findViewById(R.id.serviceCount).getVisibility());
    }

    @Test
    public void deleteModeRemovesTheCheckedServices() throws Exception {
        String first = signIn();
        String second = flow.dropbox();
        // The first menu item puts the cards into delete mode with checkboxes; the second removes
        // every checked card.
        menu(R.id.MainDelService);
        ((CheckBox) flow.card(first).findViewById(R.id.checkboxDelete)).setChecked(true);
        ((CheckBox) flow.card(second).findViewById(R.id.checkboxDelete)).setChecked(true);
        menu(R.id.MainDelConfirm);
        TestApp.waitFor(() -> stored(R.string.pref_services) == 0);
        TestApp.waitFor(() -> flow.card(first) == null && flow.card(second) == null);
        // Deleting both services leaves their credential: one entry remains.
        assertEquals(1, stored(R.string.credentials));
    }

    @Test
    public void deleteModeOnCredentialsRemovesTheirServices() throws Exception {
        String uuid = signIn();
        String credential = flow.prefs.getString(uuid + ".credential", null);
        // Tab 1 is the credentials tab; deleting a credential here must also remove the service
        // that uses it.
        flow.main.getSupportActionBar().selectTab(flow.main.getSupportActionBar().getTabAt(1));
        menu(R.id.MainDelService);
        ((CheckBox) flow.card(credential, 2).findViewById(R.id.checkboxDelete)).setChecked(true);
        menu(R.id.MainDelConfirm);
        TestApp.waitFor(() -> stored(R.string.credentials) == 0);
        assertEquals(0, stored(R.string.pref_services));
        TestApp.waitFor(() -> flow.card(credential, 2) == null);
    }

    @Test
    public void warningsOfTheCardAreListedAndTheCheckedRemoved() throws Exception {
        String uuid = signIn();
        String other = flow.dropbox();
        // Three alerts are stored: one under "0" and one for each service. The card's viewer lists
        // all three.
        flow.db.setErrorMessage("0", "General");
        flow.db.setErrorMessage(uuid, "Failed");
        flow.db.setErrorMessage(other, "Refused");
        flow.main.servicesFragment.refresh();
        flow.card(uuid).findViewById(R.id.serviceAlert).performClick();
        Intent intent = shadowOf(flow.main).getNextStartedActivityForResult().intent;
        WarningViewerActivity viewer = Robolectric.buildActivity(WarningViewerActivity.class, intent).setup().get();
        ListView rows = (ListView) viewer.findViewById(R.id.listView);
        TestApp.waitFor(() -> rows.getCount() == 3);
        // Selecting one and then deleting removes this card's own alert, leaving two rows.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.warningOne));
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.warningDel));
        TestApp.waitFor(() -> rows.getCount() == 2);
        // Each item is a map whose "service" key holds the owning uuid; only the other service's
        // row is checked before the second delete.
        for (int i = 0; i < rows.getCount(); i++) {
            rows.setItemChecked(i, other.equals(((java.util.Map) viewer.items.get(i)).get("service")));
        }
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.warningDel));
        TestApp.waitFor(() -> rows.getCount() == 1);
        assertEquals(0, flow.db.getAlertCount(uuid));
        // Only the alert under "0" survives both deletes.
        assertEquals(1, flow.db.getAlertCount("0"));
        // Back in Main, the cards of both removals are refreshed.
        flow.main.onActivityResult(5, -1, shadowOf(viewer).getResultIntent());
        assertEquals(View.INVISIBLE, flow.card(uuid).findViewById(R.id.serviceAlertGroup).getVisibility());
        assertEquals(View.INVISIBLE, flow.card(other).findViewById(R.id.serviceAlertGroup).getVisibility());
    }

    @Test
    public void menuClearsEveryAlertAndPendingFile() throws Exception {
        String uuid = signIn();
        flow.db.setErrorMessage(uuid, "Failed");
        flow.db.addFile("/sdcard/DCIM/photo.jpg", Collections.singletonList(uuid));
        menu(R.id.menuClearAlerts);
        ServiceFlow.confirm();
        menu(R.id.menuClearPending);
        ServiceFlow.confirm();
        // A null service counts alerts across all services.
        assertEquals(0, flow.db.countAlerts(null));
        assertEquals(0, flow.db.countPending());
    }

    @Test
    public void menuClearAlertsConfirmedAfterRotation() throws Exception {
        String uuid = signIn();
        flow.db.setErrorMessage(uuid, "Failed");
        // A second Main is built so that it can be recreated as on rotation. Idling first lets the
        // confirmation dialog show, and confirming after recreate checks that the action survives
        // the new activity.
        ActivityController<Main> screen = Robolectric.buildActivity(Main.class).setup();
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.menuClearAlerts));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.recreate();
        ServiceFlow.confirm();
        assertEquals(0, flow.db.countAlerts(null));
    }

    @Test
    public void menuUploadAllSendsThePicturesAlreadyInTheFolder() throws Exception {
        signIn();
        File picture = new File(flow.folder, "old.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[]{1, 2});
        out.close();
        // Runs the started services until none is pending, so the picture written above is already
        // in the folder before the upload-all.
        flow.runServices(() -> shadowOf(TestApp.app()).peekNextStartedService() == null);
        menu(R.id.menuUploadAll);
        ServiceFlow.confirm();
        // Services run until the fake server holds the picture under Photos, which shows that
        // upload-all sends files that existed before.
        flow.runServices(() -> flow.server.file("dropbox", "Photos/old.jpg").exists());
    }

    @Test
    public void menuAboutShowsTheVersion() throws Exception {
        signIn();
        menu(R.id.menuAbout);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView text = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(text.getText().toString().contains("version 1.0:1"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
