/*
 * Lets the web layer switch a full-screen presentation mode on and off. Enabling saves the current
 * system bar visibility, bar behavior, light-bar appearance and decor background, then hides every
 * system bar over a black background. Disabling puts each saved value back. The snapshot is taken
 * only when going from disabled to enabled, so repeated enables never overwrite it with the
 * immersive state. While enabled, the resume and configuration-change hooks post a re-apply to the
 * decor view.
 */
package in.co.renrenor.app;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ImmersivePresentation")
public class ImmersivePresentationPlugin extends Plugin {
	private boolean enabled;
	private boolean statusWasVisible;
	private boolean navigationWasVisible;
	private boolean captionWasVisible;
	private boolean lightStatusBar;
	private boolean lightNavigationBar;
	private int previousBehavior;
	private Drawable previousBackground;

	private WindowInsetsControllerCompat controller() {
		return WindowCompat.getInsetsController(getActivity().getWindow(), getActivity().getWindow().getDecorView());
	}

	@PluginMethod
	public void setEnabled(PluginCall call) {
		// A call without an "enabled" value reads as false, so it disables the mode.
		boolean active = call.getBoolean("enabled", false);
		getBridge().executeOnMainThread(() -> {
			View decor = getActivity().getWindow().getDecorView();
			WindowInsetsControllerCompat controller = controller();
			if (active) {
				// Only the first enable saves state; a second enable keeps the original snapshot
				// and just re-applies the hidden bars.
				if (!enabled) {
					// Remember the current bar state so it can be restored when disabled.
					WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
					// Null root insets, as when the decor is not yet attached, count as visible,
					// so a later disable shows the bar.
					statusWasVisible = insets == null || insets.isVisible(WindowInsetsCompat.Type.statusBars());
					navigationWasVisible = insets == null || insets.isVisible(WindowInsetsCompat.Type.navigationBars());
					captionWasVisible = insets == null || insets.isVisible(WindowInsetsCompat.Type.captionBar());
					previousBehavior = controller.getSystemBarsBehavior();
					lightStatusBar = controller.isAppearanceLightStatusBars();
					lightNavigationBar = controller.isAppearanceLightNavigationBars();
					previousBackground = decor.getBackground();
				}
				enabled = true;
				applyImmersiveMode();
			} else if (enabled) {
				enabled = false;
				controller.setSystemBarsBehavior(previousBehavior);
				controller.setAppearanceLightStatusBars(lightStatusBar);
				controller.setAppearanceLightNavigationBars(lightNavigationBar);
				if (statusWasVisible) {
					controller.show(WindowInsetsCompat.Type.statusBars());
				} else {
					controller.hide(WindowInsetsCompat.Type.statusBars());
				}
				if (navigationWasVisible) {
					controller.show(WindowInsetsCompat.Type.navigationBars());
				} else {
					controller.hide(WindowInsetsCompat.Type.navigationBars());
				}
				if (captionWasVisible) {
					controller.show(WindowInsetsCompat.Type.captionBar());
				} else {
					controller.hide(WindowInsetsCompat.Type.captionBar());
				}
				decor.setBackground(previousBackground);
				ViewCompat.requestApplyInsets(decor);
			}
			// The call resolves in every branch, on the main thread, after the window changes are
			// made.
			call.resolve();
		});
	}

	private void applyImmersiveMode() {
		// Posted re-applies can run after a disable, so this check keeps them from hiding the bars
		// again.
		if (!enabled) {
			return;
		}
		View decor = getActivity().getWindow().getDecorView();
		WindowInsetsControllerCompat controller = controller();
		// With this behavior a swipe shows the bars only for a short time, and they then hide
		// again without a new call.
		controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		controller.setAppearanceLightStatusBars(false);
		controller.setAppearanceLightNavigationBars(false);
		controller.hide(WindowInsetsCompat.Type.systemBars());
		decor.setBackground(new ColorDrawable(Color.BLACK));
		ViewCompat.requestApplyInsets(decor);
	}

	@Override
	protected void handleOnResume() {
		super.handleOnResume();
		if (enabled) {
			// Posting to the decor view runs the re-apply after the current resume work has
			// finished.
			getActivity().getWindow().getDecorView().post(this::applyImmersiveMode);
		}
	}

	@Override
	protected void handleOnConfigurationChanged(Configuration newConfig) {
		super.handleOnConfigurationChanged(newConfig);
		if (enabled) {
			getActivity().getWindow().getDecorView().post(this::applyImmersiveMode);
		}
	}
}
