/*
 * Records which scene is current for each scene root in one static weak map, so a root no longer
 * referenced elsewhere drops out along with its entry.
 */
package app.transition;

import android.view.ViewGroup;

import java.util.WeakHashMap;

/**
 * Keeps the current scene of each scene root.
 */
public class Scene {

    private static final WeakHashMap<ViewGroup, Scene> currentScenes = new WeakHashMap<ViewGroup, Scene>();

    /**
     * A null scene clears the root's current scene.
     */
    static void setCurrentScene(ViewGroup sceneRoot, Scene scene) {
        if (scene == null)
            currentScenes.remove(sceneRoot);
        else
            currentScenes.put(sceneRoot, scene);
    }

    static Scene getCurrentScene(ViewGroup sceneRoot) {
        return currentScenes.get(sceneRoot);
    }

    /**
     * Leaves this scene: it is no longer the current scene of its root.
     */
    public void exit() {
        // Removes one entry whose value is this scene, whatever its root.
        currentScenes.values().remove(this);
    }
}
