/*
 * Robolectric tests that start MainActivity before each test and then drive it in two ways:
 * through the bridge's JavaScript interface (call, immersive) or directly through the
 * VideoWebChromeClient and the lifecycle controller. Each test then checks status-bar visibility,
 * bar appearance, the decor background, the keep-screen-on flag and WebView visibility. A shadowed
 * ServiceWorkerController and a fake WebView package let the bridge start without a real WebView.
 * The fields are reset by launch() before every test, and hidden counts how many times the chrome
 * client has run a shown video's hide callback.
 */
package in.co.renrenor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
	// Robolectric has no WebView provider; this and the WebView package set in launch() fill the
	// host's gaps that the bridge needs.
	@Implements(ServiceWorkerController.class)
	public static class ShadowServiceWorkerController {
		@Implementation
		protected static ServiceWorkerController getInstance() {
			return new ServiceWorkerController() {
				@Override
				public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
					return null;
				}

				@Override
				public void setServiceWorkerClient(ServiceWorkerClient client) {}
			};
		}
	}

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Bridge bridge;
	private WebView webView;
	private View decor;
	/**
	 * Incremented only by the callback passed in showVideo(), so it counts how many videos the
	 * chrome client has dismissed.
	 */
	private int hidden;

	@Before
	public void launch() {
		// The package is set before setup() builds the activity, because the bridge starts during
		// that setup.
		PackageInfo webViewPackage = new PackageInfo();
		webViewPackage.packageName = "com.android.webview";
		webViewPackage.versionName = "120.0";
		ShadowWebView.setCurrentWebViewPackage(webViewPackage);
		// setup() takes the activity through create, start and resume, so the bridge and WebView
		// already exist when each test begins.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		bridge = activity.getBridge();
		webView = bridge.getWebView();
		decor = activity.getWindow().getDecorView();
	}

	// Posts a plugin call as Capacitor's JS does and returns the answer the bridge evaluates.
	private String call(String pluginId, String methodName, String options) {
		((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
			"{\"callbackId\":\"1\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}"
		);
		// Background loopers are idled first so that work queued there can post its answer to the
		// main looper, which is idled last. In the reverse order the answer might not be evaluated
		// yet.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Only the most recent script is kept, so each call's answer must be read before the next
		// call.
		return shadowOf(webView).getLastEvaluatedJavascript();
	}

	private String immersive(String options) {
		return call("ImmersivePresentation", "setEnabled", options);
	}

	private VideoWebChromeClient chrome() {
		return (VideoWebChromeClient) shadowOf(webView).getWebChromeClient();
	}

	private View showVideo() {
		View video = new View(activity);
		// The lambda is the callback the chrome client runs when it dismisses this video.
		chrome().onShowCustomView(video, () -> hidden++);
		return video;
	}

	private WindowInsetsControllerCompat bars() {
		return WindowCompat.getInsetsController(activity.getWindow(), decor);
	}

	private boolean statusBarVisible() {
		// Idling first lets pending inset changes reach the decor before its insets are read.
		shadowOf(Looper.getMainLooper()).idle();
		return ViewCompat.getRootWindowInsets(decor).isVisible(WindowInsetsCompat.Type.statusBars());
	}

	private boolean keptScreenOn() {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/**
	 * Only the URL and the main-frame flag vary. The rest are fixed values: a GET with empty
	 * headers, no gesture and no redirect.
	 */
	private static WebResourceRequest request(String url, boolean mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() {
				return Uri.parse(url);
			}

			public boolean isForMainFrame() {
				return mainFrame;
			}

			public boolean isRedirect() {
				return false;
			}

			public boolean hasGesture() {
				return false;
			}

			public String getMethod() {
				return "GET";
			}

			public Map<String, String> getRequestHeaders() {
				return new HashMap<>();
			}
		};
	}

	@Test
	public void startsTheBridgeOnTheWebApp() throws Exception {
		assertNotNull(bridge.getPlugin("ImmersivePresentation"));
		assertNotNull(bridge.getPlugin("NativeVideo"));
		assertTrue(bridge.getWebViewClient() instanceof YouTubeWebViewClient);
		assertTrue(shadowOf(webView).getWebChromeClient() instanceof VideoWebChromeClient);
		assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
		// The local server answers the app's root URL with the bundled page.
		try (InputStream page = bridge.getLocalServer().shouldInterceptRequest(request("https://localhost/", true)).getData()) {
			assertTrue(new String(page.readAllBytes()).contains("<html>"));
		}
	}

	@Test
	public void youTubeFramesLoadInPlaceAndLinksGoOut() {
		// False means the WebView loads the embed frame itself, so no activity is started.
		assertFalse(bridge.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://www.youtube-nocookie.com/embed/x", false)));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// True together with an ACTION_VIEW intent carrying the same URL shows that the bridge
		// sent the main-frame link out of the app.
		assertTrue(bridge.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://youtube.com/watch?v=x", true)));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://youtube.com/watch?v=x", intent.getDataString());
		// A frame on a host that only looks like YouTube's goes out as before.
		assertTrue(bridge.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://notyoutube.com/embed/x", false)));
	}

	@Test
	public void immersiveModeHidesTheBarsAndRestoresThem() {
		Drawable background = decor.getBackground();
		// The resolved call's JSON carries success true, and that is what the contains check looks
		// for.
		assertTrue(immersive("{\"enabled\":true}").contains("\"success\":true"));
		assertFalse(statusBarVisible());
		assertFalse(bars().isAppearanceLightStatusBars());
		assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars().getSystemBarsBehavior());
		// While immersive mode is on, the decor background is replaced with black. Disabling
		// restores the same Drawable instance, as checked below.
		assertEquals(Color.BLACK, ((ColorDrawable) decor.getBackground()).getColor());
		immersive("{\"enabled\":false}");
		assertTrue(statusBarVisible());
		assertTrue(bars().isAppearanceLightStatusBars());
		assertSame(background, decor.getBackground());
	}

	@Test
	public void immersiveModeKeepsItsFirstSnapshot() {
		Drawable background = decor.getBackground();
		immersive("{\"enabled\":true}");
		// The second enable must not take a new snapshot. Otherwise the black background would be
		// saved and later restored in place of the original.
		immersive("{\"enabled\":true}");
		// No enabled counts as false.
		immersive("{}");
		assertTrue(statusBarVisible());
		assertSame(background, decor.getBackground());
		// A disable when not enabled only resolves.
		ColorDrawable own = new ColorDrawable(Color.BLUE);
		decor.setBackground(own);
		// Nothing was saved, so the blue background set after disabling is left as it is.
		assertTrue(immersive("{\"enabled\":false}").contains("\"success\":true"));
		assertSame(own, decor.getBackground());
	}

	@Test
	public void exitFullscreenClosesTheVideo() {
		// The video's parent is the host view the chrome client wraps around it.
		View host = (View) showVideo().getParent();
		assertTrue(call("NativeVideo", "exitFullscreen", "{}").contains("\"exited\":true"));
		assertNull(host.getParent());
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(1, hidden);
		// With no video showing, a second exit reports exited false.
		assertTrue(call("NativeVideo", "exitFullscreen", "{}").contains("\"exited\":false"));
	}

	@Test
	public void fullscreenVideoCoversTheWindowAndRestoresIt() {
		Drawable background = decor.getBackground();
		View video = showVideo();
		View host = (View) video.getParent();
		// The host is attached straight to the decor, so it covers the whole window, and the
		// WebView below it is only made invisible.
		assertSame(decor, host.getParent());
		assertEquals(Color.BLACK, ((ColorDrawable) host.getBackground()).getColor());
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertTrue(keptScreenOn());
		assertFalse(statusBarVisible());
		chrome().onHideCustomView();
		assertNull(host.getParent());
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertFalse(keptScreenOn());
		assertTrue(statusBarVisible());
		assertSame(background, decor.getBackground());
		assertEquals(1, hidden);
	}

	@Test
	public void fullscreenRefusesASecondVideoAndKeepsAnEarlierScreenOnFlag() {
		// Because this flag was set before the video, hiding the video must leave it set.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		View first = showVideo();
		// The second video is refused by running its callback at once: hidden becomes 1, it is
		// never attached, and the first video stays shown.
		View second = showVideo();
		assertEquals(1, hidden);
		assertNull(second.getParent());
		assertNotNull(first.getParent());
		chrome().onHideCustomView();
		// Hiding the first video runs its own callback, which takes the count to 2.
		assertEquals(2, hidden);
		assertTrue(keptScreenOn());
	}

	private void revealBarsThen(Runnable change) {
		// Showing the bars first means a hidden status bar afterwards proves that the change hid
		// them again, rather than that they were never shown.
		bars().show(WindowInsetsCompat.Type.systemBars());
		change.run();
	}

	@Test
	public void resumeAndRotationReapplyFullscreenAndImmersiveModeWhileOn() {
		// Both are copies of the current configuration. Rotated switches to landscape, and upright
		// keeps the original orientation so the later change turns the screen back.
		Configuration rotated = new Configuration(activity.getResources().getConfiguration());
		rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
		Configuration upright = new Configuration(activity.getResources().getConfiguration());
		showVideo();
		revealBarsThen(() -> controller.pause().resume());
		assertFalse(statusBarVisible());
		revealBarsThen(() -> controller.configurationChange(rotated));
		assertFalse(statusBarVisible());
		// The manifest's configChanges keeps the activity, so onConfigurationChanged ran.
		assertSame(activity, controller.get());
		// The video is closed so that the checks after it test immersive mode on its own.
		activity.exitVideoFullscreen();
		immersive("{\"enabled\":true}");
		revealBarsThen(() -> controller.pause().resume());
		assertFalse(statusBarVisible());
		revealBarsThen(() -> controller.configurationChange(upright));
		assertFalse(statusBarVisible());
		// Once immersive mode is disabled, neither resume nor rotation may hide the bars again.
		immersive("{\"enabled\":false}");
		revealBarsThen(() -> controller.pause().resume());
		revealBarsThen(() -> controller.configurationChange(rotated));
		assertTrue(statusBarVisible());
	}

	@Test
	public void destroyClosesAFullscreenVideoFirst() {
		Drawable background = decor.getBackground();
		View host = (View) showVideo().getParent();
		// Destroying with a video still shown must first run the full hide path: the callback,
		// host removal, clearing the flag and restoring the background.
		controller.pause().stop().destroy();
		assertEquals(1, hidden);
		assertNull(host.getParent());
		assertFalse(keptScreenOn());
		assertSame(background, decor.getBackground());
	}
}
