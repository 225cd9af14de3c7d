/*
 * Stand-in for the game engine runtime's launcher interface (the engine is not rebuilt here).
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /**
     * A native interface that the game script calls by name.
     */
    interface INativeInterface {
        void callback(String message);
    }
}
