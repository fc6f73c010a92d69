/*
 * Runs the main two-tab screen: a ViewPager with a services page and a credentials page, switched
 * by action-bar tabs, with credentialMode and currentFragment tracking which page is active.
 * Clicks, long presses and touches on the cards come back here. They either start sub-activities,
 * whose results return through onActivityResult by request code, or drive the monitor service
 * through monitorBinder. When no live binder is connected, reads fall back to defaults and state
 * changes are sent through monitorIntent extras instead. Delete mode and the per-card option
 * panels are shared view states that the menu, the back key and onPause reset, and expanded cards
 * are saved to preferences as a comma-joined uuid list.
 */
package com.elnolia.uploader.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.db.GeotagDatabase;
import com.elnolia.uploader.pref.PreferenceActivity;
import com.elnolia.uploader.pref.Preferences;
import com.elnolia.uploader.service.MonitorBinder;
import com.elnolia.uploader.service.MonitorService;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.QToggleButton;
import com.elnolia.uploader.util.iap.AmazonPurchaseListener;
import com.elnolia.uploader.util.iap.GooglePurchaseChecker;
import com.elnolia.uploader.util.iap.LicenseChecker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own listener for tabs, clicks, long clicks, touches and the service connection, so
 * the card views of both pages can point their listeners at this one activity.
 */
public class Main extends ActionBarActivity
implements ServiceConnection, ActionBar.TabListener, View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener {
	/**
	 * Given to the monitor binder on connect and resume and withdrawn (set to null) on pause and
	 * disconnect, so the service has a reply channel while the screen is resumed.
	 */
	protected Messenger messenger;
	protected GeotagDatabase database;
	protected SharedPreferences prefs;
	protected final String logTag = getClass().getName();
	protected Intent monitorIntent;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; callers usually also
	 * test isBinderAlive before using it.
	 */
	protected MonitorBinder monitorBinder;
	/**
	 * When true, the next onTouch clears it and may click the refresh or rename button of the
	 * touched card.
	 */
	protected boolean longPressPending;
	/**
	 * Assigned only inside setDeleteMode, which also rebuilds the menu, so the menu items stay in
	 * step with this flag.
	 */
	protected boolean deleteMode;
	protected GestureDetector gestureDetector;
	/**
	 * helpShown lets one onPause after opening help skip resetting panels and delete mode;
	 * tutorialPending survives recreation through the "tuto" key of the saved state.
	 */
	private boolean helpShown, tutorialPending;
	/**
	 * True while the tab at position 1 (credentials) is selected; it picks the builder used by
	 * findCard and the mode passed to removal, and it sets the menu titles.
	 */
	private boolean credentialMode = false;
	CredentialViewBuilder credentialsFragment;
	ServiceViewBuilder servicesFragment;
	private LicenseChecker playBilling;
	private GooglePurchaseChecker fallbackLicense;
	protected String selectedUuid;
	/**
	 * Assigned only in onTabSelected; setDeleteMode, deleteServices and the menu read it.
	 */
	private BaseViewBuilder currentFragment;
	private ViewPager pager;
	/**
	 * Set in onCreate from the installer package name: 2 or 1 for the two recognised prefixes, 0
	 * otherwise; it chooses the license checker and the unlock route.
	 */
	protected byte installerCode = 0;
	
	/**
	 * Switches every card of the current page between the normal and the delete layout;
	 * View.VISIBLE enters delete mode and any other value leaves it. A call that matches the
	 * present mode does nothing, so the repeated calls from tab changes, pause and back are
	 * harmless. With animated false every animation has zero duration, so the end state shows at
	 * once.
	 */
	void setDeleteMode(final int visibility, boolean animated) {
		if (deleteMode != (visibility == View.VISIBLE)) {
			deleteMode = (visibility == View.VISIBLE);
			updateMenu();
			
			int duration = animated ? 500 : 0;
			ViewGroup parent = (ViewGroup) currentFragment.getView().findViewById(
					R.id.ServiceList);
			
			View child, del, logo, toggle, settings;
			// Each card is animated on its own; the checkbox fade carries a
			// VisibilityAnimationListener built with the target visibility.
			for (int i = 0; i < parent.getChildCount(); i++) {
				child = parent.getChildAt(i);
				del = child.findViewById(R.id.checkboxDelete);
				logo = child.findViewById(R.id.serviceLogoGroup);
				toggle = child.findViewById(R.id.serviceToggleLayout);
				settings = child.findViewById(R.id.settingsLayout);
				
				TranslateAnimation swipe;
				Animation delFade, defaultFade, invertedFade;
				// The logo translation ends del.getWidth() further right than it starts when
				// entering, and runs back when leaving; for example, with left 16 and a 48-pixel
				// checkbox it goes from 16 to 64.
				if (visibility == View.VISIBLE) {
					swipe = new TranslateAnimation(
						logo.getLeft(), logo.getLeft() + del.getWidth(),
						logo.getTop(), logo.getTop()
					);
					delFade = AnimationUtils.loadAnimation(
							this, R.anim.unfade
					);
					defaultFade = AnimationUtils.loadAnimation(
							this, R.anim.semi_fade
					);
					invertedFade = AnimationUtils.loadAnimation(
						this, R.anim.semi_fade
					);
				} else {
					swipe = new TranslateAnimation(
						logo.getLeft() + del.getWidth(), logo.getLeft(),
						logo.getTop(), logo.getTop()
					);
					delFade = AnimationUtils.loadAnimation(
						this, R.anim.fade
					);
					defaultFade = AnimationUtils.loadAnimation(
						this, R.anim.semi_unfade
					);
					invertedFade = AnimationUtils.loadAnimation(
						this, R.anim.semi_unfade
					);
				}
				// Fill-after keeps the logo slide and the toggle fade at their end state once they
				// finish.
				swipe.setDuration(duration);
				swipe.setFillAfter(true);
				delFade.setDuration(duration);
				defaultFade.setDuration(duration);
				invertedFade.setDuration(duration);
				defaultFade.setFillAfter(true);
				
				delFade.setAnimationListener(
					new VisibilityAnimationListener(this, del, visibility));
				del.startAnimation(delFade);
				// In credential mode the toggle and settings layouts are left alone; on service
				// cards the state toggle is disabled while deleting, so a tap cannot change a
				// service during selection.
				if (!credentialMode) {
					toggle.startAnimation(defaultFade);
					settings.startAnimation(invertedFade);
				}
				logo.startAnimation(swipe);
				if (!credentialMode)
					((QToggleButton) toggle.findViewById(R.id.serviceState))
						.setEnabled(!deleteMode);
			}
		}
	}
	
	/**
	 * Applies the visibility to the options panel of every card on the current page. It returns
	 * false if any panel was visible beforehand, and true otherwise, including when there is no
	 * page view yet. onBackPressed uses this so that the first back press only closes open panels.
	 */
	boolean setOptionsVisibility(int visibility) {
		boolean yes = true;
		if (currentFragment != null && currentFragment.getView() != null) {
			ViewGroup parent = (ViewGroup) currentFragment.getView().findViewById(
					R.id.ServiceList);
			for (int i = 0; i < parent.getChildCount(); i++) {
				View options = parent.getChildAt(i).findViewById(R.id.options);
				if (options != null) {
					if (options.getVisibility() == View.VISIBLE)
						yes = false;
					options.setVisibility(visibility);
				}
			}
		}
		return yes;
	}
	
	/** Rebuilds the options menu for the current tab and mode */
	void updateMenu() {
		supportInvalidateOptionsMenu();
	}
	
	/**
	 * Delegates to the builder of the active tab, so the view passed in must belong to that tab's
	 * page.
	 */
	protected View findCard(View view) {
		return credentialMode ?
				credentialsFragment.findCard(view) :
				servicesFragment.findCard(view);
	}
	
	/**
	 * Looks up resId inside the card that contains view, so one control on a card can reach its
	 * sibling controls.
	 */
	protected View findCardChild(View view, int resId) {
		return findCard(view).findViewById(resId);
	}
	
	/**
	 * Binds to the monitor service when the services page attaches, with BIND_NOT_FOREGROUND so
	 * the binding does not raise the service's scheduling priority; onPause releases it with
	 * unbindService.
	 */
	@Override
	public void onAttachFragment(Fragment frag) {
		super.onAttachFragment(frag);
		if (frag == servicesFragment) {
			bindService(monitorIntent, this, Context.BIND_NOT_FOREGROUND);
		}
	}
	
	/**
	 * Delete mode is left without animation before the switch, because setDeleteMode walks the
	 * cards of the outgoing page through currentFragment, which is only updated afterwards.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		setDeleteMode(View.INVISIBLE, false);
		pager.setCurrentItem(tab.getPosition());
		credentialMode = (tab.getPosition() == 1);
		currentFragment = credentialMode ?
				credentialsFragment :
				servicesFragment;
		updateMenu();
	}
	
	/**
	 * Measures content at the parent's width with unbounded height to get its natural height, then
	 * runs a 500 ms HeightAnimation from that height. With collapse true the layout height starts
	 * at 0 (onClick passes true to open a hidden panel); otherwise it starts at the full measured
	 * height.
	 */
	protected void animateHeight(final View content, boolean collapse) {
		// onMeasure is protected, so the target height is measured through reflection
		try {
			Class[] argsClass = new Class[2];
			argsClass[0] = int.class;
			argsClass[1] = int.class;
			
			// getDeclaredMethod searches only content's own class, so if that class does not
			// declare onMeasure itself, the exception is printed below and the height from the
			// last layout pass is used.
			Method m = content.getClass().getDeclaredMethod(
					"onMeasure", argsClass);
			m.setAccessible(true);
			// AT_MOST with the parent's measured width bounds the width, while UNSPECIFIED with 0
			// lets the height grow to fit the content.
			m.invoke(content,
					MeasureSpec.makeMeasureSpec(
							((View) content.getParent()).getMeasuredWidth(),
							MeasureSpec.AT_MOST
					),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Read after the reflective measure so it holds the full content height; if measuring
		// failed it is whatever the previous layout left.
		final int originalHeight = content.getMeasuredHeight();
		if (collapse)
			content.getLayoutParams().height = 0;
		else
			content.getLayoutParams().height = originalHeight;
		
		// Made visible before the animation starts so that it draws from its starting height.
		content.setVisibility(View.VISIBLE);
		Animation a = new HeightAnimation(this, collapse, originalHeight, content);
		a.setDuration(500);
		content.startAnimation(a);
	}
	
	/**
	 * Collects the tag_uuid of each selected card and passes them to ServiceRemover with the
	 * current mode and binder; a ViewRemover holding the card views and their list is set as the
	 * completion callback.
	 */
	protected void deleteServices(List<View> services) {
		List<String> list = new ArrayList<String>();
		for (View v : services)
			list.add((String) v.getTag(R.string.tag_uuid));
		ViewGroup viewParent = (ViewGroup) currentFragment.getView().findViewById(
				R.id.ServiceList);
		ServiceRemover remover = new ServiceRemover(viewParent.getContext());
		remover.setCompletionCallback(new ViewRemover(this, services, viewParent));
		remover.startRemoval(list.toArray(new String[list.size()]), credentialMode, monitorBinder);
	}
	
	/**
	 * Returns state 1 while no live binder is connected; onClick also pushes a toggle back to 1
	 * when a change is refused.
	 */
	public int getServiceState(String uuid) {
		if ((monitorBinder != null) && monitorBinder.isBinderAlive())
			return monitorBinder.getServiceState(uuid);
		else
			return 1;
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	
	/**
	 * Either builder may still be null; each present one rebuilds its view, reloading data only
	 * when reloadData is true.
	 */
	public void updateFragments(boolean reloadData) {
		if (servicesFragment != null)
			servicesFragment.updateView(null, reloadData);
		if (credentialsFragment != null)
			credentialsFragment.updateView(null, reloadData);
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
	
	/**
	 * Runs a confirm action; the codes are the same strings this class passes as tags when it
	 * shows ConfirmDialogFragment. Each clear is followed by a direct onActivityResult call so the
	 * usual refresh path runs. Request 5 with OK refreshes the list and the notification, and
	 * request 3 with CANCELED rescans folders and refreshes. "-9" starts a ReloadTask only while a
	 * live binder exists, and any other string does nothing here.
	 */
	public void handleAction(String action) {
		if ("-2".equals(action)) {
			database.clearAlerts();
			onActivityResult(5,
					Activity.RESULT_OK, null);
		} else if ("-3".equals(action)) {
			database.clearPending();
			onActivityResult(3,
					Activity.RESULT_CANCELED, null);
		} else if ("-7".equals(action)) {
			// selectedUuid was stored by the card click that opened the dialog; it is sent as a
			// one-element array because request 5 reads a string array under "uuid".
			database.clearAlertFor(selectedUuid);
			onActivityResult(5,
					Activity.RESULT_OK,
					new Intent().putExtra("uuid", new String[]{selectedUuid}));
		} else if ("-8".equals(action)) {
			database.clearPendingFor(selectedUuid);
			onActivityResult(5,
					Activity.RESULT_OK,
					new Intent().putExtra("uuid", new String[]{selectedUuid}));
		} else if ("-9".equals(action)
				&& (monitorBinder != null) && monitorBinder.isBinderAlive()) {
			new ReloadTask(this).execute();
		}
	}
	
	/**
	 * Request codes match the starters in this class: 1 preference screens, 2 the NewActivity
	 * picker, 3 the credential screens, 5 the warning viewer, 6 tutorial and help, 7 the unlock
	 * intent. A null data is replaced with an empty Intent first, so the branches can read extras
	 * without a null test; handleAction relies on this when it passes null.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Logger.isLoggable(Log.DEBUG)) {
			Logger.logDebug(logTag, "onActivityResult: "+requestCode+", "+resultCode);
		}
		if (data == null)
			data = new Intent();
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// In credential mode the picker's "k" extra is a class name, opened for editing
				// with add=false. For services, "t" says what "k" is: with 1 it is a class name,
				// opened with add=true. With 2 it is a stored id whose class name is read from
				// preferences under "<id>.<credential_class>", and the id is passed on as "xis".
				// Any other "t", or a missing preference, opens nothing.
				case 2:
					if (credentialMode) {
						try {
							Intent credIntent = new Intent(this,
									Class.forName(data.getStringExtra("k")));
							credIntent.putExtra("add", false);
							startActivityForResult(credIntent, 3);
						} catch (ClassNotFoundException e) {
							Logger.logError(logTag, "Error searching class", e);
						}
					} else if (data != null) {
						String className = null;
						if (data.getIntExtra("t", 0) == 1) {
							className = data.getStringExtra("k");
						} else if (data.getIntExtra("t", 0) == 2) {
							className = prefs.getString(data.getStringExtra("k")+
									"."+getString(R.string.credential_class), null);
						}
						if (className != null) {
							try {
								Intent credIntent = new Intent(this, Class.forName(className));
								if (data.getIntExtra("t", 0) == 2) {
									credIntent.putExtra("xis", data.getStringExtra("k"));
								} else {
									credIntent.putExtra("add", true);
								}
								startActivityForResult(credIntent, 3);
							} catch (ClassNotFoundException e) {
								Logger.logError(logTag, "Error searching class", e);
							}
						}
					}
					break;
				// Marks the new service's card as expanded and rebuilds the pages without
				// reloading before looking the card up by its uuid.
				case 3:
					String serviceId = data.getExtras().getString("uuid_service");
					servicesFragment.getExpandedUuids().add(serviceId);
					updateFragments(false);
					View card = servicesFragment.findCardByUuid(serviceId);
					final QToggleButton state = (QToggleButton) findCardChild(card, R.id.serviceState);
					// Passes the toggle's bt3 sub-button to its own onClick, as a tap on that
					// button would.
					state.onClick(state.findViewById(R.id.tributton_bt3));
					// A tutorial restarted with RESULT_FIRST_USER continues here at step 3, but
					// only once the list has an entry.
					if (tutorialPending) {
						tutorialPending = false;
						if (!servicesFragment.isListEmpty()) {
							startActivityForResult(
									TutorialActivity.createTutorialIntent(this, 3),
									6);
						}
					}
					break;
				// A missing extras bundle refreshes with null; handleAction sends a one-element
				// uuid array to refresh a single card.
				case 5:
					if ((monitorBinder != null) && monitorBinder.isBinderAlive()) {
						Logger.logDebug(logTag, "onActivityResult: checkIcon");
						monitorBinder.updateNotification();
					}
					servicesFragment.refresh((data.getExtras() == null)? null :
							data.getExtras().getStringArray("uuid"));
					updateMenu();
					break;
				// After a settings screen returns OK, Logger is initialised again and a connected
				// binder is asked to refresh its services.
				case 1:
					Logger.init(getApplicationContext());
					if (monitorBinder != null) {
						Logger.logDebug(logTag, "restarting service");
						monitorBinder.refreshServices();
					}
					break;
				// Tutorial or help finished with OK: both pages reload their data.
				case 6:
					updateFragments(true);
					break;
				case 7:
					updateMenu();
					break;
			}
		} else if (resultCode == RESULT_FIRST_USER) {
			switch (requestCode) {
				case 6:
					updateFragments(false);
					tutorialPending = true;
					startActivityForResult(
							TutorialActivity.createTutorialIntent(this, 1),
							6);
					break;
			}
		} else if (requestCode == 3) {
			if ((monitorBinder != null) && monitorBinder.isBinderAlive())
				monitorBinder.rescanFolders();
			servicesFragment.refresh(new String[0]);
		}
	}
	
	/**
	 * Back first leaves delete mode, then closes any open option panels, and only finishes through
	 * super when neither was showing.
	 */
	@Override
	public void onBackPressed() {
		if (deleteMode)
			setDeleteMode(View.INVISIBLE, true);
		else
			if (setOptionsVisibility(View.INVISIBLE))
				super.onBackPressed();
	}
	
	/**
	 * Routes clicks by view id; cards carry their uuid in the tag_uuid tag, and some branches
	 * depend on credentialMode or deleteMode.
	 */
	@Override
	public void onClick(View v) {
		// On service cards the logo shows or hides the card's hidden section and keeps
		// getExpandedUuids in step, so onPause can save it.
		if (v.getId() == R.id.serviceViewLogo) {
			if (!credentialMode) {
				RelativeLayout serviceHide =
						(RelativeLayout) findCardChild(v, R.id.serviceHide);
				String uuid = v.getTag(R.string.tag_uuid).toString();
				boolean shown = (serviceHide.getVisibility() == View.VISIBLE);
				if (shown)
					servicesFragment.getExpandedUuids().remove(uuid);
				else
					servicesFragment.getExpandedUuids().add(uuid);
				// !shown is true when the section is being opened, which makes animateHeight start
				// from height 0.
				animateHeight(serviceHide, !shown);
			}
		} else if (v.getId() == R.id.serviceSettings) {
			// Opens the preference class held in the button's tag_pref tag with request 1, so an
			// OK return refreshes the monitor's services.
			Intent i = new Intent(this, PreferenceActivity.class);
			i.putExtra(getString(R.string.tag_pref),
					(Class<?>) v.getTag(R.string.tag_pref));
			i.putExtra(getString(R.string.tag_uuid),
					(String) v.getTag(R.string.tag_uuid));
			i.putExtra(getString(R.string.tag_name1),
					(String) servicesFragment.findCard(v)
							.getTag(R.string.tag_name1) + " Settings");
			i.putExtra(getString(R.string.tag_name2), ((TextView) servicesFragment.findCard(v)
					.findViewById(R.id.serviceName)).getText());
			startActivityForResult(i, 1);
		} else if (v.getId() == R.id.serviceClearAlert) {
			// The uuid stays in selectedUuid until the confirm dialog's action reaches
			// handleAction.
			selectedUuid = v.getTag(R.string.tag_uuid).toString();
			ConfirmDialogFragment.newInstance(this).show(getSupportFragmentManager(),
					"-7");
		} else if (v.getId() == R.id.serviceClearPending) {
			selectedUuid = v.getTag(R.string.tag_uuid).toString();
			ConfirmDialogFragment.newInstance(this).show(getSupportFragmentManager(),
					"-8");
		} else if (v.getId() == R.id.serviceState) {
			// allowed stays empty without a live binder, and an empty list lets the license test
			// below pass.
			List<String> allowed = new ArrayList<String>();
			String uuid = v.getTag(R.string.tag_uuid).toString();
			int targetState = ((QToggleButton) v).getState();
			
			// Any target other than 2 also resets the service's database record and, with a live
			// binder, triggers a folder rescan.
			if (targetState != 2)
				database.resetService(uuid);
			
			if ((monitorBinder != null) && monitorBinder.isBinderAlive()) {
				allowed = monitorBinder.getServiceIds();
				if (targetState != 2)
					monitorBinder.rescanFolders();
			}
			// without a license only the services already known to the monitor may be toggled
			if (!prefs.getBoolean(getString(R.string.pref_license), false)
					&& !allowed.isEmpty() && !allowed.contains(uuid)) {
				((QToggleButton) v).setState(1);
				// For example, with monitor ids [a, b] and no license flag, toggling c is refused
				// here, while toggling a goes through.
				ConfirmDialogFragment.newInstance(this).show(getSupportFragmentManager(),
						"-5");
			} else {
				// Without a live binder the change travels in the shared intent as parallel
				// one-element key and state arrays; the service is stopped and started again with
				// it, then bound with no flags.
				if ((monitorBinder != null) && monitorBinder.isBinderAlive()) {
					monitorBinder.setServiceState(uuid, targetState);
				} else {
					monitorIntent.putExtra("servicesKey", new String[]{uuid});
					monitorIntent.putExtra("servicesState", new int[]{targetState});
					stopService(monitorIntent);
					startService(monitorIntent);
					bindService(monitorIntent, this, 0);
				}
			}
		} else if (v.getId() == R.id.serviceAlert) {
			// Request 5 makes an OK return from the warning viewer refresh the list and the
			// notification.
			Intent i = new Intent(this, WarningViewerActivity.class);
			i.putExtra(getString(R.string.tag_uuid),
					v.getTag(R.string.tag_uuid).toString());
			startActivityForResult(i, 5);
		} else if (!deleteMode && v.getId() == R.id.buttonRefresh) {
			try {
				String classNameKey = getString(R.string.credential_class);
				classNameKey = (String) v.getTag(R.string.tag_uuid)+"."+classNameKey;
				Intent refreshIntent = new Intent(this, Class.forName(prefs.getString(
						classNameKey, "java.lang.String")));
				refreshIntent.putExtra("IS_R", true);
				startActivityForResult(refreshIntent, 0);
			} catch (ClassNotFoundException e) {
				Logger.logError(logTag, "Erro instanciando classe para revalida\u00e7\u00e3o", e);
			} catch (NullPointerException e) {
				Logger.logWarning(logTag, "There was not possible read creadential class");
			}
		} else if (v.getId() == R.id.buttonDelete) {
			// Builds the confirmation text from the card's tag_name1 tag and its shown name; the
			// yes button gets a RemoveViewClickListener holding the clicked button.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View target = findCard(v);
			builder.setMessage(getString(
					credentialMode ? R.string.credential_remove
							: R.string.service_remove,
					target.getTag(R.string.tag_name1),
					((TextView) target.findViewById(R.id.serviceName)).getText()))
					.setCancelable(true)
					.setPositiveButton(android.R.string.yes,
							new RemoveViewClickListener(this, v))
					.setNegativeButton(android.R.string.no,
							new DismissDialogListener(this))
					.show();
		} else if (!deleteMode && v.getId() == R.id.buttonRename) {
			// Renaming is skipped in delete mode; the prompt's EditText and the clicked button go
			// to RenameClickListener.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage("Enter the new "+
					(credentialMode ? "credential":"service")+
					" name:");
			EditText input = new EditText(this);
			alert.setView(input);
			alert.setPositiveButton(getString(android.R.string.ok),
					new RenameClickListener(this, input, v));
			alert.setNegativeButton(getString(android.R.string.cancel),
					new DismissDialogListener(this));
			alert.show();
		}
	}
	
	/**
	 * Logging is set up before anything else, and preferences are fetched before the license
	 * branch, which writes the license flag. The layout must be inflated before the pager and tabs
	 * are looked up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.init(getApplicationContext());
		Logger.logDebug(logTag, "onCreate");
		Logger.logClass(this.getClass());
		// 1 = Google Play, 2 = Amazon, 0 = anything else
		String installer = getPackageManager()
				.getInstallerPackageName(getPackageName());
		// A null installer name leaves installerCode at 0.
		if (installer != null) {
			if (installer.startsWith("com.amazon")) {
				installerCode = 2;
			} else if (installer.startsWith("com.android.vending")) {
				installerCode = 1;
			}
		}
		Logger.logInfo(logTag, "installer="+installer+", "+installerCode);
		if (savedInstanceState != null)
			tutorialPending = savedInstanceState.getBoolean("tuto", false);
		super.onCreate(savedInstanceState);
		database = GeotagDatabase.getInstance(getApplicationContext());
		prefs = AppPreferences.getPreferences(getApplicationContext());
		// With code 1, LicenseChecker is used when the package named in getPackageInfo is
		// installed, and GooglePurchaseChecker when it is not. With code 0 the license flag is
		// cleared, so onClick's license test treats the app as unlicensed.
		if (installerCode == 2) {
			new AmazonPurchaseListener(prefs, this).checkPurchases();
		} else if (installerCode == 1) {
			try {
				getPackageManager().getPackageInfo(
						"com.example.uploader", PackageManager.GET_SERVICES);
				playBilling = new LicenseChecker(this, prefs);
			} catch (PackageManager.NameNotFoundException e) {
				fallbackLicense = new GooglePurchaseChecker(this, prefs);
			}
		} else {
			prefs.edit().putBoolean(getString(R.string.pref_license), false).commit();
		}
		setContentView(R.layout.activity_main);
		
		// The detector feeds onTouch, and long-press detection is turned on explicitly because
		// onTouch acts on longPressPending.
		gestureDetector = new GestureDetector(getApplicationContext(), new DoubleTapListener(this));
		gestureDetector.setIsLongpressEnabled(true);
		// Messages from the monitor service arrive through this messenger and are handled by
		// MonitorHandler.
		messenger = new Messenger(new MonitorHandler(this));
		// When getSupportFragmentManager().getFragments() is non-null, entries 0 and 1 are reused as the services and credentials
		// builders. The saved expanded uuids are loaded only into a newly created services
		// builder.
		if (getSupportFragmentManager().getFragments() != null) {
			servicesFragment = (ServiceViewBuilder) getSupportFragmentManager().getFragments().get(0);
			if (servicesFragment == null) {
				servicesFragment = new ServiceViewBuilder();
				// The set is cleared and then refilled from the saved comma-joined string; for
				// example, "a,b" gives [a, b].
				servicesFragment.getExpandedUuids().clear();
				if (prefs.contains(getString(R.string.pref_services_expanded))) {
					servicesFragment.getExpandedUuids().addAll(Arrays.asList(prefs
						.getString(getString(R.string.pref_services_expanded), "")
						.split(",")));
				}
			}
		} else {
			servicesFragment = new ServiceViewBuilder();
			servicesFragment.getExpandedUuids().clear();
			if (prefs.contains(getString(R.string.pref_services_expanded))) {
				servicesFragment.getExpandedUuids().addAll(Arrays.asList(prefs
					.getString(getString(R.string.pref_services_expanded), "")
					.split(",")));
			}
		}
		// The back reference is set on reused and newly created builders alike.
		servicesFragment.setMainActivity(this);
		
		if (getSupportFragmentManager().getFragments() != null) {
			credentialsFragment = (CredentialViewBuilder) getSupportFragmentManager().getFragments().get(1);
			if (credentialsFragment == null)
				credentialsFragment = new CredentialViewBuilder();
		} else {
			credentialsFragment = new CredentialViewBuilder();
		}
		credentialsFragment.setMainActivity(this);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(true);

		pager = (ViewPager) findViewById(R.id.pager);
		// The adapter and the page-change listener both take this activity; tab selection moves
		// the pager through onTabSelected.
		pager.setAdapter(new MainPagerAdapter(this, getSupportFragmentManager()));
		pager.setOnPageChangeListener(new PageChangeListener(this));
		
		// Services is added first and credentials second, so position 1 is the credentials tab
		// that onTabSelected tests for.
		ActionBar.Tab servicesTab = actionBar.newTab().setCustomView(R.layout.tab_layout).setTabListener(this);
		TextView tabTitle = (TextView) servicesTab.getCustomView().findViewById(android.R.id.title);
		tabTitle.setText("SERVICES");
		ActionBar.Tab credentialsTab = actionBar.newTab().setCustomView(R.layout.tab_layout).setTabListener(this);
		tabTitle = (TextView) credentialsTab.getCustomView().findViewById(android.R.id.title);
		tabTitle.setText("CREDENTIALS");
		actionBar.addTab(servicesTab);
		actionBar.addTab(credentialsTab);
		
		// Shared intent for binding, starting and stopping the monitor service; onClick may add
		// service key and state extras to it.
		this.monitorIntent = new Intent(getApplicationContext(), MonitorService.class);
		// The first_run key is written with commit before TutorialLauncher runs, so the tutorial
		// is launched only when the key is absent.
		if (!prefs.contains(getString(R.string.first_run))) {
			prefs.edit().putInt(getString(R.string.first_run), 0).commit();
			new TutorialLauncher(this).execute();
		}
	}
	
	/**
	 * Delete is offered only outside delete mode and when the current page has entries; cancel and
	 * confirm show only in delete mode.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		menu.findItem(R.id.MainAddService).setVisible(!deleteMode);
		menu.findItem(R.id.MainDelService).setVisible(!deleteMode && !currentFragment.isListEmpty());
		menu.findItem(R.id.MainDelCancel).setVisible(deleteMode);
		menu.findItem(R.id.MainDelConfirm).setVisible(deleteMode);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Unbinds whichever license checker onCreate created; each null one is skipped.
	 */
	@Override
	protected void onDestroy() {
		if (playBilling != null)
			playBilling.unbind();
		if (fallbackLicense != null)
			fallbackLicense.unbind();
		super.onDestroy();
	}
	
	/**
	 * Opens the options panel of the long-pressed card and consumes the event; in delete mode it
	 * returns false so the press is not consumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean yes = false;
		if (!deleteMode) {
			v = findCardChild(v, R.id.options);
			v.setVisibility(View.VISIBLE);
			yes = true;
		}
		return yes;
	}
	
	/**
	 * Every handled item returns true; unknown ids go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.MainAddService) {
			// The picker answers through request 2; "c" asks for credentials, and the first_run
			// extra carries tutorialPending.
			Intent i = new Intent(this, NewActivity.class);
			if (credentialMode)
				i.putExtra("c", true);
			i.putExtra(getString(R.string.first_run), tutorialPending);
			startActivityForResult(i, 2);
		} else if (item.getItemId() == R.id.MainDelService) {
			setOptionsVisibility(View.INVISIBLE);
			setDeleteMode(View.VISIBLE, true);
		} else if (item.getItemId() == R.id.MainDelCancel) {
			setDeleteMode(View.INVISIBLE, true);
		} else if (item.getItemId() == R.id.MainDelConfirm) {
			// Collects every card whose delete checkbox is ticked; an empty selection is still
			// passed to deleteServices.
			List<View> list = new ArrayList<View>();
			ViewGroup parent =
					(ViewGroup) currentFragment.getView().findViewById(R.id.ServiceList);
			for (int i = 0; i < parent.getChildCount(); i++)
				if (((CheckBox) parent.getChildAt(i).findViewById(R.id.checkboxDelete)).isChecked())
					list.add(parent.getChildAt(i));
			deleteServices(list);
		} else if (item.getItemId() == R.id.MainAlert) {
			Intent i = new Intent(this, WarningViewerActivity.class);
			i.putExtra(getString(R.string.tag_uuid), "0");
			startActivityForResult(i, 5);
		} else if (item.getItemId() == R.id.menuSettings) {
			Intent i = new Intent(this, PreferenceActivity.class);
			i.putExtra(getString(R.string.tag_pref), Preferences.class);
			i.putExtra(getString(R.string.tag_name1), "Auto Uploader Settings");
			startActivityForResult(i, 1);
		} else if (item.getItemId() == R.id.menuClearAlerts) {
			ConfirmDialogFragment.newInstance(this).show(getSupportFragmentManager(),
					"-2");
		} else if (item.getItemId() == R.id.menuClearPending) {
			ConfirmDialogFragment.newInstance(this).show(getSupportFragmentManager(),
					"-3");
		} else if (item.getItemId() == R.id.menuUploadAll) {
			ConfirmDialogFragment.newInstance(this).show(getSupportFragmentManager(),
					"-9");
		} else if (item.getItemId() == R.id.mainHelp) {
			// helpShown makes the next onPause keep the current delete mode and option panels
			// unchanged.
			helpShown = true;
			if (credentialMode)
				startActivityForResult(
						TutorialActivity.createCredentialHelpIntent(credentialsFragment),
						6);
			else
				startActivityForResult(
						TutorialActivity.createServiceHelpIntent(servicesFragment, this),
						6);
		} else if (item.getItemId() == R.id.mainTutorial) {
			updateFragments(false);
			tutorialPending = true;
			startActivityForResult(
					TutorialActivity.createTutorialIntent(this, 1),
					6);
		} else if (item.getItemId() == R.id.mainUnlock) {
			// Unlock follows the installer: code 2 starts a purchase through the listener, and
			// code 1 opens an intent action under request 7, whose OK result rebuilds the menu.
			// Code 0 does nothing.
			if (installerCode == 2) {
				new AmazonPurchaseListener(prefs, this).startPurchase();
			} else if (installerCode == 1) {
				startActivityForResult(new Intent("com.example.uploader.START_IAP"),
						7);
			}
		} else if (item.getItemId() == R.id.menuAbout) {
			ConfirmDialogFragment.newInstance(this).show(getSupportFragmentManager(),
					"-4");
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true; 
	}
	
	/**
	 * Unless help was just opened, closes option panels and delete mode; then it detaches the
	 * messenger, saves the expanded uuids and unbinds.
	 */
	@Override
	protected void onPause() {
		Logger.logDebug(logTag, "onPause");
		if (helpShown)
			helpShown = false;
		else {
			setOptionsVisibility(View.INVISIBLE);
			setDeleteMode(View.INVISIBLE, false);
		}
		if ((monitorBinder != null) && monitorBinder.isBinderAlive())
			monitorBinder.setMessenger(null);
		if (servicesFragment.getExpandedUuids().isEmpty()) {
			prefs.edit()
				.remove(getString(R.string.pref_services_expanded))
				.commit();
		} else {
			// Only uuids found as substrings of the saved services string are kept, joined by
			// commas with the leading comma dropped; for example, expanded [a, x] with a services
			// string holding only a saves "a".
			String definedServices = prefs.getString(getString(R.string.pref_services), "");
			StringBuilder safeServices = new StringBuilder();
			for (String s : servicesFragment.getExpandedUuids()) {
				if (definedServices.contains(s))
					safeServices.append(',').append(s);
			}
			if (safeServices.length() > 0)
				safeServices.deleteCharAt(0);
			prefs.edit()
				.putString(getString(R.string.pref_services_expanded), safeServices.toString())
				.commit();
		}
		super.onPause();
		// unbindService throws IllegalArgumentException when this activity holds no binding, and
		// that exception is ignored here.
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {}
	}
	
	/**
	 * Titles follow the active tab, the clear items are enabled only when alerts or pending
	 * entries exist, and unlock hides once the license flag is true. Help, tutorial and the alert
	 * item hide in delete mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.MainAddService).setTitle(
				credentialMode ? "Add Credential"
						: "Add Service");
		menu.findItem(R.id.MainDelService).setTitle(
				credentialMode ? "Remove Credential"
						: "Remove Service");
		menu.findItem(R.id.menuClearAlerts)
				.setEnabled(database.countAlerts(null) > 0);
		menu.findItem(R.id.menuClearPending)
				.setEnabled(database.countPending() > 0);
		if (menu.findItem(R.id.mainUnlock) != null) {
			menu.findItem(R.id.mainUnlock).setVisible(!prefs
				.getBoolean(getString(R.string.pref_license), false));
		}
		if (menu.findItem(R.id.MainAlert) != null)
			menu.findItem(R.id.MainAlert).setVisible(!deleteMode && database.hasAlerts("0"));
		if (menu.findItem(R.id.mainHelp) != null)
			menu.findItem(R.id.mainHelp).setVisible(!deleteMode);
		if (menu.findItem(R.id.mainTutorial) != null)
			menu.findItem(R.id.mainTutorial).setVisible(!deleteMode);
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Reattaches the messenger that onPause removed, when the binder is still alive.
	 */
	@Override
	protected void onResume() {
		if ((monitorBinder != null) && monitorBinder.isBinderAlive())
			monitorBinder.setMessenger(messenger);
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("tuto", tutorialPending);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Casts the binder to MonitorBinder, hands it the messenger, then refreshes the notification
	 * and the services page.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.logDebug(logTag, "onServiceConnected");
		monitorBinder = (MonitorBinder) service;
		monitorBinder.setMessenger(messenger);
		monitorBinder.updateNotification();
		servicesFragment.updateView(null, false);
	}
	
	/**
	 * Detaches the messenger before dropping the binder, then rebuilds the services page, whose
	 * state reads now fall back to 1.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.logDebug(logTag, "onServiceDisconnected");
		if (monitorBinder != null)
			monitorBinder.setMessenger(null);
		monitorBinder = null;
		servicesFragment.updateView(null, false);
	}
	
	/**
	 * Each touch goes through the gesture detector, whose result is returned. If longPressPending
	 * is set, it is cleared; a press on the logo then clicks the card's refresh button, and one on
	 * the name clicks rename. A press on any other view only clears the flag.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean acceptTouch = gestureDetector.onTouchEvent(event);
		if (longPressPending) {
			int resId = 0;
			longPressPending = false;
			if (v.getId() == R.id.serviceViewLogo)
				resId = R.id.buttonRefresh;
			else if (v.getId() == R.id.serviceName)
				resId = R.id.buttonRename;
			if (resId != 0)
				findCardChild(v, resId).performClick();
		}
		return acceptTouch;
	}
}
