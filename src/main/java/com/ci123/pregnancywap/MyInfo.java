package com.ci123.pregnancywap;

/** Set when the user's profile changed, so that the profile is read again. */
public class MyInfo {
	public static boolean changeInfo = false;
}
