/*
 * Image downloader for the image loader that attaches the app's session cookie to every image
 * request, including each redirect hop, and returns the body as a buffered stream.
 */
package com.aldetra;

import android.content.Context;

import com.aldetra.json.StartActivity;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class AuthURLConnectionImageDownloader extends BaseImageDownloader {

	private Context context;

	public AuthURLConnectionImageDownloader(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public InputStream getStreamFromNetwork(String imageUri, Object extra)
			throws IOException {
		HttpURLConnection conn = createConnection(imageUri, extra);
		// Every connection built by createConnection starts without the cookie, so it is set here
		// and again for each redirect target.
		conn.setRequestProperty("Cookie", StartActivity.getCookie(context));

		int redirectCount = 0;

		// follow up to 5 redirects
		while (conn.getResponseCode() / 100 == 3
				&& redirectCount++ < 5) {
			conn = createConnection(conn.getHeaderField("Location"), extra);
			conn.setRequestProperty("Cookie", StartActivity.getCookie(context));
		}
		InputStream imageStream = new BufferedInputStream(
				conn.getInputStream(), 32768);
		return imageStream;
	}
}
