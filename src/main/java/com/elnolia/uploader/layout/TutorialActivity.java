/*
 * Full-screen help overlay that walks the user through a sequence of on-screen views, showing one
 * text per step. The static factory methods fill the shared static lists targetViews and helpTexts
 * in matching order. They must run before the returned Intent is started, because the activity
 * reads those lists rather than extras. onCreate finishes at once if either list is empty;
 * otherwise it wires the buttons, adds a TutorialOverlay and shows step 0. onClick moves
 * currentStep within range and calls showStep. The help factories also fill the fragment's
 * ServiceList container with sample rows to point at, and onPause clears both lists and that
 * container, then finishes.
 */
package com.elnolia.uploader.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.QToggleButton;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends Activity implements View.OnClickListener {
    static final String TAG = TutorialActivity.class.getName();
    /**
     * Index i here pairs with index i of helpTexts. Being static, both lists survive from the
     * factory call in the caller to this activity's onCreate, and are emptied in onPause.
     */
    static List targetViews = new ArrayList();
    private static List helpTexts = new ArrayList();
    /**
     * Set only by the two help factories; onPause empties it and sets it back to null.
     */
    private static ViewGroup helpContainer;
    /**
     * Index into both lists; onClick keeps it between 0 and the last index.
     */
    int currentStep;
    Button nextButton;
    Button okButton;
    Button previousButton;
    TextView textView;
    Button tutorialButton;
    private boolean isTutorial;
    /**
     * Read from the "showHand" extra.
     */
    boolean showHand;
    private TutorialOverlay overlay;

    /**
     * Appends without clearing, so it relies on onPause having emptied the lists. "showTutorial"
     * makes onCreate show the tutorial button.
     */
    public static Intent createFirstRunIntent(Activity activity) {
        Logger.logScreen("Tutorial.firstRun");
        Intent it = new Intent(activity.getApplicationContext(), TutorialActivity.class);
        it.putExtra("showHand", true);
        it.putExtra("showTutorial", true);
        targetViews.add(activity.findViewById(R.id.mainHelp));
        helpTexts.add(Integer.valueOf(R.string.help_main_first));
        return it;
    }

    public static Intent createTutorialIntent(Activity activity, int step) {
        Intent it = new Intent(activity.getApplicationContext(), TutorialActivity.class);
        it.putExtra("showHand", true);
        it.putExtra("isTutorial", true);
        // Step 1 adds two pairs and steps 2 and 3 one each. Any other step adds nothing, so
        // onCreate finishes immediately unless entries are left from elsewhere.
        switch (step) {
            case 1:
                helpTexts.add(Integer.valueOf(R.string.tutorial_1));
                // The activity must be an ActionBarActivity, or this cast throws.
                targetViews.add((View) ((ActionBarActivity) activity).getSupportActionBar().getTabAt(0).getCustomView().getParent());
                helpTexts.add(Integer.valueOf(R.string.tutorial_2));
                targetViews.add(activity.findViewById(R.id.MainAddService));
                break;
            case 2:
                helpTexts.add(Integer.valueOf(R.string.tutorial_3));
                targetViews.add(activity.findViewById(R.id.listView2));
                break;
            case 3:
                helpTexts.add(Integer.valueOf(R.string.tutorial_4));
                targetViews.add(activity.findViewById(R.id.serviceState));
                break;
        }
        return it;
    }

    public static Intent createCredentialHelpIntent(Fragment mainFragment) {
        Logger.logScreen("Tutorial.showCredentialHelp");
        Intent it = new Intent(mainFragment.getActivity().getApplicationContext(), TutorialActivity.class);
        // Replaces whatever the fragment's ServiceList held with two sample credential rows: a
        // plain first row, and a second row shown with its options.
        helpContainer = (ViewGroup) mainFragment.getView().findViewById(R.id.ServiceList);
        helpContainer.removeAllViews();
        View serviceView = View.inflate(mainFragment.getActivity().getApplicationContext(), R.layout.credential_view, null);
        ((ImageView) serviceView.findViewById(R.id.serviceViewLogo)).setImageDrawable(mainFragment.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.logo_sample));
        ((TextView) serviceView.findViewById(R.id.serviceName)).setText("sample1");
        serviceView.setBackgroundResource(R.color.list_dark_gray);
        helpContainer.addView(serviceView);
        serviceView = View.inflate(mainFragment.getActivity().getApplicationContext(), R.layout.credential_view, null);
        ((ImageView) serviceView.findViewById(R.id.serviceViewLogo)).setImageDrawable(mainFragment.getActivity().getApplicationContext().getResources().getDrawable(R.drawable.logo_sample));
        ((TextView) serviceView.findViewById(R.id.serviceName)).setText("sample2");
        // The second row's options group must be visible so its buttons can
        // serve as targets.
        serviceView.findViewById(R.id.options).setVisibility(View.VISIBLE);
        helpContainer.addView(serviceView);
        // Clearing after the samples are built drops any leftover entries, so this help always has
        // exactly seven steps, starting at the sample logo.
        targetViews.clear();
        helpTexts.clear();
        // Child 0 is the first sample row and child 1 the second, in the order they were added
        // above.
        targetViews.add(helpContainer.getChildAt(0).findViewById(R.id.serviceViewLogo));
        helpTexts.add(Integer.valueOf(R.string.help_credential_4));
        targetViews.add(helpContainer.getChildAt(0).findViewById(R.id.serviceName));
        helpTexts.add(Integer.valueOf(R.string.help_credential_5));
        targetViews.add(helpContainer.getChildAt(0));
        helpTexts.add(Integer.valueOf(R.string.help_credential_6));
        targetViews.add(helpContainer.getChildAt(1).findViewById(R.id.options));
        helpTexts.add(Integer.valueOf(R.string.help_credential_7));
        targetViews.add(helpContainer.getChildAt(1).findViewById(R.id.buttonDelete));
        helpTexts.add(Integer.valueOf(R.string.help_credential_8));
        targetViews.add(helpContainer.getChildAt(1).findViewById(R.id.buttonRefresh));
        helpTexts.add(Integer.valueOf(R.string.help_credential_9));
        targetViews.add(helpContainer.getChildAt(1).findViewById(R.id.buttonRename));
        helpTexts.add(Integer.valueOf(R.string.help_credential_10));
        return it;
    }

    public static Intent createServiceHelpIntent(Fragment mainFragment, Context baseContext) {
        Logger.logScreen("Tutorial.showServiceHelp");
        Intent it = new Intent(baseContext, TutorialActivity.class);
        // Same pattern as the credential help, with service rows. The first sample shows a pending
        // count of "2" and an alert count of "5"; the second shows its hide control and options.
        helpContainer = (ViewGroup) mainFragment.getView().findViewById(R.id.ServiceList);
        helpContainer.removeAllViews();
        View serviceView = View.inflate(baseContext, R.layout.service_view, null);
        ((TextView) serviceView.findViewById(R.id.serviceCount)).setText("2");
        serviceView.findViewById(R.id.serviceCount).setVisibility(View.VISIBLE);
        // alertView and logo are taken from the first row here, because serviceView is reassigned
        // to the second row below.
        ImageView alertView = (ImageView) serviceView.findViewById(R.id.serviceAlert);
        ((TextView) serviceView.findViewById(R.id.serviceAlertCount)).setText("5");
        serviceView.findViewById(R.id.serviceAlertGroup).setVisibility(View.VISIBLE);
        ImageView logo = (ImageView) serviceView.findViewById(R.id.serviceViewLogo);
        logo.setImageDrawable(baseContext.getResources().getDrawable(R.drawable.logo_sample));
        ((TextView) serviceView.findViewById(R.id.serviceName)).setText("sample1");
        helpContainer.addView(serviceView);
        serviceView = View.inflate(baseContext, R.layout.service_view, null);
        ((ImageView) serviceView.findViewById(R.id.serviceViewLogo)).setImageDrawable(baseContext.getResources().getDrawable(R.drawable.logo_sample));
        ((TextView) serviceView.findViewById(R.id.serviceName)).setText("sample2");
        serviceView.findViewById(R.id.serviceHide).setVisibility(View.VISIBLE);
        serviceView.findViewById(R.id.options).setVisibility(View.VISIBLE);
        helpContainer.addView(serviceView);
        // Fifteen text and view pairs follow, in the order the user steps through them.
        targetViews.clear();
        helpTexts.clear();
        targetViews.add(logo);
        helpTexts.add(Integer.valueOf(R.string.help_service_4));
        targetViews.add(alertView);
        helpTexts.add(Integer.valueOf(R.string.help_service_warning));
        QToggleButton button = (QToggleButton) helpContainer.getChildAt(0).findViewById(R.id.serviceState);
        // The first row's toggle shows all its colours, and its three inner buttons each become a
        // separate step.
        button.showAllColors();
        targetViews.add(button);
        helpTexts.add(Integer.valueOf(R.string.help_service_5));
        targetViews.add(button.findViewById(R.id.tributton_bt1));
        helpTexts.add(Integer.valueOf(R.string.help_service_6));
        targetViews.add(button.findViewById(R.id.tributton_bt2));
        helpTexts.add(Integer.valueOf(R.string.help_service_7));
        targetViews.add(button.findViewById(R.id.tributton_bt3));
        helpTexts.add(Integer.valueOf(R.string.help_service_8));
        targetViews.add(helpContainer.getChildAt(1).findViewById(R.id.serviceHide));
        helpTexts.add(Integer.valueOf(R.string.help_service_9));
        targetViews.add(helpContainer.getChildAt(1).findViewById(R.id.serviceName));
        helpTexts.add(Integer.valueOf(R.string.help_service_10));
        targetViews.add(helpContainer.getChildAt(1).findViewById(R.id.serviceClearPending));
        helpTexts.add(Integer.valueOf(R.string.help_service_11));
        targetViews.add(helpContainer.getChildAt(1).findViewById(R.id.serviceClearAlert));
        helpTexts.add(Integer.valueOf(R.string.help_service_12));
        targetViews.add(helpContainer.getChildAt(1).findViewById(R.id.serviceSettings));
        helpTexts.add(Integer.valueOf(R.string.help_service_13));
        targetViews.add(helpContainer.getChildAt(0));
        helpTexts.add(Integer.valueOf(R.string.help_service_14));
        targetViews.add(helpContainer.getChildAt(1).findViewById(R.id.options));
        helpTexts.add(Integer.valueOf(R.string.help_service_15));
        targetViews.add(helpContainer.getChildAt(1).findViewById(R.id.buttonDelete));
        helpTexts.add(Integer.valueOf(R.string.help_service_16));
        targetViews.add(helpContainer.getChildAt(1).findViewById(R.id.buttonRename));
        helpTexts.add(Integer.valueOf(R.string.help_service_17));
        return it;
    }

    /**
     * Sets the text for currentStep and the navigation buttons, then invalidates the overlay so it
     * is redrawn. Ok appears once next is hidden, that is on the last step.
     */
    private void showStep() {
        this.textView.setText(getString(((Integer) helpTexts.get(this.currentStep)).intValue()));
        // INVISIBLE keeps the layout space. With three texts, previous is hidden at
        // step 0 and next is hidden at step 2.
        this.previousButton.setVisibility(this.currentStep > 0 ? View.VISIBLE : View.INVISIBLE);
        this.nextButton.setVisibility(this.currentStep < helpTexts.size() - 1 ? View.VISIBLE : View.INVISIBLE);
        // Example: a two-step tutorial starts with ok hidden by onCreate and next visible. After
        // one tap on next, next turns invisible and ok appears; ok is never hidden again here.
        if (this.nextButton.getVisibility() == View.INVISIBLE) {
            this.okButton.setVisibility(View.VISIBLE);
        }
        this.overlay.invalidate();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tutorial) {
            // Result 1 replaces the default RESULT_OK to tell the caller the tutorial button was
            // chosen. onPause is called directly to clear the shared state and finish.
            setResult(1);
            onPause();
        } else if (v.getId() == R.id.previous) {
            this.currentStep--;
            if (this.currentStep < 0) {
                this.currentStep = 0;
            }
            showStep();
        } else if (v.getId() == R.id.next) {
            this.currentStep++;
            // Clamped by targetViews.size while showStep uses helpTexts.size; both are equal
            // because the factories always add in pairs.
            if (this.currentStep >= targetViews.size()) {
                this.currentStep = targetViews.size() - 1;
            }
            showStep();
        } else if (v.getId() == R.id.ok) {
            onPause();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logDebug(TAG, "Starting help");
        super.onCreate(savedInstanceState);
        // By default the launch Intent comes back with RESULT_OK; only the tutorial button changes
        // the result code.
        setResult(RESULT_OK, getIntent());
        // Checked before setContentView, so a launch with no prepared steps shows nothing.
        if (helpTexts.isEmpty() || targetViews.isEmpty()) {
            finish();
            return;
        }
        setContentView(R.layout.tutorial);
        this.showHand = getIntent().getBooleanExtra("showHand", false);
        this.isTutorial = getIntent().getBooleanExtra("isTutorial", false);
        this.textView = (TextView) findViewById(R.id.texto);
        this.tutorialButton = (Button) findViewById(R.id.tutorial);
        this.tutorialButton.setOnClickListener(this);
        this.previousButton = (Button) findViewById(R.id.previous);
        this.previousButton.setOnClickListener(this);
        this.nextButton = (Button) findViewById(R.id.next);
        this.nextButton.setOnClickListener(this);
        this.okButton = (Button) findViewById(R.id.ok);
        this.okButton.setOnClickListener(this);
        // The first-run factory adds a single step, so showStep below turns previous and next to
        // INVISIBLE and shows ok next to the tutorial button.
        if (getIntent().getBooleanExtra("showTutorial", false)) {
            this.tutorialButton.setVisibility(View.VISIBLE);
            this.previousButton.setVisibility(View.GONE);
            this.nextButton.setVisibility(View.GONE);
        }
        // In multi-step tutorials ok becomes a "do it" button, hidden until the last step.
        // Single-step help instead gets ok from showStep on the first step.
        if (this.isTutorial && targetViews.size() > 1) {
            this.okButton.setText(R.string.help_button_doit);
            this.okButton.setVisibility(View.INVISIBLE);
        }
        this.overlay = new TutorialOverlay(this, this);
        // The overlay replaces every child of the container with id x.
        ViewGroup view = (ViewGroup) findViewById(R.id.x);
        view.removeAllViews();
        view.addView(this.overlay);
        showStep();
    }

    @Override
    protected void onPause() {
        // Clearing here means every launch needs a fresh factory call. Leaving the screen for any
        // reason ends the help, because finish is called when not already finishing.
        targetViews.clear();
        helpTexts.clear();
        if (helpContainer != null) {
            // Removes the sample rows the help factories put into the fragment's list.
            helpContainer.removeAllViews();
            helpContainer = null;
        }
        super.onPause();
        if (!isFinishing()) {
            finish();
        }
    }
}
