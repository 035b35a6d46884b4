/*
 * Static helpers: one asks the system connectivity service whether an active network is connected,
 * and the other two read ids through Util under the keys agent_id and site_id.
 */
package com.eltator.statistics.comm;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.eltator.statistics.util.Util;

public class CommonFunc {
	
	public static boolean isNetworkConnected(Context context){
		ConnectivityManager manager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=manager.getActiveNetworkInfo();
		// No active network (null) counts as not connected.
		return info!=null&&info.isConnected();
	}
	
	public static String getAgentId(Activity activity){
		return Util.getDataFormXML(activity, "agent_id");
	}
	
	public static String getPlaceId(Activity activity){
		return Util.getDataFormXML(activity, "site_id");
	}
}
