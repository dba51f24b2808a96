package com.tools.netgel.netx.utils.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView the user can pinch to zoom (1x to 5x) and drag to pan while zoomed. The image is
 * drawn unscaled from the top left until then; initialize puts it back there.
 */
public class ImageViewWithZoom extends AppCompatImageView {

    private static final float MAX_SCALE = 5f;

    private final Matrix zoomMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX, lastY;

    public ImageViewWithZoom(Context context) {
        super(context);
    }

    public ImageViewWithZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize() {
        scale = 1f;
        zoomMatrix.reset();
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(zoomMatrix);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleDetector == null)
            return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on with a finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                // While zoomed the drag pans the image, so a surrounding pager must not take it.
                if (scale > 1f && getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    // Keeps the scaled image covering the view where it can, then shows the matrix
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            float[] values = new float[9];
            zoomMatrix.getValues(values);
            float minX = Math.min(0, getWidth() - drawable.getIntrinsicWidth() * scale);
            float minY = Math.min(0, getHeight() - drawable.getIntrinsicHeight() * scale);
            float x = values[Matrix.MTRANS_X], y = values[Matrix.MTRANS_Y];
            zoomMatrix.postTranslate(Math.max(minX, Math.min(0, x)) - x, Math.max(minY, Math.min(0, y)) - y);
        }
        setImageMatrix(zoomMatrix);
    }
}
