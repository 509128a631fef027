/*
 * Adds nothing to its parent, so both kinds of upgrade take one download path.
 */
package com.priberio.rssclient;

/**
 * Accepting a normal upgrade downloads the package as a forced one does.
 */
public class PackageUpgradeConfirmListener extends PackageDownloadConfirmListener {
	public PackageUpgradeConfirmListener(RssClientPackageManager packageManager) {
		super(packageManager);
	}
}
