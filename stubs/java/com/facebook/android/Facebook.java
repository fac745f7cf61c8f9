// Stand-in for the Facebook Android SDK's Facebook class (a sign-in service and the social graph,
// which cannot be reached here). authorize signs the local user in at once; the graph calls go
// over HTTP to graph.facebook.com, which stubs/hosts points at the server replacement.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class Facebook {
	private static final long SESSION_MILLIS = 5L * 24 * 60 * 60 * 1000;
	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/** A token, and no expiry or one still ahead. */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, DialogListener listener) {
		authorize(activity, new String[] {}, listener);
	}

	/**
	 * The permissions are ignored here. No sign-in dialog or Facebook app is shown, unlike the
	 * SDK.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/**
	 * The body is empty in this stub, whereas the SDK passes the sign-in activity's result on to
	 * the listener.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * This stub never refreshes the token. It only reports whether the session is valid.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, Object serviceListener) {
		return isSessionValid();
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters) throws IOException {
		return request(graphPath, parameters, "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		StringBuilder query = new StringBuilder("access_token=" + encode(accessToken));
		for (String key : parameters.keySet()) {
			query.append('&').append(encode(key)).append('=').append(encode(parameters.getString(key)));
		}
		boolean post = "POST".equals(httpMethod);
		URL url = new URL("http://graph.facebook.com/" + graphPath + (post ? "" : "?" + query));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (post) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}

	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}
}
