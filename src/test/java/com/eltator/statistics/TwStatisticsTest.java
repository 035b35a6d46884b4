/*
 * Robolectric tests for TwStatistics and GetDataImpl that start a local JDK HTTP server and make
 * it the http proxy. Every request the SDK sends therefore lands in the requests queue as a map of
 * decoded query fields plus path and body. Each test picks the status the server answers with,
 * triggers an SDK call, then takes requests in order with next() and checks their fields and MD5
 * flags. setUp resets GetDataImpl's static instance and builds a fresh Activity. tearDown stops
 * the server and clears the proxy properties, so nothing later is sent to a dead port.
 */
package com.eltator.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;

import com.eltator.statistics.comm.Constants;
import com.eltator.statistics.util.GetDataImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwStatisticsTest {
	private static final String GAME_ID="77";
	private static final String APP_KEY="key77";
	/**
	 * Agent id 1001 followed by site id 2002, in the order the flags sign them. These are the ids
	 * the SDK is expected to read from the application meta-data.
	 */
	private static final String IDS="1001"+"2002";
	
	/**
	 * Filled by the server's handler thread and drained by the test thread; blocking lets next()
	 * wait for requests that are sent asynchronously.
	 */
	private final BlockingQueue<Map<String, String>> requests=new LinkedBlockingQueue<Map<String, String>>();
	/**
	 * Volatile because the handler thread reads it while tests change it. It is both the HTTP
	 * status and the ret value of every answer.
	 */
	private volatile int status=200;
	private HttpServer server;
	private Activity activity;
	
	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the proxy setting.
		server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Map<String, String> request=new HashMap<String, String>();
			String query=exchange.getRequestURI().getRawQuery();
			// Values are URL-decoded and keys are kept raw; a request with no query still records
			// its path and body.
			for(String pair:query==null?new String[0]:query.split("&")){
				String[] field=pair.split("=", 2);
				request.put(field[0], URLDecoder.decode(field[1], "UTF-8"));
			}
			request.put("path", exchange.getRequestURI().getPath());
			// Only POSTs such as uploadPayInfo's carry a body; for other requests this is empty.
			request.put("body", new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			requests.add(request);
			byte[] answer=("{\"ret\":"+status+"}").getBytes("UTF-8");
			exchange.sendResponseHeaders(status, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		// A client that honours these properties sends every plain http request here whatever its
		// host, which is how onlineRequestsTheUrl's host is caught.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", ""+server.getAddress().getPort());
		// GetDataImpl keeps the first Context it is given, and static state outlives a test
		Field instance=GetDataImpl.class.getDeclaredField("mDataImpl");
		instance.setAccessible(true);
		// A null receiver addresses the static field, and null clears the kept instance.
		instance.set(null, null);
		activity=Robolectric.buildActivity(Activity.class).setup().get();
	}
	
	@After
	public void tearDown() {
		// Zero delay closes the server at once without waiting for open exchanges.
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
	
	@Test
	public void initSendsInstallOnceItIsAccepted() throws Exception {
		Map<String, String> request=init();
		assertEquals(GAME_ID, request.get("appid"));
		assertEquals("1001", request.get("agent_id"));
		assertEquals("2002", request.get("site_id"));
		assertEquals(Build.MODEL, request.get("model"));
		assertTrue(request.containsKey("imei"));
		// The install flag is md5 of appid, agent id, site id and key. Here that is
		// md5("7710012002key77"), as 32 lowercase hex digits.
		assertEquals(md5(GAME_ID+IDS+APP_KEY), request.get("flag"));
		SharedPreferences prefs=activity.getSharedPreferences(Constants.SHARED_TANWXML, Context.MODE_PRIVATE);
		// The accepted-install mark is stored asynchronously. The loop waits up to 5 s (100 polls
		// of 50 ms) for YES under FLAG+appid before the second init.
		for(int i=0;i<100&&!Constants.YES.equals(prefs.getString(Constants.FLAG+GAME_ID, null));i++){
			Thread.sleep(50);
		}
		TwStatistics.sharedInstance().twInitSDK(activity, GAME_ID, APP_KEY);
		// With the mark stored, a second init must send nothing within a second.
		assertNull(requests.poll(1, TimeUnit.SECONDS));
	}
	
	@Test
	public void refusedInstallIsSentAgainAtNextInit() throws Exception {
		// A 500 answer must leave the install unmarked, so the second init sends install again;
		// each init() fails if no install arrives within 10 s.
		status=500;
		init();
		init();
	}
	
	@Test
	public void idsMissingFromTheManifestComeFromTheirFiles() throws Exception {
		// The SDK is expected to read agent_id from a file of this name in external storage when
		// the meta-data lacks it.
		Files.write(new File(Environment.getExternalStorageDirectory(), "agent_id").toPath(), "3003".getBytes());
		ApplicationInfo info=shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
		info.metaData.remove("agent_id");
		// 500 keeps the install unmarked, so the next init sends again and exposes the ids it
		// used.
		status=500;
		assertEquals("3003", init().get("agent_id"));
		// With the whole meta-data bundle gone, files are the only source left for both ids.
		info.metaData=null;
		Map<String, String> request=init();
		assertEquals("3003", request.get("agent_id"));
		// the first init kept the manifest's site_id in its file
		assertEquals("2002", request.get("site_id"));
	}
	
	@Test
	public void noInstallWithoutNetwork() throws Exception {
		// A null active network makes CommonFunc.isNetworkConnected false, so init must send
		// nothing.
		shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TwStatistics.sharedInstance().twInitSDK(activity, GAME_ID, APP_KEY);
		assertNull(requests.poll(1, TimeUnit.SECONDS));
	}
	
	@Test
	public void registerAndLoginSendTheirEvents() throws Exception {
		// init() also drains the install request, so assertUserEvent's next() sees the register
		// event.
		init();
		TwStatistics.sharedInstance().twRegister(activity, "u1");
		assertUserEvent("reg", "reg_time");
		TwStatistics.sharedInstance().twLogin(activity, "u1");
		assertUserEvent("login", "login_time");
	}
	
	@Test
	public void chargeSendsPay() throws Exception {
		init();
		TwStatistics.sharedInstance().twCharge(activity, "u3", "s9", "o42", "6.00");
		Map<String, String> request=next();
		assertEquals("pay", request.get("action"));
		assertEquals("u3", request.get("openid"));
		assertEquals("s9", request.get("server_id"));
		assertEquals("o42", request.get("orderid"));
		assertEquals("6.00", request.get("money"));
		assertNotNull(request.get("pay_time"));
		// The pay flag puts money between the ids and the key: md5("u377100120026.00key77").
		assertEquals(md5("u3"+GAME_ID+IDS+"6.00"+APP_KEY), request.get("flag"));
	}
	
	@Test
	public void uploadPayInfoPostsDataAndReturnsTheAnswer() throws Exception {
		String url="http://127.0.0.1:"+server.getAddress().getPort()+"/pay";
		// On a 200 the answer body comes back as text.
		assertEquals("{\"ret\":200}", GetDataImpl.getInstance(activity).uploadPayInfo(url, "order=42"));
		assertEquals("order=42", next().get("body"));
		status=500;
		// With status 500 the call gives null rather than the answer body.
		assertNull(GetDataImpl.getInstance(activity).uploadPayInfo(url, "order=43"));
		assertEquals(2, requests.size());
		shadowOf((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Without a network the call also gives null.
		assertNull(GetDataImpl.getInstance(activity).uploadPayInfo(url, "order=44"));
	}
	
	@Test
	public void onlineRequestsTheUrl() throws Exception {
		GetDataImpl.getInstance(activity).online("http://msdk.statistics.example/online.php");
		// Whatever the host, the proxy properties bring the request to the local server, so only
		// the path is checked.
		assertEquals("/online.php", next().get("path"));
	}
	
	/**
	 * Every init in these tests must send an install event; it is returned for field checks.
	 */
	private Map<String, String> init() throws Exception {
		TwStatistics.sharedInstance().twInitSDK(activity, GAME_ID, APP_KEY);
		Map<String, String> request=next();
		assertEquals("install", request.get("action"));
		return request;
	}
	
	private void assertUserEvent(String action, String timeField) throws Exception {
		Map<String, String> request=next();
		assertEquals(action, request.get("action"));
		assertEquals("u1", request.get("openid"));
		assertNotNull(request.get(timeField));
		// User-event flags sign openid, appid, ids and key, with no time field, e.g.
		// md5("u17710012002key77").
		assertEquals(md5("u1"+GAME_ID+IDS+APP_KEY), request.get("flag"));
	}
	
	private Map<String, String> next() throws InterruptedException {
		// A 10 s limit turns a lost request into an assertion failure instead of a hang.
		Map<String, String> request=requests.poll(10, TimeUnit.SECONDS);
		assertNotNull("no request reached the server", request);
		return request;
	}
	
	private static String md5(String text) throws Exception {
		// BigInteger with signum 1 reads the digest as positive, and %032x restores leading zeros
		// so the result always has 32 hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
	}
}
