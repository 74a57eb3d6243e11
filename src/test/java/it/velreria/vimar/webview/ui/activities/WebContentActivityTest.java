/*
 * Drives WebContentActivity under Robolectric through what a user sees. This covers the page
 * loaded from the address stored under the service id, and the error screen and its timeout. It
 * also covers the URL dialog and settings item, gated by INSTALL_ENTRYPHONE, and the companion
 * service and its notification. Menu actions, new intents, recreation and cache clearing are
 * checked too. No page really loads, so tests fire the page events themselves on the WebViewClient
 * and WebChromeClient the activity installed. They drain the main looper after each step so posted
 * work has run before they assert.
 */
package it.velreria.vimar.webview.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import it.velreria.vimar.webview.R;
import it.velreria.vimar.webview.Start;
import it.velreria.vimar.webview.services.WebViewService;

@RunWith(RobolectricTestRunner.class)
public class WebContentActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the default preferences, where the activity looks up the address under the service id.
	 */
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
	private ActivityController<WebContentActivity> controller;
	private WebContentActivity activity;

	/**
	 * A null url leaves any address stored by an earlier launch in the same test in place. Each
	 * call replaces controller and activity without destroying the previous activity.
	 */
	private void launch(String serviceId, String url) {
		if (url != null)
			preferences.edit().putString(serviceId, url).commit();
		Intent intent = new Intent(app, WebContentActivity.class);
		if (serviceId != null)
			intent.putExtra("service_id_key", serviceId);
		// setup() brings the new activity to resumed, so its first load and service start have
		// already run.
		controller = Robolectric.buildActivity(WebContentActivity.class, intent).setup();
		activity = controller.get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private WebView view() {
		return activity.findViewById(R.id.webview_server);
	}

	private ShadowWebView web() {
		return shadowOf(view());
	}

	/** The WebViewClient that the activity set: a test fires the renderer's page events on it. */
	private WebViewClient client() {
		return web().getWebViewClient();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String errorText() {
		return ((TextView) activity.findViewById(R.id.errorMessage)).getText().toString();
	}

	private Dialog urlDialog() {
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("url_dialog");
		// Returns null both when no fragment has the tag and when its dialog is hidden, so a
		// closed dialog can be checked with assertNull.
		return fragment == null || !fragment.getDialog().isShowing() ? null : fragment.getDialog();
	}

	private Menu menu() {
		return Start.optionsMenu(activity);
	}

	private boolean select(Menu menu, int id) {
		// The return value tells whether the activity consumed the item. The looper is drained
		// afterwards so any dialog or load it posts is in place.
		boolean consumed = activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
		return consumed;
	}

	@Test
	public void opensConfiguredPageWithProgressAndStartsService() {
		launch("s1", "http://localhost:8080/");
		assertEquals("http://localhost:8080/", web().getLastLoadedUrl());
		assertTrue(shown(R.id.progressBar));
		assertFalse(shown(R.id.errorNotificiation));
		// Once the page finish is reported, the progress bar must be hidden.
		client().onPageFinished(view(), "http://localhost:8080/");
		assertFalse(shown(R.id.progressBar));
		boolean[] cancelled = { false };
		// The handler only records cancel(); the activity must answer the request by cancelling
		// it.
		client().onReceivedHttpAuthRequest(view(), new HttpAuthHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, "localhost", "realm");
		assertTrue("an HTTP auth request is answered, not left to the timeout", cancelled[0]);
		// The activity both starts the service and binds to it, through one connection.
		assertEquals(WebViewService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void serviceKeepsNotificationUntilActivityIsDestroyed() {
		launch("s1", "http://localhost:8080/");
		ServiceController<WebViewService> service = Robolectric
				.buildService(WebViewService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(app.getString(R.string.vimar_webview_app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(WebContentActivity.class.getName(), reopen.getComponent().getClassName());
		// The flags must equal FLAG_ACTIVITY_SINGLE_TOP exactly, with no other flag set.
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, reopen.getFlags());

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// Destroying the activity unbinds and stops the service. The notification is gone only
		// after the service itself is destroyed.
		controller.destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(WebViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void withoutAddressAsksToLogInAndConfigure() {
		// A null id, an empty id and an id with no stored address all give the same
		// login-and-configure screen, with no load and no Retry button.
		for (String serviceId : new String[] { null, "", "s1" }) {
			launch(serviceId, null);
			assertTrue(shown(R.id.errorNotificiation));
			assertFalse(shown(R.id.webviewContainer));
			assertFalse(shown(R.id.buttonRetry));
			assertEquals(app.getString(R.string.login_and_configure), errorText());
			assertNull(web().getLastLoadedUrl());
		}
	}

	@Test
	public void onlyInstallEntryphoneOpensUrlDialogAndShowsSettings() {
		launch("s1", null);
		assertNull("nobody logged in", urlDialog());
		assertFalse(menu().findItem(R.id.settings_menu_item).isVisible());

		// Here the permission is stored as 0 while EDIT_USERS is granted; a granted permission
		// other than INSTALL_ENTRYPHONE neither opens the dialog nor shows the item.
		Start.logIn(app, "user", "INSTALL_ENTRYPHONE=0,EDIT_USERS");
		launch("s1", null);
		assertNull("permission withheld", urlDialog());
		assertFalse(menu().findItem(R.id.settings_menu_item).isVisible());

		Start.logIn(app, "installer", "INSTALL_ENTRYPHONE");
		launch("s1", null);
		assertTrue(urlDialog().isShowing());
		assertTrue(menu().findItem(R.id.settings_menu_item).isVisible());
	}

	@Test
	public void settingsItemIsCheckedAgainOnResume() {
		Start.logIn(app, "installer", "INSTALL_ENTRYPHONE");
		launch("s1", "http://localhost:8080/");
		Menu menu = menu();
		assertTrue(menu.findItem(R.id.settings_menu_item).isVisible());
		Start.logIn(app, "installer", "INSTALL_ENTRYPHONE=0");
		// The same Menu object is kept across pause and resume, so the item is hidden only because
		// the activity checks the permission again on resume.
		controller.pause().resume();
		assertFalse(menu.findItem(R.id.settings_menu_item).isVisible());
	}

	@Test
	public void urlDialogSavesPrefixedAddressAndActivityLoadsIt() {
		Start.logIn(app, "installer", "INSTALL_ENTRYPHONE");
		launch("s1", "http://old.local/");
		assertTrue(select(menu(), R.id.settings_menu_item));
		Dialog dialog = urlDialog();
		EditText field = dialog.findViewById(R.id.url_container);
		assertEquals("http://old.local/", field.getText().toString());

		// An empty address is refused with the set_url toast, and the dialog stays open.
		field.setText("");
		dialog.findViewById(R.id.save_button).performClick();
		assertEquals(app.getString(R.string.set_url), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		field.setText("new.local");
		dialog.findViewById(R.id.save_button).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("http://new.local", preferences.getString("s1", null));
		assertEquals("http://new.local", web().getLastLoadedUrl());

		// Rotated while open, the dialog comes back and reports to the new activity.
		select(menu(), R.id.settings_menu_item);
		activity = controller.recreate().get();
		idle();
		dialog = urlDialog();
		((EditText) dialog.findViewById(R.id.url_container)).setText("http://rotated.local/");
		dialog.findViewById(R.id.save_button).performClick();
		idle();
		// An address that already has a scheme is loaded unchanged, trailing slash included.
		assertEquals("http://rotated.local/", web().getLastLoadedUrl());
	}

	@Test
	public void urlDialogWithoutServiceIdLoadsWithoutStoring() {
		Start.logIn(app, "installer", "INSTALL_ENTRYPHONE");
		// With no service id, no address can be stored, so the dialog opens at once for the
		// installer.
		launch(null, null);
		Dialog dialog = urlDialog();
		((EditText) dialog.findViewById(R.id.url_container)).setText("https://secure.local/");
		dialog.findViewById(R.id.save_button).performClick();
		idle();
		assertEquals("https://secure.local/", web().getLastLoadedUrl());
		assertTrue(shown(R.id.webviewContainer));
		assertFalse(shown(R.id.errorNotificiation));
		// An empty store shows that no key at all was written for the typed address.
		assertTrue(preferences.getAll().isEmpty());
	}

	@Test
	public void cancelClosesActivityOnlyWithoutAddress() {
		Start.logIn(app, "installer", "INSTALL_ENTRYPHONE");
		launch("s1", "http://localhost:8080/");
		select(menu(), R.id.settings_menu_item);
		urlDialog().findViewById(R.id.cancel_button).performClick();
		idle();
		assertNull(urlDialog());
		// With an address already loaded, cancel only closes the dialog.
		assertFalse(activity.isFinishing());

		launch("s2", null);
		// For s2 no address is stored, so cancel finishes the activity, as there is nothing to
		// show.
		urlDialog().findViewById(R.id.cancel_button).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void reloadReopensLatestPageAndIsNotConsumedWithoutAddress() {
		launch("s1", "http://localhost:8080/");
		// The started page is recorded, so reload reopens /next rather than the configured start
		// address.
		client().onPageStarted(view(), "http://localhost:8080/next", null);
		client().onReceivedError(view(), WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://localhost:8080/next");
		assertTrue(select(menu(), R.id.reload_menu_item));
		assertEquals("http://localhost:8080/next", web().getLastLoadedUrl());
		assertFalse(shown(R.id.errorNotificiation));
		assertTrue(shown(R.id.webviewContainer));

		launch("s2", null);
		// Without an address, reload is not consumed and the error screen stays.
		assertFalse(select(menu(), R.id.reload_menu_item));
		assertTrue(shown(R.id.errorNotificiation));
	}

	@Test
	public void hostLookupErrorShowsErrorScreenAndRetryReloads() {
		launch("s1", "http://localhost:8080/");
		// ERROR_CONNECT does not bring up the error screen; ERROR_HOST_LOOKUP below does.
		client().onReceivedError(view(), WebViewClient.ERROR_CONNECT, "connect", "http://localhost:8080/");
		assertFalse(shown(R.id.errorNotificiation));

		client().onPageStarted(view(), "http://localhost:8080/page", null);
		client().onReceivedError(view(), WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://localhost:8080/page");
		assertTrue(shown(R.id.errorNotificiation));
		assertTrue(shown(R.id.buttonRetry));
		// The message is error_message, a newline, then "url: " followed by the failed address.
		assertEquals(app.getString(R.string.error_message) + "\nurl: http://localhost:8080/page", errorText());

		// Retry loads the failed address again, hides the error screen and shows the WebView.
		activity.findViewById(R.id.buttonRetry).performClick();
		assertEquals("http://localhost:8080/page", web().getLastLoadedUrl());
		assertFalse(shown(R.id.errorNotificiation));
		assertTrue(shown(R.id.webview_server));
	}

	@Test
	public void errorScreenShowsWhenNothingHappensWithinTimeout() {
		launch("s1", "http://localhost:8080/");
		// The timeout falls between 44 and 45 seconds after launch. At 44 s nothing is shown; one
		// more second brings up the error screen and hides the progress bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
		assertFalse(shown(R.id.errorNotificiation));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shown(R.id.errorNotificiation));
		assertFalse(shown(R.id.progressBar));
		assertFalse("the WebView stays usable for retry", web().wasDestroyCalled());

		launch("s1", "http://localhost:8080/");
		// A finished page cancels the timeout, so no error appears even 45 s later.
		client().onPageFinished(view(), "http://localhost:8080/");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
		assertFalse(shown(R.id.errorNotificiation));
	}

	@Test
	public void javaScriptConfirmWaitsForOkOrCancel() {
		launch("s1", "http://localhost:8080/");
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			// The receiver does nothing; only getResult is read after the click.
			JsResult result = new JsResult(r -> { });
			// Returning true means the activity answers the confirm itself, with a dialog that
			// cannot be cancelled and shows the page's message.
			assertTrue(web().getWebChromeClient().onJsConfirm(view(), "http://localhost:8080/", "Sure?", result));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Sure?", shadowOf(dialog).getMessage());
			assertFalse(shadowOf(dialog).isCancelable());
			dialog.getButton(button).performClick();
			idle();
			// OK confirms the result and Cancel cancels it; either way the dialog closes.
			assertEquals(button == AlertDialog.BUTTON_POSITIVE, result.getResult());
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void newServiceIdRestartsActivityAndSameIdDoesNothing() {
		launch("s1", "http://localhost:8080/");
		// A new intent with the same id neither finishes the activity nor starts another.
		controller.newIntent(new Intent(app, WebContentActivity.class).putExtra("service_id_key", "s1"));
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		// A different id finishes this activity and starts a fresh one for s2 with
		// FLAG_ACTIVITY_NEW_TASK set.
		controller.newIntent(new Intent(app, WebContentActivity.class).putExtra("service_id_key", "s2"));
		assertTrue(activity.isFinishing());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("s2", started.getStringExtra("service_id_key"));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void recreationRestoresPageWithoutNewLoadOrServiceStart() {
		launch("s1", "http://localhost:8080/");
		// The history entry gives the WebView a page to save. Clearing started services means only
		// a start by the new activity could show up below.
		web().pushEntryToHistory("http://localhost:8080/");
		shadowOf(app).clearStartedServices();
		Bundle saved = new Bundle();
		controller.pause().stop().saveInstanceState(saved);
		// The saved state goes to a new activity built with the same intent, which must restore
		// the page rather than load it, and must not start the service again.
		activity = Robolectric.buildActivity(WebContentActivity.class, activity.getIntent()).setup(saved).get();
		idle();
		assertEquals("http://localhost:8080/", view().getUrl());
		assertFalse("no new load", web().wasClearHistoryCalled());
		assertFalse(shown(R.id.progressBar));
		assertNull(shadowOf(app).getNextStartedService());

		// Without a page, nothing is there to restore, and recreation goes on all the same.
		launch("s2", null);
		controller.recreate();
	}

	@Test
	public void restartRelaunchesWithLaunchIntent() {
		launch("s1", "http://localhost:8080/");
		// restart finishes the activity and starts it again with the intent it was launched with,
		// keeping the service id.
		activity.restart();
		assertTrue(activity.isFinishing());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("s1", started.getStringExtra("service_id_key"));
		assertEquals(WebContentActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void clearCacheFolderDeletesContentsAndCountsThem() throws Exception {
		launch("s1", "http://localhost:8080/");
		// Builds a tree where dir holds sub, which holds file a, and file b. The count of 3
		// therefore covers sub, a and b, so folders are counted as well as files.
		File dir = Files.createTempDirectory("cache").toFile();
		File sub = new File(dir, "sub");
		assertTrue(sub.mkdir());
		assertTrue(new File(sub, "a").createNewFile());
		File plain = new File(dir, "b");
		assertTrue(plain.createNewFile());
		// A plain file gives 0 and is left alone, since b is still counted in the 3 below.
		assertEquals(0, activity.clearCacheFolder(plain));
		assertEquals(0, activity.clearCacheFolder(null));
		assertEquals(3, activity.clearCacheFolder(dir));
		// Only the contents are removed; dir itself survives, empty, and is deleted here.
		assertEquals(0, dir.list().length);
		assertTrue(dir.delete());
	}
}
