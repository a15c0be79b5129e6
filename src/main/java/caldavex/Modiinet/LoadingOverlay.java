/*
 * Builds an overlay view in code: a dark, translucent, full-size RelativeLayout with a centred
 * spinner and a message below it. The constructor sets the starting visibility. show and hide then
 * switch it, and hide can optionally fade the overlay out over 300 ms.
 */
package caldavex.Modiinet;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Full-size dimmed overlay with a spinner and a message; the caller adds container to its layout.
 */
public class LoadingOverlay {

    public View container;

    public LoadingOverlay(Activity activity, String message, boolean visible) {
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Black at alpha 160 of 255, about 63 percent opaque.
        layout.setBackgroundColor(Color.argb(160, 0, 0, 0));
        // Swallows touches so nothing underneath reacts while loading.
        layout.setClickable(true);

        ProgressBar spinner = new ProgressBar(activity);
        // The spinner needs a generated id so that the message can be placed BELOW it.
        spinner.setId(View.generateViewId());
        spinner.setIndeterminate(true);
        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(spinner, spinnerParams);

        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.BELOW, spinner.getId());
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(text, textParams);

        container = layout;
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void show() {
        // Cancelling a running fade also drops its end action, so an earlier hide cannot make the
        // overlay vanish after this call.
        container.animate().cancel();
        // Restores full opacity, because a completed fade leaves alpha at 0.
        container.setAlpha(1f);
        container.setVisibility(View.VISIBLE);
        // Raises the overlay above siblings that were added after it in the same parent.
        container.bringToFront();
    }

    public void hide(boolean animate) {
        if (!animate) {
            // Alpha is left as it is here; show resets it.
            container.setVisibility(View.GONE);
            return;
        }
        container.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.GONE);
            }
        });
    }
}
