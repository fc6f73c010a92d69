/*
 * Follows the tutorial and help screens that Main opens. In the first test a fresh ServiceFlow
 * runs Main for the first time, and each tutorial screen is built from the intent Main started.
 * Its result is fed back into Main, which then goes on to the next step, through adding a Dropbox
 * service. A later start of Main must show no tutorial. The second test opens the tutorial and
 * help from the menu. The help text and framed views change with the selected tab.
 */
package com.elnolia.uploader.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.TestApp;
import com.elnolia.uploader.services.dropbox.DropboxAuthenticate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private ServiceFlow flow;

    private static ActivityController<TutorialActivity> show(Intent intent) {
        return Robolectric.buildActivity(TutorialActivity.class, intent).setup();
    }

    private static String text(ActivityController<TutorialActivity> tutorial) {
        return ((TextView) tutorial.get().findViewById(R.id.texto)).getText().toString();
    }

    /** Shows the tutorial that Main starts and returns it when it ends with the given button */
    private ActivityController<TutorialActivity> step(int textId, int button) {
        Intent intent = shadowOf(flow.main).getNextStartedActivityForResult().intent;
        ActivityController<TutorialActivity> tutorial = show(intent);
        assertEquals(ServiceFlow.string(textId), text(tutorial));
        tutorial.get().findViewById(button).performClick();
        // Delivering the tutorial's result to Main is what lets Main move on to its next step;
        // without it Main waits and starts no further screen.
        shadowOf(flow.main).receiveResult(intent, shadowOf(tutorial.get()).getResultCode(), shadowOf(tutorial.get()).getResultIntent());
        return tutorial;
    }

    /** The activity of that class most recently started by any part of the app */
    private static Intent started(Class<?> activity) {
        Intent intent = shadowOf(TestApp.app()).getNextStartedActivity();
        // Intents are consumed as they are read, and any of another class are dropped; null means
        // no more matching starts are queued.
        while (intent != null && !activity.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(TestApp.app()).getNextStartedActivity();
        }
        return intent;
    }

    @Test
    public void firstRunLeadsThroughAddingAServiceAndIsNotShownAgain() throws Exception {
        flow = new ServiceFlow();
        Main main = flow.firstRun();
        // Main opens the first tutorial off the initial start, so the test polls until it has been
        // requested.
        TestApp.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        step(R.string.help_main_first, R.id.tutorial);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<TutorialActivity> steps = show(intent);
        assertEquals(ServiceFlow.string(R.string.tutorial_1), text(steps));
        steps.get().findViewById(R.id.next).performClick();
        assertEquals(ServiceFlow.string(R.string.tutorial_2), text(steps));
        steps.get().findViewById(R.id.ok).performClick();
        shadowOf(main).receiveResult(intent, shadowOf(steps.get()).getResultCode(), shadowOf(steps.get()).getResultIntent());
        // The Dropbox entry is added through the flow, and the tutorial that this starts is looked
        // up among the app-wide starts.
        DropboxAuthenticate signIn = flow.add("Dropbox", DropboxAuthenticate.class);
        ActivityController<TutorialActivity> adding = show(started(TutorialActivity.class));
        assertEquals(ServiceFlow.string(R.string.tutorial_3), text(adding));
        adding.get().findViewById(R.id.ok).performClick();
        flow.dropbox(signIn);
        step(R.string.tutorial_4, R.id.ok);
        // Drains any tutorial starts still queued, so the final null check can only see ones
        // caused by the new Main.
        while (started(TutorialActivity.class) != null) {
            continue;
        }
        Main again = Robolectric.buildActivity(Main.class).setup().get();
        // The pause and the idle give any delayed start from the new Main time to run before the
        // check.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started(TutorialActivity.class));
    }

    @Test
    public void menuTutorialRestartsItAndHelpPointsAtTheCurrentTabsParts() throws Exception {
        flow = new ServiceFlow();
        flow.main.onOptionsItemSelected(new RoboMenuItem(R.id.mainTutorial));
        ActivityController<TutorialActivity> tutorial = show(shadowOf(flow.main).getNextStartedActivityForResult().intent);
        assertEquals(ServiceFlow.string(R.string.tutorial_1), text(tutorial));
        // The tutorial is paused as it would be when the next screen opens over it.
        tutorial.pause();
        ViewGroup services = (ViewGroup) flow.main.findViewById(1).findViewById(R.id.ServiceList);
        flow.main.onOptionsItemSelected(new RoboMenuItem(R.id.mainHelp));
        ActivityController<TutorialActivity> help = show(shadowOf(flow.main).getNextStartedActivityForResult().intent);
        assertEquals(ServiceFlow.string(R.string.help_service_4), text(help));
        // The first step frames the logo of a sample card put in the services list.
        assertSame(services.getChildAt(0).findViewById(R.id.serviceViewLogo), TutorialActivity.targetViews.get(0));
        help.pause();
        // On the credentials tab the same help item must show the credential help text.
        flow.main.getSupportActionBar().selectTab(flow.main.getSupportActionBar().getTabAt(1));
        flow.main.onOptionsItemSelected(new RoboMenuItem(R.id.mainHelp));
        help = show(shadowOf(flow.main).getNextStartedActivityForResult().intent);
        assertEquals(ServiceFlow.string(R.string.help_credential_4), text(help));
    }
}
