package com.velvera.redfish;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.json.JSONObject;

/**
 * HTTPS requests to a BMC's Redfish service with basic authentication; config holds host, user
 * and password. A BMC serves a self-signed certificate, so it is taken as it is. The service
 * listens on port 443 unless the setting redfish.port names another.
 */
public class RedfishHttpUtils {

	private static final TrustManager BMC_CERTIFICATE = new X509ExtendedTrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	};

	private static HttpClient client;

	/**
	 * True for an IPv6 address literal; names are not looked up.
	 */
	public static boolean isIPv6(String address) {
		try {
			return address.contains(":") && InetAddress.getByName(address) instanceof Inet6Address;
		} catch (UnknownHostException e) {
			return false;
		}
	}

	public static JSONObject get(Properties config, String path) throws IOException {
		return new JSONObject(send(config, path, HttpRequest.newBuilder().GET()));
	}

	public static void patch(Properties config, String path, JSONObject body) throws IOException {
		send(config, path, HttpRequest.newBuilder().method("PATCH",
				HttpRequest.BodyPublishers.ofString(body.toString())).header("Content-Type", "application/json"));
	}

	/**
	 * One client for all requests, so that they share its connections.
	 */
	private static synchronized HttpClient client() throws GeneralSecurityException {
		if (client == null) {
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(null, new TrustManager[] { BMC_CERTIFICATE }, null);
			client = HttpClient.newBuilder().sslContext(tls).build();
		}
		return client;
	}

	/**
	 * Answers the body of a 2xx response; any other status is an IOException.
	 */
	private static String send(Properties config, String path, HttpRequest.Builder request) throws IOException {
		String host = config.getProperty("host");
		String credentials = config.getProperty("user") + ":" + config.getProperty("password");
		request.uri(URI.create("https://" + (isIPv6(host) ? "[" + host + "]" : host) + ":"
				+ Integer.getInteger("redfish.port", 443) + path));
		request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
		try {
			HttpResponse<String> response = client().send(request.build(), HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() / 100 != 2) {
				throw new IOException("Redfish " + path + " answered HTTP " + response.statusCode());
			}
			return response.body();
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}
}
