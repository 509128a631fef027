/*
 * Button listener that starts the new package's download through the activity the package manager
 * holds; the dialog is left as it is.
 */
package com.priberio.rssclient;

import android.content.DialogInterface;

/**
 * "更新": shows the wait dialog and downloads the new APK as desc 502, which handimpl installs.
 */
public class PackageDownloadConfirmListener implements DialogInterface.OnClickListener {
	private RssClientPackageManager packageManager;

	public PackageDownloadConfirmListener(RssClientPackageManager packageManager) {
		this.packageManager = packageManager;
	}

	public void onClick(DialogInterface dialog, int which) {
		// Code 90 is posted before the download is queued, so the wait dialog is already up while
		// it runs.
		packageManager.activity.postMessage(90);
		// The target path is appDir joined to apkFileName as plain strings, so appDir has to end
		// in a separator.
		packageManager.activity.addToDownloads(packageManager.getNewPackageSwUrl(), 502,
				packageManager.appDir + packageManager.apkFileName);
	}
}
