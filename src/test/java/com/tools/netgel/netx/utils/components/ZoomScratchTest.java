package com.tools.netgel.netx.utils.components;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZoomScratchTest {
    @Test
    public void pinchPanReset() {
        ImageViewWithZoom v = new ImageViewWithZoom(RuntimeEnvironment.getApplication());
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 500);
        v.initialize();
        v.setImageBitmap(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888));
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) { pp[i] = new MotionEvent.PointerProperties(); pp[i].id = i; pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER; }
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 250, 0));
        for (int step = 0; step <= 10; step++) {
            MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
            float d = 100 + step * 30;
            pc[0] = new MotionEvent.PointerCoords(); pc[0].x = 500 - d; pc[0].y = 250;
            pc[1] = new MotionEvent.PointerCoords(); pc[1].x = 500 + d; pc[1].y = 250;
            int action = step == 0 ? (MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)) : MotionEvent.ACTION_MOVE;
            v.onTouchEvent(MotionEvent.obtain(t, t + 20 * (step + 1), action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        System.err.println("ZOOM scale=" + m[Matrix.MSCALE_X] + " tx=" + m[Matrix.MTRANS_X]);
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        pc[0] = new MotionEvent.PointerCoords(); pc[0].x = 200; pc[0].y = 250;
        pc[1] = new MotionEvent.PointerCoords(); pc[1].x = 800; pc[1].y = 250;
        v.onTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t + 320, MotionEvent.ACTION_MOVE, 300, 250, 0));
        v.getImageMatrix().getValues(m);
        System.err.println("ZOOM after pan scale=" + m[Matrix.MSCALE_X] + " tx=" + m[Matrix.MTRANS_X]);
        v.onTouchEvent(MotionEvent.obtain(t, t + 340, MotionEvent.ACTION_MOVE, 2000, 250, 0));
        v.getImageMatrix().getValues(m);
        System.err.println("ZOOM clamp tx=" + m[Matrix.MTRANS_X]);
        v.initialize();
        System.err.println("ZOOM reset identity=" + v.getImageMatrix().isIdentity());
    }
}
