package app.transition;

/**
 * Told when a transition has finished playing.
 */
public interface TransitionListener {

    void onTransitionEnd(Transition transition);
}
