/*
 * Button listener for a forced upgrade: it closes the dialog, then finishes the activity the
 * package manager holds, so the app ends with it.
 */
package com.priberio.rssclient;

import android.content.DialogInterface;

/**
 * A forced upgrade cannot be declined: declining closes the app.
 */
public class ForceUpgradeDismissListener implements DialogInterface.OnClickListener {
	private RssClientPackageManager packageManager;

	public ForceUpgradeDismissListener(RssClientPackageManager packageManager) {
		this.packageManager = packageManager;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The dialog is dismissed first, so it is not left showing on an activity that is
		// finishing.
		packageManager.activity.finish();
	}
}
