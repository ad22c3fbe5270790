/*
 * Turns name-value lists into UTF-8 form-encoded strings and sends them over HttpURLConnection,
 * either as a POST body or appended to a GET URL, and returns the reply as text or as parsed JSON.
 * The two JSON readers turn any IO failure, which request surfaces as NetworkErrorException, and
 * any unparsable reply into null. The string reader passes the network failure on to its caller.
 */
package com.jalnelix.intercom;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends form-encoded requests to the server; a JSON reader's null means no answer or no JSON.
 */
public class ServerComunicationHandler {

	public static JSONObject getJSONFromUrlPOST(String url, List<NameValuePair> params, Context context) {
		try {
			return new JSONObject(getStringFromUrlPOST(url, params));
		} catch (NetworkErrorException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	public static JSONObject getJSONFromUrlGET(String url, List<NameValuePair> params) {
		try {
			return new JSONObject(request(url + "?" + encode(params), null));
		} catch (NetworkErrorException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	public static String getStringFromUrlPOST(String url, List<NameValuePair> params) throws NetworkErrorException {
		return request(url, encode(params));
	}

	private static String encode(List<NameValuePair> params) {
		StringBuilder form = new StringBuilder();
		for (NameValuePair param : params) {
			if (form.length() > 0)
				form.append('&');
			// A null value is sent as an empty one, so the pair still appears as "name=".
			String value = param.getValue() == null ? "" : param.getValue();
			// For example, name "a b" with value "x&y" gives a+b=x%26y.
			form.append(URLEncoder.encode(param.getName(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		}
		return form.toString();
	}

	/**
	 * A GET when body is null, else a POST of body.
	 */
	private static String request(String url, String body) throws NetworkErrorException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Timeouts of 15 s to connect and 30 s to read make a dead server end as an
			// IOException, and so a NetworkErrorException, instead of blocking indefinitely.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// An HTTP error status makes getInputStream throw IOException, so the caller sees a
			// network failure rather than the error page.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				reply.write(buffer, 0, n);
			in.close();
			return reply.toString("UTF-8");
		} catch (IOException e) {
			throw new NetworkErrorException();
		}
	}
}
