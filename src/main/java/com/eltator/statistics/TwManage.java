/*
 * Sends install, registration, login and charge reports off the caller's thread: each public
 * method starts a new thread that calls the matching Util report method. The install report is
 * skipped once the per-app-id flag in shared preferences reads yes. Util sets that flag only after
 * the server answers 200, so a failed install report is sent again on a later call.
 */
package com.eltator.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.eltator.statistics.comm.CommonFunc;
import com.eltator.statistics.comm.Constants;
import com.eltator.statistics.util.Util;

public class TwManage {
	private static final  String TAG="TwManage";
	
	/**
	 * Created lazily by sharedInstance on its first call; the class holds no other state.
	 */
	private static TwManage mManageInstance = null;
	private TwManage() {
	}

	public static TwManage sharedInstance() {
		if (mManageInstance == null) {
			mManageInstance = new TwManage();
		}
		return mManageInstance;
	}
	
	public void TwInstallActive(final Context context){
		
		SharedPreferences pActivate=context.getSharedPreferences(Constants.SHARED_TANWXML, Context.MODE_PRIVATE);
		// The key is FLAG followed by the app id, so Constants.gAppId must be set first, which
		// twInitSDK does; a missing entry reads as NO.
		String flag=pActivate.getString(Constants.FLAG+Constants.gAppId, Constants.NO);
		
		// Reports only when the install is not yet recorded and a network is up; otherwise it only
		// logs.
		if(!Constants.YES.equals(flag)&&CommonFunc.isNetworkConnected(context)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					Util.installStatistics(context);
				}
			}).start();
		}else{
			Log.d(TAG, "installed");
		}
	}
	
	public void TwregisterStatistics(final Context context,final String UserId){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Util.registerStatistics(context, UserId);
			}
		}).start();
	}
	
	public void TwloginSuccStatistics(final Context context,final String UserId){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Util.loginSuccStatistics(context, UserId);
			}
		}).start();
	}
	
	public void TwchargeSuccStatistics(final Context context,final String UserId,final String serverId,final String orderId,final String money){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Util.chargeSuccStatistics(context, UserId,serverId,orderId,money);
			}
		}).start();
	}
	
}
