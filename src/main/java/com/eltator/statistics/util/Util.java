/*
 * Builds and sends the four report types. Each report method fills a map with an action name, the
 * ids from Constants, the device id string and the phone model. It adds an MD5 signature over some
 * of those fields joined with the app key, then sends the map as a GET through
 * GetDataImpl.activateGame. Only install passes true, so only its 200 reply stores the flag
 * through setActivateFlag. getDataFormXML reads a manifest meta-data value, with a file on
 * external storage as fallback, and MD5Calc gives the lowercase hex digest.
 */
package com.eltator.statistics.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.eltator.statistics.comm.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Util {
	private static final String TAG="Util";
	
	
	
	/**
	 * Runs on TwManage's worker thread. Its signature is MD5 of appid+agentId+siteId+appKey, with
	 * no user id, because this report has none.
	 */
	public static void installStatistics(Context context){
		Map<String,String> map=new HashMap<String,String>();
		String imei =Util.getDeviceParams(context);
		map.put("action", "install");
		map.put("appid", Constants.gAppId);
		map.put("agent_id", Constants.agentId);
		map.put("site_id", Constants.siteId);
		map.put("imei", imei);
		map.put("model", android.os.Build.MODEL);
		map.put("flag",Util.MD5Calc(Constants.gAppId+Constants.agentId+Constants.siteId+Constants.gAppKey));
		String json=GetDataImpl.getInstance(context).activateGame(Constants.URL, map, true);
		Log.i("feng", "install:"+json);
	}
	
	public static void registerStatistics(Context context,String UserId){
		// Seconds since the epoch as a decimal string; integer division drops the milliseconds, so
		// 1234567 ms becomes "1234".
		String regTime = System.currentTimeMillis()/1000+"";
		Map<String,String> map=new HashMap<String,String>();
		map.put("action", "reg");
		map.put("openid", UserId);
		map.put("appid", Constants.gAppId);
		map.put("agent_id", Constants.agentId);
		map.put("site_id", Constants.siteId);
		map.put("imei", getDeviceParams(context));
		map.put("model", Build.MODEL);
		map.put("reg_time", regTime);
		// The signed string is userId+appid+agentId+siteId+appKey; reg_time, imei and model are
		// sent but not signed.
		map.put("flag",Util.MD5Calc(UserId+Constants.gAppId+Constants.agentId+Constants.siteId+Constants.gAppKey));
		String json=GetDataImpl.getInstance(context).activateGame(Constants.URL, map, false);
		Log.i("feng", "register:"+json);
	}
	
	public static void loginSuccStatistics(Context context,String UserId){
		String loginTime = System.currentTimeMillis()/1000+"";
		Map<String,String> map=new HashMap<String,String>();
		map.put("action", "login");
		map.put("openid", UserId);
		map.put("appid", Constants.gAppId);
		map.put("agent_id", Constants.agentId);
		map.put("site_id", Constants.siteId);
		map.put("imei", getDeviceParams(context));
		map.put("model", android.os.Build.MODEL);
		map.put("login_time", loginTime);
		// Signed exactly like the registration report; login_time is not covered.
		map.put("flag",Util.MD5Calc(UserId+Constants.gAppId+Constants.agentId+Constants.siteId+Constants.gAppKey));
		String json=GetDataImpl.getInstance(context).activateGame(Constants.URL, map, false);
		Log.i("feng", "loginSucc"+json);
	}
	
	public static void chargeSuccStatistics(Context context,String UserId,String serverId,String orderId,String money){
		String payTime = System.currentTimeMillis()/1000+"";
		Map<String,String> map=new HashMap<String,String>();
		map.put("action", "pay");
		map.put("openid", UserId);
		map.put("appid", Constants.gAppId);
		map.put("server_id", serverId);
		map.put("agent_id", Constants.agentId);
		map.put("site_id", Constants.siteId);
		map.put("imei", getDeviceParams(context));
		map.put("model", android.os.Build.MODEL);
		map.put("orderid", orderId);
		map.put("money", money);
		map.put("pay_time", payTime);
		// money sits between siteId and appKey in the signed string, so the amount is covered by
		// the signature, unlike serverId, orderId and pay_time.
		map.put("flag",Util.MD5Calc(UserId+Constants.gAppId+Constants.agentId+Constants.siteId+money+Constants.gAppKey));
		String json=GetDataImpl.getInstance(context).activateGame(Constants.URL, map, false);
		Log.i("feng", "chargeSucc"+json);
	}
	
	/**
	 * 获取设备标识：android_id-imei
	 * 
	 * @param ctx
	 * @return
	 */

	public synchronized static String getDeviceParams(Context ctx) {

		TelephonyManager telephonyManager = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Synchronized on Util.class, so report threads build this one at a time; a null from
		// either source appears in the joined string as the text null.
		return Settings.System.getString(
				ctx.getContentResolver(), "android_id")
				+ "-" + telephonyManager.getDeviceId();
	} 
	
	/**
	 * MD5摘要，返回小写十六进制
	 * @param plainText
	 * @return
	 */

    public final static String MD5Calc(String plainText) {
           try {
                 MessageDigest md=MessageDigest.getInstance("MD5");                                  
                 md.update(plainText.getBytes("utf-8"));
                 byte b[] =md.digest();                 
                 int i;                 
                 StringBuffer buf=new StringBuffer("");
                 for (int offset = 0; offset<b.length; offset++) {
                        i=b[offset];
                        // Java bytes are signed, so adding 256 maps -1 to 255 (ff); values under
                        // 16 get a leading 0, so each byte becomes exactly two hex digits and the
                        // digest 32 characters.
                        if(i<0)i+=256;
                        if(i<16)buf.append("0");
                        buf.append(Integer.toHexString(i));
                        }                 
                        md.reset();                 
                       return buf.toString().toLowerCase(); 
                   }              
            catch (NoSuchAlgorithmException e) {    
                       e.printStackTrace();  
                   }
            catch (UnsupportedEncodingException e) {        
                       e.printStackTrace();
                   }              
            // Reached only if MD5 or UTF-8 is unavailable, and the Java platform requires both.
            return null;    
            } 
	
	
    /**
     * 从Manifest的meta-data里面获取数据
     * @return
     */
    public static String getDataFormXML(Context context,String key){
    	    String result = null;
    	    PackageManager pm = context.getPackageManager();
    		ApplicationInfo appInfo;
    		try {
    			appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    			Bundle metaData =appInfo.metaData;
    			if(metaData != null){
    				// getInt yields 0 for a missing or non-integer key, so "0" triggers a string
    				// lookup; a value that is not a String then gives "".
    				result = metaData.getInt(key)+"";
    				if(result.equals("0")){
    					result = metaData.getString(key, "");
    				}
    			}
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}
    		// The fallback file sits at the external storage root and is named after the key
    		// itself.
    		String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+key;
    		// An empty or "0" result means the manifest gave nothing, so the file is read instead.
    		// Otherwise the manifest value is written to that file, so a later run without the
    		// meta-data still finds it.
    		if(TextUtils.isEmpty(result)||"0".equals(result)){
    			//获取SD卡下的文件中数据
    			File file = new File(path);
    			if(file.exists()){
    				InputStream is;
    				try {
    					is = new FileInputStream(file);
    					// The buffer is sized from available(), and its bytes are decoded as
    					// UTF-8.
    					int size = is.available();
        				byte [] buffer = new byte[size];
        				is.read(buffer);
        				is.close();
        				//指定编码方式
        				result = new String(buffer, "UTF-8");
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    				
    			} 
    		}else{
    			//写入SD卡的文件中
    			try {
					FileOutputStream ops = new FileOutputStream(path);
					ops.write(result.getBytes());
					ops.flush();
					ops.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    	// Returns null when the package lookup fails or there is no meta-data, and the file is
    	// also missing.
    	return result;
    }
	 
    
    /**
     * Uses the same preferences file and FLAG+appId key that TwInstallActive reads; commit writes
     * synchronously on the calling thread, here the report's worker thread.
     */
    public static void setActivateFlag(String flagActivate,Context context){
    	SharedPreferences pActivate=context.getSharedPreferences(Constants.SHARED_TANWXML,Context.MODE_PRIVATE);
    	SharedPreferences.Editor edit=pActivate.edit();
    	edit.putString(Constants.FLAG+Constants.gAppId, flagActivate);
    	edit.commit();
    }
    
}
