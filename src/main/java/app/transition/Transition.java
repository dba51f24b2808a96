/*
 * The code needs a fixed order of calls: captureValues(root, true) before the layout change,
 * captureValues(root, false) after it, then playTransition, which compares the two maps.
 * playTransition, pause, resume and each animator's end listener all share the animators list.
 * When the last animator removes itself, end notifies the listeners. clone gives each use fresh
 * maps and animators while keeping the listeners.
 */
package app.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Captures the bounds and visibility of every view under a scene root before and after a change,
 * then animates each changed view from its start to its end state: a moved or resized view slides
 * from its old bounds to its new ones, and a view that appears fades in. When all animations have
 * ended, the listeners get onTransitionEnd.
 */
public class Transition implements Cloneable {

    /**
     * Duration in milliseconds for every animator.
     */
    private static final long DURATION = 300;

    private ArrayList<TransitionListener> listeners = new ArrayList<TransitionListener>();
    /** Per view: left, top, right, bottom (relative to its parent) and visibility. */
    private HashMap<View, int[]> startValues = new HashMap<View, int[]>();
    private HashMap<View, int[]> endValues = new HashMap<View, int[]>();
    /**
     * Animators still running: playTransition adds them, each end listener removes its own, and
     * the list becoming empty triggers end.
     */
    private ArrayList<Animator> animators = new ArrayList<Animator>();

    public void addListener(TransitionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TransitionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Records the state of the root's descendants as the start (true) or end (false) values.
     */
    void captureValues(ViewGroup sceneRoot, boolean start) {
        HashMap<View, int[]> values = start ? startValues : endValues;
        // Cleared first, so views that left the hierarchy since the last capture are not compared.
        values.clear();
        captureHierarchy(sceneRoot, values);
    }

    private void captureHierarchy(ViewGroup parent, HashMap<View, int[]> values) {
        // Records only descendants, so the root itself is never animated.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            values.put(view, new int[]{view.getLeft(), view.getTop(), view.getRight(), view.getBottom(), view.getVisibility()});
            if (view instanceof ViewGroup)
                captureHierarchy((ViewGroup) view, values);
        }
    }

    void clearValues(boolean start) {
        (start ? startValues : endValues).clear();
    }

    /**
     * Starts one animator per changed view; with no change the transition ends at once.
     */
    void playTransition(ViewGroup sceneRoot) {
        // Only views present at the end are visited, so views removed by the change get no
        // animator.
        for (Map.Entry<View, int[]> entry : endValues.entrySet()) {
            View view = entry.getKey();
            int[] end = entry.getValue();
            int[] start = startValues.get(view);
            Animator animator = null;
            // Fade-in case: the view is visible now and was either absent or not visible before;
            // alpha runs from 0 to its current alpha.
            if (end[4] == View.VISIBLE && (start == null || start[4] != View.VISIBLE)) {
                animator = ObjectAnimator.ofFloat(view, "alpha", 0f, view.getAlpha());
            } else if (start != null && end[4] == View.VISIBLE
                    && (start[0] != end[0] || start[1] != end[1] || start[2] != end[2] || start[3] != end[3])) {
                // Move case, e.g. start {0,0,100,50} and end {20,0,120,50}: left slides from 0 to
                // 20 and right from 100 to 120, while top and bottom stay put.
                animator = ObjectAnimator.ofPropertyValuesHolder(view,
                        PropertyValuesHolder.ofInt("left", start[0], end[0]),
                        PropertyValuesHolder.ofInt("top", start[1], end[1]),
                        PropertyValuesHolder.ofInt("right", start[2], end[2]),
                        PropertyValuesHolder.ofInt("bottom", start[3], end[3]));
            }
            if (animator != null) {
                animator.setDuration(DURATION);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removing before the check means only the last animator to finish calls
                        // end.
                        animators.remove(animation);
                        if (animators.isEmpty())
                            end();
                    }
                });
                animators.add(animator);
            }
        }
        // Without this, the listeners would wait for an end that no animator will ever report.
        if (animators.isEmpty()) {
            end();
            return;
        }
        // Starts from a copy, because an end listener removes from animators while the list is
        // being walked.
        for (Animator animator : new ArrayList<Animator>(animators))
            animator.start();
    }

    private void end() {
        // Listeners may remove themselves while being told, so they are told from a copy.
        for (TransitionListener listener : new ArrayList<TransitionListener>(listeners))
            listener.onTransitionEnd(this);
    }

    void pause(ViewGroup sceneRoot) {
        for (Animator animator : animators)
            animator.pause();
    }

    void resume(ViewGroup sceneRoot) {
        for (Animator animator : animators)
            animator.resume();
    }

    /**
     * A copy with the same listeners but a list of its own, so listeners added to the copy do not
     * land on this instance; it has no captured values or animators yet.
     */
    @Override
    public Transition clone() {
        try {
            Transition clone = (Transition) super.clone();
            clone.listeners = new ArrayList<TransitionListener>(listeners);
            clone.startValues = new HashMap<View, int[]>();
            clone.endValues = new HashMap<View, int[]>();
            clone.animators = new ArrayList<Animator>();
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since Transition implements Cloneable; wrapped only because
            // super.clone declares the checked exception.
            throw new RuntimeException(e);
        }
    }
}
