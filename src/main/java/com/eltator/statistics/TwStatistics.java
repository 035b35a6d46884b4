/*
 * Entry point for a game. twInitSDK stores the game id and key, plus the agent and site ids read
 * through the activity, in the static Constants fields, then sends the install report. The other
 * methods forward to TwManage and belong after twInitSDK, since every report reads and signs with
 * those static fields.
 */
package com.eltator.statistics;

import android.app.Activity;

import com.eltator.statistics.comm.CommonFunc;
import com.eltator.statistics.comm.Constants;

public class TwStatistics {
	
	  private static TwStatistics mTwStatistics = null; 
	  private TwStatistics() {  
	  }  
	  
	  public static TwStatistics sharedInstance() {  
	        if (mTwStatistics == null) { 
	        	mTwStatistics = new TwStatistics();  
	        }  
	        return mTwStatistics;  
	    }  
	  
	  public void twInitSDK(Activity activity,String gameId,String appKey){
		  
		  // Until this runs, these static fields are null, and every report built from them
		  // carries that.
		  Constants.gAppId=gameId;
		  Constants.gAppKey=appKey;
		  
		  Constants.agentId=CommonFunc.getAgentId(activity);
		  Constants.siteId=CommonFunc.getPlaceId(activity);
		  
		  twInstallActive(activity);
	  }
	  
	  public void  twInstallActive(final Activity activity){
		  TwManage.sharedInstance().TwInstallActive(activity);
	  }
	  
	  public void  twLogin(final Activity activity,final String UserId){
		  TwManage.sharedInstance().TwloginSuccStatistics(activity, UserId);
	  }
	  
	  public void  twRegister(final Activity activity,final String UserId){
		  TwManage.sharedInstance().TwregisterStatistics(activity, UserId);
	  }
	  
	  public void  twCharge(final Activity activity,final String UserId,final String serverId,final String orderId,final String money){
		  TwManage.sharedInstance().TwchargeSuccStatistics(activity, UserId,serverId,orderId,money);
	  }
	
}
