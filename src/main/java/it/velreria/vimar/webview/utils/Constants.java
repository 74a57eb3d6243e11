/*
 * Holds a shared string key used for saving hierarchy state.
 */
package it.velreria.vimar.webview.utils;

public class Constants
{
	// Hierarchy state
	public static final String HIERARCHY_STATE = "hierarchy_state";
}
