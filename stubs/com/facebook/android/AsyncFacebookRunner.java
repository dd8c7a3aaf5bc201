// Stand-in for Facebook's SDK request runner and Graph service (a sign-in service, not rebuilt).
// Each request is answered from a JSON file of the data folder: the Graph path with '/' as '_',
// or the REST method, plus ".json". A missing file answers as the service's not-found does. A
// POST to me/feed answers with a new post id made from the account's id and the post.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(Bundle parameters, RequestListener listener) {
		request(parameters.getString("method"), parameters, "GET", listener, null);
	}

	public void request(String graphPath, Bundle parameters, String httpMethod,
			RequestListener listener, Object state) {
		Log.i("Facebook", httpMethod + " " + graphPath + " " + parameters);
		try {
			if ("POST".equals(httpMethod) && graphPath.equals("me/feed")) {
				String post = parameters.getString("message") + parameters.getString("caption")
						+ parameters.getString("picture") + System.nanoTime();
				listener.onComplete("{\"id\":\"" + new JSONObject(read("me")).getString("id") + "_"
						+ Integer.toHexString(post.hashCode()) + "\"}", state);
			} else {
				listener.onComplete(read(graphPath), state);
			}
		} catch (FileNotFoundException e) {
			listener.onFileNotFoundException(e, state);
		} catch (IOException e) {
			listener.onIOException(e, state);
		} catch (JSONException e) {
			listener.onFacebookError(new FacebookError(e.getMessage()), state);
		}
	}

	private String read(String graphPath) throws IOException {
		File file = new File(Facebook.dataFolder(), graphPath.replace('/', '_') + ".json");
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public void logout(Context context, RequestListener listener) {
		Log.i("Facebook", "logout");
		mFacebook.setAccessToken(null);
		mFacebook.setAccessExpires(0);
		listener.onComplete("true", null);
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
