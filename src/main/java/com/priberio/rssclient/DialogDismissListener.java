/*
 * Button listener that only closes its own dialog; the constructor ignores the package manager it
 * is given.
 */
package com.priberio.rssclient;

import android.content.DialogInterface;

public class DialogDismissListener implements DialogInterface.OnClickListener {
	public DialogDismissListener(RssClientPackageManager packageManager) {
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
