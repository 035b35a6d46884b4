/*
 * Builds the HttpClient for outgoing requests, or returns null so callers skip sending when
 * CommonFunc reports no connected network.
 */
package com.eltator.statistics.util;

import android.content.Context;

import com.eltator.statistics.comm.CommonFunc;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class NetworkImpl {
	
	/**
	 * An HttpClient for plain http, or null when there is no network.
	 * Android's own org.apache.http.conn.ssl classes come first on its class path, so the client's ssl part is left out.
	 */
	public static HttpClient getHttpClient(Context context){
		if(!CommonFunc.isNetworkConnected(context)){
			return null;
		}
		// useSystemProperties makes the client honour http.proxyHost and http.proxyPort, which the
		// tests use to route requests to a local server. The pool's registry knows only the http
		// scheme, so an https URL has no socket factory and fails. Each call builds a new client
		// and pool.
		return HttpClients.custom().useSystemProperties().setConnectionManager(new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
	}
}
