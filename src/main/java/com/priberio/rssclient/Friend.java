/*
 * Plain holder that pairs a name string with an id string.
 */
package com.priberio.rssclient;

public class Friend {
	public String name;
	public String id;

}
