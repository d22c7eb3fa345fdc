/*
 * Shows the WebView's fullscreen video view inside a black FrameLayout added to the window's decor
 * view. While it is shown, the WebView is hidden, system bars are hidden and the screen stays on.
 * A non-null fullscreenHost marks fullscreen as active, and every method checks it. Bar
 * visibility, behavior, light appearance, the decor background and the keep-screen-on flag are
 * saved on show and restored on hide. exitFullscreen and reapplyFullscreen let the activity close
 * or re-assert fullscreen.
 */
package in.co.renrenor.app;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

public class VideoWebChromeClient extends BridgeWebChromeClient {
	private final Bridge appBridge;
	private FrameLayout fullscreenHost;
	private CustomViewCallback fullscreenCallback;
	private boolean statusVisible;
	private boolean navigationVisible;
	private boolean captionVisible;
	private boolean lightStatus;
	private boolean lightNavigation;
	private int previousBehavior;
	private boolean keptScreenOn;
	private Drawable previousBackground;

	public VideoWebChromeClient(Bridge bridge) {
		super(bridge);
		this.appBridge = bridge;
	}

	private View decor() {
		return appBridge.getActivity().getWindow().getDecorView();
	}

	private WindowInsetsControllerCompat bars() {
		return WindowCompat.getInsetsController(appBridge.getActivity().getWindow(), decor());
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// A second show while one is active is refused by telling its caller the view is already
		// hidden.
		if (fullscreenHost != null) {
			callback.onCustomViewHidden();
			return;
		}
		WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor());
		WindowInsetsControllerCompat controller = bars();
		// Null insets count as visible, so the bar is shown again on exit.
		statusVisible = insets == null || insets.isVisible(WindowInsetsCompat.Type.statusBars());
		navigationVisible = insets == null || insets.isVisible(WindowInsetsCompat.Type.navigationBars());
		captionVisible = insets == null || insets.isVisible(WindowInsetsCompat.Type.captionBar());
		lightStatus = controller.isAppearanceLightStatusBars();
		lightNavigation = controller.isAppearanceLightNavigationBars();
		previousBehavior = controller.getSystemBarsBehavior();
		previousBackground = decor().getBackground();
		// Only clear the keep-screen-on flag later if it was not already set.
		keptScreenOn =
			(appBridge.getActivity().getWindow().getAttributes().flags &
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) !=
			0;
		fullscreenCallback = callback;
		fullscreenHost = new FrameLayout(appBridge.getContext());
		fullscreenHost.setBackgroundColor(Color.BLACK);
		fullscreenHost.addView(view, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));
		// Pads the host by the display cutout so the video stays clear of it. The insets are
		// returned unconsumed.
		ViewCompat.setOnApplyWindowInsetsListener(fullscreenHost, (target, cutoutInsets) -> {
			Insets cutout = cutoutInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
			target.setPadding(cutout.left, cutout.top, cutout.right, cutout.bottom);
			return cutoutInsets;
		});
		((ViewGroup) decor()).addView(fullscreenHost, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		));
		// INVISIBLE rather than GONE keeps the WebView laid out behind the host.
		appBridge.getWebView().setVisibility(View.INVISIBLE);
		appBridge.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		reapplyFullscreen();
	}

	public void reapplyFullscreen() {
		if (fullscreenHost == null) {
			return;
		}
		WindowInsetsControllerCompat controller = bars();
		controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		controller.setAppearanceLightStatusBars(false);
		controller.setAppearanceLightNavigationBars(false);
		controller.hide(WindowInsetsCompat.Type.systemBars());
		decor().setBackground(new ColorDrawable(Color.BLACK));
		// Requesting insets on the host makes the cutout listener recompute its padding.
		ViewCompat.requestApplyInsets(fullscreenHost);
	}

	/**
	 * Returns false when nothing is fullscreen, so callers can tell whether anything closed.
	 */
	public boolean exitFullscreen() {
		if (fullscreenHost == null) {
			return false;
		}
		onHideCustomView();
		return true;
	}

	@Override
	public void onHideCustomView() {
		if (fullscreenHost == null) {
			return;
		}
		// The fields are cleared before any teardown, so a re-entrant call, such as one from the
		// callback below, stops at the guard.
		FrameLayout host = fullscreenHost;
		CustomViewCallback callback = fullscreenCallback;
		fullscreenHost = null;
		fullscreenCallback = null;
		((ViewGroup) decor()).removeView(host);
		host.removeAllViews();
		appBridge.getWebView().setVisibility(View.VISIBLE);
		// The flag is cleared only if it was not already set before fullscreen began, so a flag
		// set elsewhere survives.
		if (!keptScreenOn) {
			appBridge.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		WindowInsetsControllerCompat controller = bars();
		controller.setSystemBarsBehavior(previousBehavior);
		controller.setAppearanceLightStatusBars(lightStatus);
		controller.setAppearanceLightNavigationBars(lightNavigation);
		restoreBar(WindowInsetsCompat.Type.statusBars(), statusVisible);
		restoreBar(WindowInsetsCompat.Type.navigationBars(), navigationVisible);
		restoreBar(WindowInsetsCompat.Type.captionBar(), captionVisible);
		decor().setBackground(previousBackground);
		ViewCompat.requestApplyInsets(decor());
		// The callback is told last, after the window is fully restored.
		if (callback != null) {
			callback.onCustomViewHidden();
		}
	}

	/**
	 * Shows or hides a single bar type to match its saved visibility.
	 */
	private void restoreBar(int bar, boolean visible) {
		if (visible) {
			bars().show(bar);
		} else {
			bars().hide(bar);
		}
	}
}
