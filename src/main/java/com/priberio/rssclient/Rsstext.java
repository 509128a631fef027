/*
 * Wraps a context to turn a string-resource name into that string's text in the app's own package.
 */
package com.priberio.rssclient;

import android.content.Context;

/**
 * Looks up the app's string resources by name, so the engine can draw a resource name in place of
 * its text.
 */
public class Rsstext {
	private Context mContext;

	public Rsstext(Context context) {
		mContext = context;
	}

	// Returns null when the app has no string of that name.
	public String getTextbyname(String name) {
		// getIdentifier gives 0 when the package has no string of that name, and the check below
		// turns that into null.
		int id = mContext.getResources().getIdentifier(name, "string", mContext.getPackageName());
		if (0 == id) {
			return null;
		}
		return mContext.getString(id);
	}
}
