package app.transition;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import androidx.collection.ArrayMap;

/**
 * This class starts delayed transitions on scene roots and keeps track of the
 * transitions running on each root.
 */
public class TransitionManager {

    /**
     * Shared by every call; beginDelayedTransition only uses clones of it, so listeners and
     * captured values never land on this instance.
     */
    private static Transition defaultTransition = new AutoTransition();

    /**
     * The map stores, per thread, the relationship between scene roots and the
     * transitions currently running on them.
     */
    private static ThreadLocal<WeakReference<ArrayMap<ViewGroup,
            ArrayList<Transition>>>> runningTransitions =
            new ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>();

    /**
     * The set of scene roots for which a transition has been set to begin on the
     * next frame.
     */
    static ArrayList<ViewGroup> pendingGroups = new ArrayList<ViewGroup>();


    /**
     * Sets a specified transition to occur during forthcoming frames.
     *
     * <p>This method captures the current layout (all views currently loaded
     * into the view hierarchy under the given <code>group</code>) and
     * prepares for changes to this view hierarchy to be animated.</p>
     *
     * <p>The actual code making the changes to the hierarchy must be called after
     * this method. If <code>transition</code> is null, the default transition is used.</p>
     */
    public static void beginDelayedTransition(ViewGroup group, Transition transition) {
        // Only the first call per root takes effect until that root's pre-draw pass or detach
        // removes it from pendingGroups; later calls in between are ignored.
        if (!pendingGroups.contains(group) && ViewCompat.isLaidOut(group)) {

            // Add to pending list and set a listener to remove once the pending
            // transition has been started
            pendingGroups.add(group);

            // If transition is null, use the default one
            Transition actualTransition = transition == null ? defaultTransition : transition;
            // Each call gets its own instance, so the end listener added in onPreDraw and the
            // captured values belong to this run only.
            actualTransition = actualTransition.clone();

            // If there is an old transition playing, terminate it
            endPrevious(group, actualTransition);

            // Set the current scene to nothing to capture the "added views hierarchy" as "start" values
            Scene.setCurrentScene(group, null);

            // Set animations to "observe" changes of its target
            addListeners(group, actualTransition);
        }
    }

    /**
     * Returns the current thread's mapping of scene roots to running transitions,
     * creating it if it does not exist yet.
     */
    static ArrayMap<ViewGroup, ArrayList<Transition>> getRunningTransitions() {
        // The per-thread map sits behind a weak reference and may have been collected; a fresh
        // empty map is then created and stored for this thread.
        WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>> runningTransitionsWeakRef =
                runningTransitions.get();
        ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitions = null;
        if (runningTransitionsWeakRef != null) {
            runningTransitions = runningTransitionsWeakRef.get();
        }
        if (runningTransitions == null) {
            runningTransitions = new ArrayMap<ViewGroup, ArrayList<Transition>>();
            TransitionManager.runningTransitions.set(
                    new WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>
                            (runningTransitions));
        }
        return runningTransitions;
    }


    /**
     * After {@link #beginDelayedTransition(ViewGroup, Transition)} is called, this listener
     * starts the actual transition before the next frame is drawn, or cancels it when
     * the scene root is detached from the window.
     */
    private static class MultiListener implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
        ViewGroup sceneRoot;

        Transition transition;

        MultiListener(Transition transition, ViewGroup sceneRoot) {
            this.transition = transition;
            this.sceneRoot = sceneRoot;
        }

        /**
         * Both listeners go whichever callback fires first, so one begin call either starts or
         * cancels its transition, never both.
         */
        private void removeListeners() {
            sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
            sceneRoot.removeOnAttachStateChangeListener(this);
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            removeListeners();

            // Frees the root for a new beginDelayedTransition call; the transitions paused in
            // endPrevious are resumed because this one will not start.
            pendingGroups.remove(sceneRoot);
            ArrayList<Transition> runningTransitions = getRunningTransitions().get(sceneRoot);
            if (runningTransitions != null && runningTransitions.size() > 0) {
                for (Transition runningTransition : runningTransitions) {
                    runningTransition.resume(sceneRoot);
                }
            }

            // Drops the start values captured in endPrevious.
            this.transition.clearValues(true);
        }

        @Override
        public boolean onPreDraw() {
            // Removed first so this body runs once per begin call even though the tree keeps
            // drawing frames.
            removeListeners();

            // Don't start the transition if it was cancelled because the root got detached
            if (!pendingGroups.remove(sceneRoot)) {
                return true;
            }

            final ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitions = getRunningTransitions();
            ArrayList<Transition> currentTransitions = runningTransitions.get(sceneRoot);
            ArrayList<Transition> previousRunningTransitions = null;
            if (currentTransitions == null) {
                currentTransitions = new ArrayList<Transition>();
                runningTransitions.put(sceneRoot, currentTransitions);
            } else if (currentTransitions.size() > 0) {
                // Copied before the new transition is added, so only the earlier ones are resumed
                // below.
                previousRunningTransitions = new ArrayList<Transition>(currentTransitions);
            }
            currentTransitions.add(transition);
            // Keeps the root's list limited to transitions still running; the listener unregisters
            // itself after the first end.
            transition.addListener(new TransitionListener() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    ArrayList<Transition> currentTransitions =
                            runningTransitions.get(sceneRoot);
                    currentTransitions.remove(transition);
                    transition.removeListener(this);
                }
            });
            // End values, taken after the caller's hierarchy changes; start values were captured
            // with true in endPrevious.
            transition.captureValues(sceneRoot, false);

            if (previousRunningTransitions != null) {
                for (Transition runningTransition : previousRunningTransitions) {
                    runningTransition.resume(sceneRoot);
                }
            }

            // Start the transition
            transition.playTransition(sceneRoot);
            // The frame is always allowed to draw, including in the cancelled case above.
            return true;
        }
    }

    private static void addListeners(ViewGroup group, Transition transition) {
        if (transition != null && group != null) {
            MultiListener listener = new MultiListener(transition, group);
            group.addOnAttachStateChangeListener(listener);
            group.getViewTreeObserver().addOnPreDrawListener(listener);
        }
    }


    /**
     * Order matters: running transitions are paused before start values are captured, and they
     * stay paused until onPreDraw or a detach resumes them.
     */
    private static void endPrevious(ViewGroup group, Transition newTransition) {
        ArrayList<Transition> previousRunningTransitions = getRunningTransitions().get(group);
        if (previousRunningTransitions != null && previousRunningTransitions.size() > 0) {
            for (Transition previousTransition : previousRunningTransitions) {
                previousTransition.pause(group);
            }
        }

        if (newTransition != null) {
            newTransition.captureValues(group, true);
        }

        // The scene is exited after the capture, so the captured start values come from the
        // hierarchy as it stood before the exit.
        Scene previousScene = Scene.getCurrentScene(group);
        if (previousScene != null) {
            previousScene.exit();
        }
    }
}
