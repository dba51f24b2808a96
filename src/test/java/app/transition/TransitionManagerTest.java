/*
 * Drives app.transition's TransitionManager frame by frame to check that beginDelayedTransition
 * animates a layout change and reports when it ends. Each test lays out a root FrameLayout with
 * one 10 by 10 child and pauses the Choreographer, so frames come only when frames() advances the
 * main looper. It then changes the child's margins after the call. The tests read
 * getRunningTransitions and pendingGroups to follow the manager's per-root bookkeeping, which must
 * be empty once every transition has ended.
 */
package app.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TransitionManagerTest {

    @Test
    public void beginDelayedTransitionOnLaidOutRootRunsAndEnds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View child = new View(activity);
        root.addView(child, new FrameLayout.LayoutParams(10, 10));
        activity.setContentView(root);
        // The root is laid out before the transition begins, because the manager ignores a root
        // that has not been laid out, as the second test shows.
        shadowOf(Looper.getMainLooper()).idle();
        // Frames come only as the clock is advanced (see frames), so the animation can be seen
        // half way.
        ShadowChoreographer.setPaused(true);

        boolean[] ended = {false};
        Transition transition = new AutoTransition();
        transition.addListener(t -> ended[0] = true);
        TransitionManager.beginDelayedTransition(root, transition);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
        params.leftMargin = 50;
        child.setLayoutParams(params);

        frames(10);
        // After 10 frames (160 ms), the child sits between its old left of 0 and its new left of
        // 50.
        assertTrue(child.getLeft() > 0 && child.getLeft() < 50);
        assertFalse(ended[0]);
        assertEquals(1, TransitionManager.getRunningTransitions().get(root).size());

        frames(30);
        assertTrue(ended[0]);
        assertEquals(50, child.getLeft());
        // The right edge is the left plus the 10-pixel width: 50 + 10 = 60.
        assertEquals(60, child.getRight());
        assertTrue(TransitionManager.getRunningTransitions().get(root).isEmpty());
    }

    @Test
    public void unlaidRootIgnoredRepeatCallIgnoredAndOverlappingTransitionsAllEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View child = new View(activity);
        root.addView(child, new FrameLayout.LayoutParams(10, 10));
        // The root is not yet attached or laid out, so this call is ignored and nothing is left
        // pending.
        TransitionManager.beginDelayedTransition(root, null);
        assertTrue(TransitionManager.pendingGroups.isEmpty());

        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowChoreographer.setPaused(true);
        int[] ends = {0};
        Transition transition = new AutoTransition();
        transition.addListener(t -> ends[0]++);
        TransitionManager.beginDelayedTransition(root, transition);
        // A repeated call before the next layout adds nothing, so only one transition is running
        // after the margin change.
        TransitionManager.beginDelayedTransition(root, transition);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
        params.leftMargin = 50;
        child.setLayoutParams(params);
        frames(5);
        assertEquals(1, TransitionManager.getRunningTransitions().get(root).size());

        // A second transition while the first runs: the first is paused, then resumed.
        TransitionManager.beginDelayedTransition(root, transition);
        params.topMargin = 20;
        child.setLayoutParams(params);
        frames(2);
        // The second transition runs alongside the first, so the root has two transitions running.
        assertEquals(2, TransitionManager.getRunningTransitions().get(root).size());
        frames(40);
        // Each of the two transitions reported its end exactly once, including the one that was
        // paused, and the repeated call added no third.
        assertEquals(2, ends[0]);
        assertTrue(TransitionManager.getRunningTransitions().get(root).isEmpty());
        assertEquals(50, child.getLeft());
        // The final position reflects both margin changes.
        assertEquals(20, child.getTop());
    }

    /** Lets n frames of 16 ms draw. */
    private static void frames(int n) {
        // Each step advances the main looper's clock by 16 ms, which runs that frame's callbacks
        // while the Choreographer is paused.
        for (int i = 0; i < n; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }
}
