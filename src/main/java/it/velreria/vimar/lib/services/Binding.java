/*
 * Keeps the lib's data wrapper, the current user's name and a policies string in protected fields
 * that start out null. Nothing here fills them, so a subclass must set them before it reads them.
 */
package it.velreria.vimar.lib.services;

import android.app.Activity;
import android.os.Message;

import it.velreria.vimar.lib.model.ContentDataWrapper;

/**
 * Base activity of the lib: holds the data wrapper with the logged-in user and that user's
 * permissions, and hands the lib's messages to manageMessage.
 */
public abstract class Binding extends Activity {

	protected ContentDataWrapper wrapper;
	protected String currentUser;
	protected String currentUser_policies;

	/**
	 * Handles a message sent to this activity.
	 */
	public abstract void manageMessage(Message msg);
}
