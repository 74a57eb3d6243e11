/*
 * Runs the webview activity once under Robolectric and prints what the screen shows. System
 * properties seed the default preferences and the lib's login store, then the activity is built
 * with the optional service id. The service the activity started is then built and started, and
 * the main looper is drained before any view is read. It prints the error screen or loaded
 * address, whether the URL dialog is open, whether the settings item is visible, and the
 * notification title. optionsMenu and logIn are also used by the activity tests.
 */
package it.velreria.vimar.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.velreria.vimar.webview.services.WebViewService;
import it.velreria.vimar.webview.ui.activities.WebContentActivity;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows:
 * mvn -q test -Dtest=Start [-Dservice=ID] [-Durl=ADDRESS] [-Duser=NAME] [-Dpermissions=A,B=0]
 * The address is stored under the service id, the user is logged in with the permissions given
 * (state 1 unless NAME=0), and WebContentActivity is launched with the extra service_id_key.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		String service = System.getProperty("service");
		String url = System.getProperty("url");
		// The address is stored only when both properties are given, keyed by the service id in
		// the default preferences, the same place the activity tests write it.
		if (service != null && url != null)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(service, url).commit();
		if (System.getProperty("user") != null)
			logIn(app, System.getProperty("user"), System.getProperty("permissions", ""));

		Intent intent = new Intent(app, WebContentActivity.class);
		if (service != null)
			intent.putExtra("service_id_key", service);
		// setup() takes the activity through create, start and resume, so its first load and its
		// service start have already happened.
		WebContentActivity activity = Robolectric.buildActivity(WebContentActivity.class, intent).setup().get();
		// The host starts the service that the activity asked for.
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		// startCommand(0, 1) passes flags 0 and start id 1; the notification read at the end is
		// the one posted by this started service.
		WebViewService running = serviceIntent == null ? null
				: Robolectric.buildService(WebViewService.class, serviceIntent).create().startCommand(0, 1).get();
		// Draining the main looper runs the work posted during startup, so the views read below
		// are settled.
		shadowOf(Looper.getMainLooper()).idle();

		View error = activity.findViewById(R.id.errorNotificiation);
		if (error.getVisibility() == View.VISIBLE)
			System.out.println("error screen: " + ((TextView) activity.findViewById(R.id.errorMessage)).getText()
					+ (activity.findViewById(R.id.buttonRetry).getVisibility() == View.VISIBLE ? " [Retry]" : ""));
		else
			System.out.println("loaded: " + shadowOf((WebView) activity.findViewById(R.id.webview_server)).getLastLoadedUrl());
		// A fragment that exists under the tag url_dialog but whose dialog is hidden is reported
		// as not open.
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("url_dialog");
		System.out.println("URL dialog open: " + (dialog != null && dialog.getDialog().isShowing()));
		System.out.println("settings menu item shown: " + optionsMenu(activity).findItem(R.id.settings_menu_item).isVisible());
		// With no started service, no notification can be read, and "none" is printed.
		Notification notification = running == null ? null : shadowOf(running).getLastForegroundNotification();
		System.out.println("notification: " + (notification == null ? "none" : notification.extras.getString(Notification.EXTRA_TITLE)));
	}

	/**
	 * The activity's options menu, made through the activity as the platform makes it.
	 */
	public static Menu optionsMenu(Activity activity) {
		// The PopupMenu is never shown; it only supplies a real Menu object bound to the activity.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		// For FEATURE_OPTIONS_PANEL, Activity.onCreatePanelMenu calls the activity's
		// onCreateOptionsMenu, so the items and their visibility are set by the activity itself.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/**
	 * Logs the user in, in the lib's store: permissions are "NAME" (granted) or "NAME=state".
	 */
	public static void logIn(Context context, String user, String permissions) {
		// Uses the same store name and current_user key that ContentDataWrapper reads. Logging in
		// again replaces the current user but never removes an earlier user's permission keys.
		SharedPreferences.Editor editor = context.getSharedPreferences("it.velreria.vimar.lib", Context.MODE_PRIVATE)
				.edit().putString("current_user", user);
		// For example, "A,B=0" stores user/A = 1 and user/B = 0. An empty string splits into one
		// empty piece, which is skipped, so only current_user is written.
		for (String permission : permissions.split(",")) {
			if (!permission.isEmpty()) {
				String[] nameAndState = permission.split("=");
				// A state that is not a number makes parseInt throw before commit, so nothing from
				// that call is stored.
				editor.putInt(user + "/" + nameAndState[0], nameAndState.length > 1 ? Integer.parseInt(nameAndState[1]) : 1);
			}
		}
		// commit writes synchronously, so a read made straight after the call sees the new values.
		editor.commit();
	}
}
