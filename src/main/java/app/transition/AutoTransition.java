package app.transition;

/**
 * The default transition of TransitionManager: moves and resizes changed views and fades in the
 * views that appear.
 */
public class AutoTransition extends Transition {
}
