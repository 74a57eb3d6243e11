/*
 * Callback for a URL dialog: a new address, or none chosen.
 */
package it.velreria.vimar.webview.interfaces;

public interface OnUrlChangedListener {
	
	void onUrlChanged(String newUrl);
	void onUrlNotChanged();

}
