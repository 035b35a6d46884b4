/*
 * Process-wide values for the reports: ids set by twInitSDK, the endpoint, and the preferences
 * file, key prefix and values of the install flag.
 */
package com.eltator.statistics.comm;

public class  Constants {
	public static String gAppId = null;
	public static String gAppKey= null;
	public static String agentId = null;
	public static String siteId = null;
	public static final String URL="http://msdk.statistics.example/getLog.php";
	
	public static final String SHARED_TANWXML = "shared_tanwanxml";
	public static final String FLAG="tanwanflag";
	public static final String YES="yes";
	public static final String NO="no";
}
