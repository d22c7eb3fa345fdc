/*
 * Registers both plugins before super.onCreate, which is when Capacitor builds its bridge. It then
 * installs the app's WebView and chrome clients. The video chrome client's fullscreen is posted
 * for re-apply on resume and on configuration changes, and it is exited on destroy.
 */
package in.co.renrenor.app;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	private VideoWebChromeClient videoChromeClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerPlugin(ImmersivePresentationPlugin.class);
		registerPlugin(NativeVideoPlugin.class);
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		// Without a bridge, no custom clients are installed and videoChromeClient stays null,
		// which each method below handles.
		if (bridge != null) {
			bridge.setWebViewClient(new YouTubeWebViewClient(bridge));
			videoChromeClient = new VideoWebChromeClient(bridge);
			bridge.getWebView().setWebChromeClient(videoChromeClient);
		}
	}

	public boolean exitVideoFullscreen() {
		// False when there is no client or when no video is fullscreen.
		return videoChromeClient != null && videoChromeClient.exitFullscreen();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (videoChromeClient != null) {
			getWindow().getDecorView().post(videoChromeClient::reapplyFullscreen);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (videoChromeClient != null) {
			getWindow().getDecorView().post(videoChromeClient::reapplyFullscreen);
		}
	}

	@Override
	public void onDestroy() {
		// Exiting before super.onDestroy restores the bars, flags and WebView while the window
		// still exists.
		exitVideoFullscreen();
		super.onDestroy();
	}
}
