// Stand-in for the statistics server behind Constants.URL, which can't be had here: a JDK-only program
// that takes getLog.php events as Util sends them, checks each flag with the key given for its appid,
// prints what it accepts, and prints the body of each POST.
// Run: java stubs/StatServer.java PORT APPID:KEY [APPID:KEY ...], then point http.proxyHost/http.proxyPort at it.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StatServer {
	private static final Map<String, String[]> FIELDS=Map.of(
			"install", new String[]{"appid", "agent_id", "site_id", "imei", "model", "flag"},
			"reg", new String[]{"openid", "appid", "agent_id", "site_id", "imei", "model", "reg_time", "flag"},
			"login", new String[]{"openid", "appid", "agent_id", "site_id", "imei", "model", "login_time", "flag"},
			"pay", new String[]{"openid", "appid", "server_id", "agent_id", "site_id", "imei", "model", "orderid", "money", "pay_time", "flag"});
	private static final Map<String, String> KEYS=new HashMap<String, String>();
	
	public static void main(String[] args) throws IOException {
		for(int i=1;i<args.length;i++){
			String[] pair=args[i].split(":", 2);
			KEYS.put(pair[0], pair[1]);
		}
		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", StatServer::handle);
		server.start();
		System.out.println("statistics stand-in on 127.0.0.1:"+args[0]+" for appids "+KEYS.keySet());
	}
	
	private static void handle(HttpExchange exchange) throws IOException {
		try{
			if("POST".equals(exchange.getRequestMethod())){
				System.out.println("POST "+exchange.getRequestURI()+" "+new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				answer(exchange, 200, "{\"ret\":0}");
			}else if(!exchange.getRequestURI().getPath().endsWith("/getLog.php")){
				answer(exchange, 404, "{\"ret\":1,\"error\":\"unknown path\"}");
			}else{
				event(exchange);
			}
		}finally{
			exchange.close();
		}
	}
	
	private static void event(HttpExchange exchange) throws IOException {
		Map<String, String> q=new LinkedHashMap<String, String>();
		String query=exchange.getRequestURI().getRawQuery();
		for(String pair:query==null?new String[0]:query.split("&")){
			String[] field=pair.split("=", 2);
			q.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), field.length>1?URLDecoder.decode(field[1], StandardCharsets.UTF_8):"");
		}
		String action=q.get("action");
		String[] fields=FIELDS.get(action);
		if(fields==null){
			refuse(exchange, 400, "unknown action "+action);
			return;
		}
		for(String field:fields){
			if(q.get(field)==null||q.get(field).isEmpty()){
				refuse(exchange, 400, "missing "+field);
				return;
			}
		}
		String key=KEYS.get(q.get("appid"));
		if(key==null){
			refuse(exchange, 403, "unknown appid "+q.get("appid"));
			return;
		}
		String ids=q.get("appid")+q.get("agent_id")+q.get("site_id");
		String signed="install".equals(action)?ids:q.get("openid")+ids+("pay".equals(action)?q.get("money"):"");
		if(!md5(signed+key).equals(q.get("flag"))){
			refuse(exchange, 403, "wrong flag");
			return;
		}
		System.out.println("accepted "+q);
		answer(exchange, 200, "{\"ret\":0,\"action\":\""+action+"\",\"appid\":\""+q.get("appid")+"\",\"openid\":\""+q.getOrDefault("openid", "")+"\"}");
	}
	
	private static void refuse(HttpExchange exchange, int status, String error) throws IOException {
		System.out.println("refused "+exchange.getRequestURI().getRawQuery()+": "+error);
		answer(exchange, status, "{\"ret\":1,\"error\":\""+error+"\"}");
	}
	
	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body=json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}
	
	private static String md5(String text) {
		try{
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		}catch(Exception e){
			throw new IllegalStateException(e);
		}
	}
}
