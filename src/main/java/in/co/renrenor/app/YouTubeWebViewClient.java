/*
 * Decides for each navigation request whether a YouTube frame loads in place inside the WebView or
 * goes through the Capacitor bridge's usual handling.
 */
package in.co.renrenor.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Keeps YouTube players embedded in the web app inside the WebView; the bridge would otherwise open
 * every frame on a host other than the app's in another app.
 */
public class YouTubeWebViewClient extends BridgeWebViewClient {
	public YouTubeWebViewClient(Bridge bridge) {
		super(bridge);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		String host = request.getUrl().getHost();
		// Only frames load in place; a tapped YouTube link in the main frame still goes to the bridge,
		// which opens the YouTube app or the browser.
		if (!request.isForMainFrame() && host != null && host.matches("(.+\\.)?youtube(-nocookie)?\\.com")) {
			return false;
		}
		return super.shouldOverrideUrlLoading(view, request);
	}
}
