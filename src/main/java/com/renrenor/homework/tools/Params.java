/*
 * Holds preference key names as public static strings, which are not final and so can be
 * reassigned.
 */
package com.renrenor.homework.tools;

public class Params {
	public static String DEFAULT_PRE_NAME = "defaultAccount";
	public static String USER_NAME = "userName";
	public static String RECEIVE_PKGS = "receivePkgs";
	public static String SENT_PKGS = "sentPkgs";
	public static String SERVER_IP = "serverIp";
	public static String SERVER_PORT = "serverPort";
	public static String PUSH_PORT = "pushPort";
}
