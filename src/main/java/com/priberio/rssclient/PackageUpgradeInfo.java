/*
 * Public fields only; the constructor ignores its argument, so every field starts null or zero.
 */
package com.priberio.rssclient;

/**
 * What appliance.xml says of the new package.
 */
public class PackageUpgradeInfo {
	public String upgradeMode;
	public String productName;
	public int versionCode;
	public String versionName;
	public String swUrl;

	public PackageUpgradeInfo(RssClientPackageManager packageManager) {
	}
}
