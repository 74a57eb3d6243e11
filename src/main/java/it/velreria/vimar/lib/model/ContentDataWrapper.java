/*
 * Reads the logged-in user's name and that user's permissions from a private preferences store
 * that the constructor opens once. Both getters read the store on every call and hold no state of
 * their own, so they see whatever has been committed to it.
 */
package it.velreria.vimar.lib.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reads who is logged in and the users' permissions from the lib's own preferences, written by
 * the program that logs users in: "current_user" holds the logged-in user's name, and
 * "user/PERMISSION" the state of each of that user's permissions (1 granted, 0 withheld).
 */
public class ContentDataWrapper {

	private static final String PREFERENCES = "it.velreria.vimar.lib";
	private static final String CURRENT_USER = "current_user";

	private final SharedPreferences preferences;

	public ContentDataWrapper(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The logged-in user's name, null when nobody is logged in.
	 */
	public String getCurrentUser() {
		return preferences.getString(CURRENT_USER, null);
	}

	/**
	 * The names of the user's permissions in the given state, sorted and joined by the separator;
	 * an empty string for a null or unknown user.
	 */
	public String getPermissionOfUserAsString(String user, int state, String separator) {
		StringBuilder permissions = new StringBuilder();
		if (user != null) {
			String prefix = user + "/";
			// Copying the store into a TreeMap orders the keys alphabetically, so the names come
			// out sorted, for example INSTALL_ENTRYPHONE before VIEW_MISSED_CALLS. The trailing
			// slash in the prefix keeps user "a" from matching the keys of user "ab".
			for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(preferences.getAll()).entrySet()) {
				// Only values stored as ints can equal the boxed state; a value stored as a string
				// "1" under the same key is skipped.
				if (entry.getKey().startsWith(prefix) && Integer.valueOf(state).equals(entry.getValue())) {
					// The separator goes only between names, never before the first, so one match
					// gives the bare name.
					if (permissions.length() > 0)
						permissions.append(separator);
					permissions.append(entry.getKey().substring(prefix.length()));
				}
			}
		}
		return permissions.toString();
	}
}
