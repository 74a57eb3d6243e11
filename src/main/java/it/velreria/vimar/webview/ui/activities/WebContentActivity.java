/*
 * Shows the web page configured for one service in a WebView. The page's URL is looked up in the
 * default shared preferences under the service id passed in the launch intent. A fresh start also
 * starts and binds WebViewService, which onDestroy unbinds and stops. The WebViewClient callbacks
 * update the url field and clear showNotification, and a delayed check TIMEOUT after the first
 * load shows the error screen if none of them ran. The error screen and the menu reload url, and
 * the settings dialog gets this activity as its OnUrlChangedListener, whose onUrlChanged loads a
 * new address and whose onUrlNotChanged finishes when there is none.
 */
package it.velreria.vimar.webview.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.velreria.vimar.lib.model.ContentDataWrapper;
import it.velreria.vimar.lib.services.Binding;
import it.velreria.vimar.webview.R;
import it.velreria.vimar.webview.interfaces.OnUrlChangedListener;
import it.velreria.vimar.webview.services.WebViewService;
import it.velreria.vimar.webview.ui.dialogs.UrlSetterDialog;
import it.velreria.vimar.webview.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * 
 * Web content Activity to open the WebServer home page. First it will check for
 * a cached URL, then it will require for a URL letting the user set the new one.
 * If the logged-in user is permitted to set the URL, the settings option is made available.
 * 
 */
public class WebContentActivity extends Binding implements OnUrlChangedListener{

	private final static String TAG = WebContentActivity.class.getSimpleName();
	/**
	 * Milliseconds to wait after the first load before the error screen may be shown: 45000 ms is
	 * 45 seconds.
	 */
	private static final int TIMEOUT = 45000;
	/**
	 * Stays true until the WebViewClient reports a redirect, a finished page or a load error; the
	 * delayed check in onCreate reads it to tell whether the load has produced any outcome.
	 */
	private boolean showNotification=true;
	private RelativeLayout webviewContainer;
	private Bundle bundle;
	private WebViewClient client;
	private SharedPreferences sharedPreferences;
	private MenuItem settingsItem;
	private String serviceId;
	private WebView webview_server;
	private WebChromeClient chrome_client; 
	/**
	 * The page currently shown: first read from preferences, then replaced by every page start and
	 * by onUrlChanged, and reused by reload and retry.
	 */
	private String url;
	private ServiceConnection serviceConnection;
	private LinearLayout layout;
	private RelativeLayout error_layout;
	/**
	 * Created on the main thread with the activity, so the delayed timeout check runs there;
	 * onDestroy removes its pending callbacks.
	 */
	private Handler handler = new Handler();
	private ProgressBar progressBar;

	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webserver_layout);
		layout  = findViewById(R.id.rootElement);
		webviewContainer = findViewById(R.id.webviewContainer);
		progressBar = findViewById(R.id.progressBar);
		webview_server = findViewById(R.id.webview_server);
		error_layout = layout.findViewById(R.id.errorNotificiation);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The extras are kept because the settings dialog is built from them; without a
		// service_id_key extra, serviceId and url stay null and the error screen is shown.
		bundle = getIntent().getExtras();
		if(bundle!=null)
			serviceId = bundle.getString("service_id_key");
		
		// URLs are stored per service id, so each service opens its own page; a missing key gives
		// null.
		if(serviceId!=null && !serviceId.equals("")){
			url = sharedPreferences.getString(serviceId, null);
		}

		// wrapper is inherited from Binding and is created here only when it is still null; the
		// menu and the error screen read the current user's permissions from it.
		if(wrapper ==null){
			wrapper = new ContentDataWrapper(this);
		}


		// Only logs connect and disconnect events; it exists so bindService and unbindService can
		// be given the same object.
		serviceConnection = new ServiceConnection() {


			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.e(TAG, "Service Disconnected");
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.e(TAG, "Service Connected");
			}
		};

		client = new WebViewClient(){

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				
				Log.e(TAG, "onReceivedHttpAuthRequest");
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Log.e(TAG, "Http Auth Request");
						
					}
				});
				// No credentials are kept, so the default cancels the request and the load ends.
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.e(TAG, "START: " + url);
				// Keeps the field in step with the page actually loading, so after a redirect the
				// reload, the retry and the error message use the new address, not the stored one.
				WebContentActivity.this.url  = url;
				progressBar.setVisibility(View.VISIBLE);
				// For an https page the process-wide default socket factory is reset, and an
				// HttpsURLConnection object is created from the URL with the platform hostname
				// check. Only the URL string read back from it is passed on, and a URL that fails
				// to parse or open falls back to the original string.
				if (url.startsWith("https")) {
					installDefaultSslSocketFactory();
					HttpsURLConnection https = null;
					try {
						https = (HttpsURLConnection) new URL(url)
								.openConnection();
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					if (https != null) {
						https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
						super.onPageStarted(view, https.getURL().toString(),
								favicon);
					} else{
						super.onPageStarted(view, url, favicon);
					}
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e(TAG, "ON OVERRIDE URL "+url);
				// Any navigation counts as activity, so the timeout check will not replace the
				// page with the error screen after a link or a redirect.
				showNotification = false;
				return super.shouldOverrideUrlLoading(view, url);
			}



			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e(TAG, "FINISH: " + url);
				progressBar.setVisibility(View.GONE);
				showNotification = false;
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				Log.e(TAG, "onReceivedSslError = " + error.toString());
				super.onReceivedSslError(view, handler, error);
			}

			// Maps WebViewClient error codes to names for the log; only a host lookup failure
			// shows the error screen, and unknown codes log an empty string.
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				String error;
				switch (errorCode) {
				case ERROR_TOO_MANY_REQUESTS:
					error = "ERROR_TOO_MANY_REQUESTS";
					break;
				case ERROR_BAD_URL:
					error = "ERROR_BAD_URL";
					break;
				case ERROR_FAILED_SSL_HANDSHAKE:
					error = "ERROR_FAILED_SSL_HANDSHAKE";
					break;
				case ERROR_UNSUPPORTED_SCHEME:
					error = "ERROR_UNSUPPORTED_SCHEME";
					break;
				case ERROR_REDIRECT_LOOP:
					error = "ERROR_REDIRECT_LOOP";
					break;
				case ERROR_TIMEOUT:
					error = "ERROR_TIMEOUT";
					break;
				case ERROR_CONNECT:
					error = "ERROR_CONNECT";
					break;
				case ERROR_PROXY_AUTHENTICATION:
					error = "ERROR_PROXY_AUTHENTICATION";
					break;
				case ERROR_AUTHENTICATION:
					error = "ERROR_AUTHENTICATION";
					break;
				case ERROR_UNSUPPORTED_AUTH_SCHEME:
					error = "ERROR_UNSUPPORTED_AUTH_SCHEME";
					break;
				case ERROR_HOST_LOOKUP:
					error = "ERROR_HOST_LOOKUP";
					showErrorNotification();
					break;
				case ERROR_UNKNOWN:
					error = "ERROR_UNKNOWN";
					break;
				default:
					error = "";
					break;
				}
				Log.e(TAG, error);
				// Clearing the flag keeps the timeout check from showing the error screen again;
				// for a host lookup failure it has already been shown above.
				showNotification = false;

			}

		};
		
		// Caching is turned off for HTTP responses and for the application cache, so each load
		// fetches the page from the server again.
		webview_server.getSettings().setJavaScriptEnabled(true);
		webview_server.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview_server.getSettings().setAppCacheEnabled(false);
		webview_server.setBackgroundColor(getResources().getColor(R.color.black));
		webview_server.setWebViewClient(client);
		chrome_client  = new WebChromeClient(){



			@Override
			public boolean onJsBeforeUnload(WebView view, String url,
					String message, JsResult result) {
				Log.e(TAG, "onJsBeforeUnload message: "+message);

				return super.onJsBeforeUnload(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
				Log.e(TAG, "On confirm: "+message);
				// The JavaScript confirm is answered by a native dialog. Returning true tells the
				// WebView that the app will deliver the answer. Because setCancelable(false) lets
				// the dialog close only through OK or Cancel, the result gets confirm or cancel
				// from a button.
				new AlertDialog.Builder(WebContentActivity.this)
				.setTitle(R.string.vimar_webview_app_name)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) 
					{
						result.confirm();
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) 
					{
						result.cancel();
						dialog.dismiss();
					}
				}).setCancelable(false).create().show();


				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				Log.e(TAG, "onJSPrompt: "+message);
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}

			@Override
			public boolean onJsTimeout() {
				Log.e(TAG, "OnJSTimeout");
				return super.onJsTimeout();
			}




			@SuppressLint("NewApi")
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.e(TAG, "ConsoleMessage message: "+consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}



			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				Log.e(TAG, "JSAalert: "+message);
				return super.onJsAlert(view, url, message, result);
			}



		};
		webview_server.setWebChromeClient(chrome_client);
		webview_server.setDrawingCacheEnabled(true);
		// On recreation the WebView and its view hierarchy come back from the bundle written by
		// onSaveInstanceState instead of loading url again, and the service is not started again
		// in this branch.
		if(savedInstanceState != null){
			Log.e(TAG, "INSTANCE_STATE is not NULL");
			Log.e(TAG, "Restore Instance state");
			webview_server.restoreState(savedInstanceState);
			webview_server.restoreHierarchyState(savedInstanceState.getSparseParcelableArray(Constants.HIERARCHY_STATE));
			progressBar.setVisibility(View.GONE);
		}else{
			// The service is started before binding so that it runs as a started service and stays
			// until stopService in onDestroy, not only while bound; failures are printed and the
			// page still loads.
			try {
				Intent intent = new Intent(this, WebViewService.class);
				startService(intent);
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// With no stored URL nothing is loaded, and the error screen asks the user to
			// configure one.
			if(url!=null){
				clearCache(this);
				webview_server.loadUrl(url);
				// Show the error screen if nothing has happened within TIMEOUT
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Example: if onPageFinished runs after 3 seconds, the flag is false when
						// this runs at 45 seconds and nothing happens; if no callback has run,
						// loading is stopped and the error screen replaces the WebView.
						if(showNotification){
							webview_server.stopLoading();
							progressBar.setVisibility(View.GONE);
							showErrorNotification();
						}
					}

				}, TIMEOUT);
			}
			else 
				showErrorNotification();
		}


	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The settings item is shown only when the permission string returned for the current user
		// contains INSTALL_ENTRYPHONE; indexOf matches that text anywhere in the string.
		getMenuInflater().inflate(R.menu.menu_layout, menu);
		settingsItem = menu.findItem(R.id.settings_menu_item);

		currentUser = wrapper.getCurrentUser();
		currentUser_policies = wrapper.getPermissionOfUserAsString(currentUser, 1, "|");
		if(currentUser_policies.indexOf("INSTALL_ENTRYPHONE")>-1)
			settingsItem.setVisible(true);
		else 
			settingsItem.setVisible(false);


		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean return_code;
		switch(item.getItemId()){
		case R.id.reload_menu_item:
			// Reload needs a non-empty url; otherwise the item is reported as not handled and
			// nothing changes.
			return_code = !(url==null || url.isEmpty());
			if(return_code){
				// Hides the error screen and shows the WebView container again before loading,
				// undoing what showErrorNotification did.
				error_layout.setVisibility(View.GONE);
				webviewContainer.setVisibility(View.VISIBLE);
				clearCache(this);
				if(webview_server!=null && url!=null){
					webview_server.setVisibility(View.VISIBLE);
					System.gc();
					Runtime.getRuntime().gc();
					webview_server.loadUrl(url);
				}
			}
			break;
		case R.id.settings_menu_item:
			return_code = true;
			// The launch extras are passed on, and this activity is given as the
			// OnUrlChangedListener.
			UrlSetterDialog.newInstance(bundle, this).show(getFragmentManager(), "url_dialog");
			break;
		default:
			return_code = false;
			break;	
		}

		return return_code;
	}




	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Unbinding comes before stopService, and a failure from either is printed so the rest of
		// the teardown still runs.
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Removing the pending timeout check keeps it from touching the WebView after it is
		// destroyed below.
		handler.removeCallbacksAndMessages(null);
		// clearCache works on the WebView, so it must run before destroy.
		clearCache(this);
		if(webview_server!=null){
			webview_server.destroy();
		}

		try {
			stopService(new Intent(this, WebViewService.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Only a different service id restarts the activity: this instance finishes and the new
		// intent is relaunched with FLAG_ACTIVITY_NEW_TASK, so onCreate reads that id's URL. The
		// same id changes nothing, and an intent without the extra, or an activity without a
		// serviceId, goes to the default handling.
		if(intent.hasExtra("service_id_key")&&serviceId!=null){
			String newServiceId = intent.getStringExtra("service_id_key");
			if(!serviceId.equals(newServiceId)){
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				clearCache(this);
				finish();
				Runtime.getRuntime().gc();
				System.gc();

				startActivity(intent);
			}
		}
		else super.onNewIntent(intent);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// settingsItem is null until the menu has been created; after that its visibility is
		// rechecked on every resume, so a change of the current user takes effect.
		if(settingsItem!=null){
			currentUser = wrapper.getCurrentUser();
			currentUser_policies = wrapper.getPermissionOfUserAsString(currentUser, 1, "|");
			if(currentUser_policies.indexOf("INSTALL_ENTRYPHONE")>-1)
				settingsItem.setVisible(true);
			else 
				settingsItem.setVisible(false);
		}

		super.onResume();
	};


	/**
	 * Delegates to whatever HttpsURLConnection's default verifier is at the moment each check is
	 * made.
	 */
	static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	/**
	 * Set up the default SSL socket factory with the platform's certificate checks
	 */
	private static void installDefaultSslSocketFactory() {
		// Install a socket factory using the platform's default trust managers
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers select the default ones. The resulting factory becomes the default
			// for every HttpsURLConnection in the process, and any failure is printed, leaving the
			// previous default in place.
			sslContext.init(null, null, new SecureRandom());
			HttpsURLConnection
			.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	private void showErrorNotification(){

		Button retry_button = error_layout.findViewById(R.id.buttonRetry);
		TextView error_msg  = error_layout.findViewById(R.id.errorMessage);
		// Without a url the retry button is hidden, since there is nothing to reload, and the URL
		// dialog opens at once for users whose permission string contains INSTALL_ENTRYPHONE.
		if(url==null){
			retry_button.setVisibility(View.GONE);
			error_msg.setText(R.string.login_and_configure);
			currentUser = wrapper.getCurrentUser();
			currentUser_policies = wrapper.getPermissionOfUserAsString(currentUser, 1, "|");
			if(currentUser_policies.indexOf("INSTALL_ENTRYPHONE")>-1)
				UrlSetterDialog.newInstance(bundle, this).show(getFragmentManager(), "url_dialog");
		}else{
			// Otherwise the message ends with the address that failed; for example, a timeout on
			// the stored page shows that page's URL under the error text.
			error_msg.setText(getString(R.string.error_message)+"\nurl: "+url);
			retry_button.setVisibility(View.VISIBLE);
		}

		// Retry reloads url like the reload menu item; if that throws, the activity restarts
		// itself with the same service id, so onCreate reads the URL again.
		retry_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				error_layout.setVisibility(View.GONE);
				webviewContainer.setVisibility(View.VISIBLE);
				clearCache(WebContentActivity.this);
				try {
					if(webview_server!=null){
						webview_server.setVisibility(View.VISIBLE);
						webview_server.loadUrl(url);
					}
				} catch (Exception e) {
					Intent intent = new Intent(WebContentActivity.this, WebContentActivity.class);
					intent.putExtra("service_id_key", serviceId);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					finish();
					Runtime.getRuntime().gc();
					System.gc();
					startActivity(intent);
				}
			}
		});
		// Both the container and the WebView are hidden; reload, retry and onUrlChanged each make
		// them visible again.
		webviewContainer.setVisibility(View.GONE);
		webview_server.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
	}

	public void restart() {
		Log.i(TAG, "RESTART");
		// Reuses the launch intent, so the new instance gets the same service id and reads the
		// same stored URL.
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		finish();

		startActivity(intent);		
	}

	/**
	 * Deletes the contents of dir depth-first and returns how many files and folders were removed.
	 * A folder's children are deleted before the folder itself, so its delete finds it empty.
	 * Example: a folder a holding x and y gives 2 from the recursion plus 1 for a, so 3. dir
	 * itself is kept, and a null dir or a non-folder gives 0.
	 */
	int clearCacheFolder(final File dir) {
		int deletedFiles = 0;
		try {
			if (dir!= null && dir.isDirectory())
			{
				for (File child:dir.listFiles())
				{
					if (child.isDirectory()){
						deletedFiles += clearCacheFolder(child);
					}


					try {
						// A file that cannot be deleted is simply not counted; an exception is
						// logged and the loop goes on.
						if (child.delete()){
							deletedFiles++;
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage()+"");
					}

				}
			}
		} catch(Exception e) {		
			// Any other failure, such as listFiles returning null, ends the walk early; the count
			// reached so far is still returned.
			Log.e(TAG, "EXTERNAL ERROR "+e.getMessage());}

		return deletedFiles;
	}

	public void clearCache(Context context) {
		try {
			// Clears the back/forward history, the saved form data, the cache including its files
			// on disk (true) and the drawing cache enabled in onCreate; any exception is printed
			// and ignored.
			webview_server.clearHistory();
			webview_server.clearFormData();
			webview_server.clearCache(true);
			webview_server.destroyDrawingCache();

			Runtime.getRuntime().gc();
			System.gc();


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void manageMessage(Message msg) {

	}

	@Override 
	protected void onSaveInstanceState(Bundle outState) {

		try {

			SparseArray<Parcelable> hierarchy_state = new SparseArray<Parcelable>();
			webview_server.saveHierarchyState(hierarchy_state);
			// Stored under Constants.HIERARCHY_STATE, the key that onCreate restores from.
			outState.putSparseParcelableArray(Constants.HIERARCHY_STATE, hierarchy_state);
			// With no loaded page getUrl returns null, so the WebView state is not saved, but
			// its hierarchy state, which onCreate restores, and super still are.
			Log.e(TAG, "Saving Instance state: "+webview_server.getUrl().toString());
			webview_server.saveState(outState); 
		} catch (Exception e) {
			e.printStackTrace();
		}   
		super.onSaveInstanceState(outState);   
	} 

	@Override
	public void onUrlChanged(String newUrl) {
		// The new address replaces url before loading, so later reloads and error messages use it;
		// the error screen is hidden as in a reload.
		url = newUrl;
		error_layout.setVisibility(View.GONE);
		webviewContainer.setVisibility(View.VISIBLE);
		clearCache(this);
		if(webview_server!=null){
			webview_server.setVisibility(View.VISIBLE);
			webview_server.loadUrl(url);
		}		
	}

	@Override
	public void onUrlNotChanged() {
		// Leaving the dialog without a change finishes the activity only when there is no url,
		// since nothing could be shown; otherwise the current page stays.
		if(url==null||url.isEmpty())
			finish();
	}
}
