/*
 * A non-cancelable dialog fragment lets the user enter a URL, prefilled from default shared
 * preferences under the key passed as the "service_id_key" argument. Save rejects empty text,
 * normalises the scheme, stores the URL under that key if present, reports it to the listener and
 * dismisses. Cancel only notifies the listener and dismisses.
 */
package it.velreria.vimar.webview.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import it.velreria.vimar.webview.R;
import it.velreria.vimar.webview.interfaces.OnUrlChangedListener;

public class UrlSetterDialog extends DialogFragment implements View.OnClickListener{

	private SharedPreferences sharedPreferences;
	private EditText url_container;
	private String serviceId;
	private Button save_button;
	private Button cancel_button;
	private OnUrlChangedListener callback;
	private AlertDialog.Builder dialog;

	/**
	 * Used by the system when it re-creates the dialog; the callback is then the activity.
	 */
	public UrlSetterDialog() {
		setCancelable(false);
	}

	public UrlSetterDialog(OnUrlChangedListener callback) {
		this.callback = callback;
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// After the system re-creates the fragment through the no-argument constructor, callback
		// is null, so the hosting activity is used if it implements the listener.
		if (callback == null && getActivity() instanceof OnUrlChangedListener)
			callback = (OnUrlChangedListener) getActivity();

		dialog = new AlertDialog.Builder(getActivity());

		// recupero id servizio, se passato
		if (getArguments() != null) {
			serviceId = getArguments().getString("service_id_key");
		}


		View view = getActivity().getLayoutInflater().inflate(R.layout.url_dialog_layout, null);

		url_container = view.findViewById(R.id.url_container);

		// recupero url gia' settata, se esiste
		if (serviceId != null) {
			// The service id doubles as the preference key; a missing entry leaves the field
			// empty.
			String url = sharedPreferences.getString(serviceId, null);
			if (url != null) {
				url_container.setText(url);
			}
		}

		save_button = view.findViewById(R.id.save_button);
		save_button.setOnClickListener(this);

		cancel_button = view.findViewById(R.id.cancel_button);
		cancel_button.setOnClickListener(this);

		dialog.setView(view);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(getString(R.string.vimar_webview_app_name));
		dialog.setCancelable(false);
		return dialog.create();
	}

	@Override
	public void onClick(View v) {
		if (v == save_button) {
			String url = url_container.getText().toString();
			if (url == null || url.equals("")) {
				Toast.makeText(getActivity(), getString(R.string.set_url), Toast.LENGTH_SHORT).show();
			}
			else {
				// TODO: CONTROLLARE VALIDITA' URL
				if (!url.startsWith("http"))
					url = "http://" + url;

				if (serviceId != null) {
					sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// commit() writes synchronously, so the value is stored before the listener
					// runs.
					sharedPreferences.edit().putString(serviceId, url).commit();
				}

				if (callback != null)
					callback.onUrlChanged(url);

				dismiss();
			}
		}
		else if (v == cancel_button) {
			if (callback != null)
				callback.onUrlNotChanged();

			dismiss();
		}
	}

	public static UrlSetterDialog newInstance(Bundle args, OnUrlChangedListener callback) {
		// The arguments set here supply the service id read in onCreateDialog.
		UrlSetterDialog dialog =  new UrlSetterDialog(callback);
		dialog.setArguments(args);
		return dialog;
    }
  
}
