/*
 * Checks ContentDataWrapper against values written by Start.logIn under Robolectric. It first
 * reads an empty store, then reads again after two logins. The second login replaces current_user
 * but leaves the first user's permission keys in place, which the last two queries rely on.
 */
package it.velreria.vimar.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.velreria.vimar.webview.Start;

@RunWith(RobolectricTestRunner.class)
public class ContentDataWrapperTest {

	@Test
	public void readsLoggedInUserAndThatUsersPermissionsOfAState() {
		Context context = RuntimeEnvironment.getApplication();
		ContentDataWrapper wrapper = new ContentDataWrapper(context);
		// With nothing stored, the user is null, and passing that null gives an empty string
		// rather than an exception.
		assertNull(wrapper.getCurrentUser());
		assertEquals("", wrapper.getPermissionOfUserAsString(null, 1, "|"));

		Start.logIn(context, "other", "EDIT_USERS");
		// Here EDIT_USERS is stored as 0 for installer while "other" keeps it at 1, so only the
		// per-user prefix keeps the two apart.
		Start.logIn(context, "installer", "VIEW_MISSED_CALLS,EDIT_USERS=0,INSTALL_ENTRYPHONE,RELOAD_FACTORY_SETTINGS=0");
		assertEquals("installer", wrapper.getCurrentUser());
		assertEquals("INSTALL_ENTRYPHONE|VIEW_MISSED_CALLS", wrapper.getPermissionOfUserAsString("installer", 1, "|"));
		// The state 0 query lists only the withheld names, sorted, and joined by a two-character
		// separator.
		assertEquals("EDIT_USERS, RELOAD_FACTORY_SETTINGS", wrapper.getPermissionOfUserAsString("installer", 0, ", "));
		assertEquals("EDIT_USERS", wrapper.getPermissionOfUserAsString("other", 1, "|"));
		assertEquals("", wrapper.getPermissionOfUserAsString("unknown", 1, "|"));
	}
}
