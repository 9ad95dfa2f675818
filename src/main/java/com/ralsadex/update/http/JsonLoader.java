/*
 * Fetches one provider's request through HttpClient, collecting the body in memory, then calls
 * exactly one provider callback: onCancel, onError with a transport or parse code, or onSuccess
 * when parse returns 0. With no network it returns false before calling any of them. Params go
 * into a POST body or onto the URL as a UTF-8 encoded query. cancel may come from another thread;
 * the volatile flag both stops the body handler and decides the outcome once the fetch returns.
 */
package com.ralsadex.update.http;

import com.ralsadex.framework.log.NLog;
import com.ralsadex.framework.network.NetworkHelper;
import com.ralsadex.framework.network.http.ContentHandler;
import com.ralsadex.framework.network.http.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Requests a provider's URL with its params and hands the JSON answer to the provider.
 */
public class JsonLoader {
	private static final String TAG = "JsonLoader";
	/** the answer is not a JSON object */
	public static final int ERROR_BAD_JSON = -7;

	SyncProvider<?> mProvider;
	HttpClient mClient = new HttpClient();
	volatile boolean mCancelled;

	public JsonLoader(SyncProvider<?> provider) {
		mProvider = provider;
	}

	/**
	 * Loads the answer and reports it to the provider.
	 * 
	 * @return false at once when there is no network
	 */
	public boolean load() {
		if (!NetworkHelper.sharedHelper().isNetworkAvailable()) {
			return false;
		}
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		mClient.setContentHandler(new ContentHandler() {
			@Override
			public boolean prepare(long curpos, long total) {
				return true;
			}

			@Override
			public boolean handle(byte[] data, int offset, int len) {
				body.write(data, offset, len);
				return !mCancelled;
			}

			@Override
			public void complete(int cause, int curpos) {
			}
		});

		int err;
		String url = mProvider.getURL();
		try {
			String query = encode(mProvider.getParams());
			if (mProvider.supportPost()) {
				mClient.setPostData(query.getBytes("UTF-8"));
			} else if (query.length() > 0) {
				// Joins with '&' when the URL already has a query: "u?a=1" with query "b=2"
				// becomes "u?a=1&b=2", while plain "u" becomes "u?b=2".
				url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
			NLog.v(TAG, "load %s", url);
			err = mClient.fetchInternetResource(url, 0, -1);
		} catch (UnsupportedEncodingException e) {
			err = HttpClient.ERROR_URL;
		}

		// Cancellation is checked first, so a fetch broken off by cancel reports onCancel rather
		// than whatever error code the client returned.
		if (mCancelled) {
			mProvider.onCancel();
		} else if (err != 0) {
			mProvider.onError(err);
		} else {
			int code;
			try {
				// The body is decoded as UTF-8; text that is not a JSON object ends as
				// ERROR_BAD_JSON through onError.
				code = mProvider.parse(new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)));
			} catch (JSONException e) {
				NLog.printStackTrace(e);
				code = ERROR_BAD_JSON;
			}
			if (code == 0) {
				mProvider.onSuccess();
			} else {
				mProvider.onError(code);
			}
		}
		return true;
	}

	public void cancel() {
		mCancelled = true;
		mClient.cancel();
	}

	private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		if (params == null) {
			return "";
		}
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			// A null value is sent as an empty one, so key k with a null value becomes "k="; a
			// null map gives an empty query, which a GET leaves off the URL.
			String value = entry.getValue() == null ? "" : entry.getValue();
			query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		return query.toString();
	}
}
