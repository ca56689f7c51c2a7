// Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project): a plain
// Activity with no GL view, whose GL thread is the main thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    /**
     * The engine queues the task for its GL thread; here it runs on the main thread.
     */
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
