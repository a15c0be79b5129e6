/*
 * Implements pinch zoom by feeding touches to a ScaleGestureDetector and keeping the accumulated
 * scale in a Matrix. Above 1x the view uses MATRIX scaling and claims all touches from its parent.
 * Back at 1x it returns to FIT_CENTER and normal touch handling.
 */
package caldavex.Modiinet;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Pinch-to-zoom image between 1x and 4x, zooming about the pinch focus; at 1x it is FIT_CENTER.
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector detector;
    private float zoom = 1f;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Without a drawable there is no fitted image to start from, so the gesture is
                // ignored.
                if (getDrawable() == null) {
                    return false;
                }
                if (zoom <= 1f) {
                    // Start from the fitted image, copied before the scale type changes it.
                    zoomMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // The zoom is clamped to 1 through 4. At zoom 3, a factor of 2 gives 4 and
                // postScale(4/3). At zoom 1.2, a factor of 0.5 gives 1 and the view resets.
                float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * d.getScaleFactor()));
                zoomMatrix.postScale(target / zoom, target / zoom, d.getFocusX(), d.getFocusY());
                zoom = target;
                if (zoom <= 1f) {
                    resetZoom();
                } else {
                    setImageMatrix(zoomMatrix);
                }
                return true;
            }
        });
    }

    private void resetZoom() {
        zoom = 1f;
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = detector.onTouchEvent(event);
        if (zoom > 1f) {
            // While zoomed the pager must not swipe away.
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        // The non-short-circuit | makes super.onTouchEvent run even when the detector handled the
        // event.
        return handled | super.onTouchEvent(event);
    }
}
