/*
 * Sends report requests and reads the replies as text. activateGame builds a GET query from a
 * parameter map, and on a 200 answer can record the install flag before returning the body.
 * uploadPayInfo posts a raw string through the HttpClient from NetworkImpl, trying twice. Both
 * pass the response stream to readJsonMy, which joins its lines and closes it, and both return
 * null when no 200 reply arrives.
 */
package com.eltator.statistics.util;

import android.content.Context;
import android.util.Log;

import com.eltator.statistics.comm.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class GetDataImpl {

	/**
	 * The single instance keeps the Context given on its first creation; the Context passed to
	 * later getInstance calls is ignored.
	 */
	private static GetDataImpl mDataImpl;
	private GetDataImpl(Context context){
		this.context=context;
	}
	private Context context=null;
	
	public static  GetDataImpl getInstance(Context context){
		if(mDataImpl==null){
			mDataImpl=new GetDataImpl(context);
		}
		return mDataImpl;
	}
	
	/**
	 * flagActivate true marks the install report, so a 200 reply also stores the YES flag; returns
	 * null on any failure or a non-200 code.
	 */
	public String activateGame(String path,Map<String, String> map,boolean flagActivate){
		String json=null;
		InputStream input=sendGETRequest(path,map,flagActivate);
		if(input==null){
			json=null;
			Log.i("feng", "网络错误...");
		}else{
			json=readJsonMy(input);
			Log.i("feng", "path:"+path+"   :"+json);
		}
		return json;
	}
	
	public String uploadPayInfo(String path,String data){
		String json=null;
		InputStream input=sendPostRequest(path,data);
		if(input==null){
			json=null;
			Log.i("feng", "网络错误...");
		}else{
			json=readJsonMy(input);
		}
		return json;
	}
	
	
	/**
	 * Builds path?k1=v1&k2=v2 with values URL-encoded and keys as they are, in the map's iteration
	 * order; for example {action=install, appid=7} gives path?action=install&appid=7. Returns the
	 * open stream only on HTTP 200, and any exception is printed and yields null.
	 */
	public InputStream sendGETRequest(String path,Map<String, String> params,boolean flagActivate){
		InputStream is=null;
	     try { 
	            //使用StringBuilder对象
	            StringBuilder stringBuilder = new StringBuilder(path); 
	            //遍历Map集合
                stringBuilder.append("?");  
                for (Map.Entry<String, String> entry : params.entrySet()) {  
                    stringBuilder.append(entry.getKey()).append("=")  
                    .append(URLEncoder.encode(entry.getValue()))  
                    .append("&");  
                } 
                // Drops the trailing '&', or with an empty map the lone '?', so online(url)
                // requests the bare url.
                stringBuilder.deleteCharAt(stringBuilder.length() - 1); 
                URL url = new URL(stringBuilder.toString());
	            HttpURLConnection conn = (HttpURLConnection)url.openConnection(); 
	            conn.setConnectTimeout(5000);
	            conn.setRequestMethod("GET");
	            
	            Log.i("feng", "ResponseCode:"+conn.getResponseCode());
	            if(conn.getResponseCode() == 200){
	            	Log.i("feng", "请求成功，ResponseCode：200");
	            	if(flagActivate){
	            		// Stored before the body is read, so the install counts as done as soon as
	            		// the server returns 200, whatever the body says.
	            		Util.setActivateFlag(Constants.YES, context);
	            		Log.i("feng", "激活统计....200");
	            	}else{
	            		Log.i("feng", "充值统计....200");
	            	}
	            	is=conn.getInputStream();
	            }else{
	            	// Disconnects only on a non-200 code; on success the open stream goes to the
	            	// caller, who must close it, as readJsonMy does.
	            	conn.disconnect();
	            }
	          
	    }catch(Exception e){ 
	    	e.printStackTrace();
	    } 
		return is;	
    }
	
	
	/**
	 * Posts the content, trying at most twice.
	 * 
	 * @param url
	 * @param content
	 * @return the response stream, or null on failure
	 */
	private InputStream sendPostRequest(String url, String content) {
		InputStream is=null;
		HttpClient httpClient = NetworkImpl.getHttpClient(context);
		// When NetworkImpl gives no client, nothing is sent and null is returned.
		if (httpClient != null) {
			HttpPost httpPost = new HttpPost(url);
			// 设置http头信息
			httpPost.setHeader("content-type", "text/html");
			try {
				if (content != null) {
					ByteArrayEntity entity = new ByteArrayEntity(content
							.getBytes());
					httpPost.setEntity(entity);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Two attempts: a 200 reply breaks out at once; otherwise, including after an
			// exception, it sleeps 2 s before trying again, so a full failure takes about 4 s.
			for (int i = 0; i < 2; i++) {
				try {
					HttpResponse response = httpClient.execute(httpPost);
					if (response.getStatusLine().getStatusCode() == 200) {
						is = response.getEntity().getContent();
						break;
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {

				}
			}

		}
		return is;
	}
	

	/**
	 * Reads the whole stream into a string and closes it.
	 * 
	 * @param in
	 *            .
	 * @return .
	 */
	public static String readJsonMy(InputStream in) {
		String json = null;
		if (in != null) {
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(in));
				try {
					String tmp;
					// readLine strips line breaks, so a multi-line body comes back joined into one
					// line; an empty stream gives "", while a null stream gives null.
					while ((tmp = reader.readLine()) != null) {
						sb.append(tmp);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				json = sb.toString();
			} catch (Exception e) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return json;

	}
		

	/**
	 * Sends a GET to url with no query parameters and flagActivate false, so no flag is stored;
	 * the reply is read, which closes the stream.
	 */
	public void online(String url) {
		InputStream in = sendGETRequest(url, new HashMap<String, String>(), false);
		if (in != null) {
			String json = readJsonMy(in);

			String id = getJson(json);

		}
		return;
	}

	private String getJson(String id) {
		return id;
	}
	
}
