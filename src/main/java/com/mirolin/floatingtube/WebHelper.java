/*
 * Takes player state codes from JavaScript in a WebView, keeps the latest in a static field shared
 * by every instance, and logs a readable label for it.
 */
package com.mirolin.floatingtube;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class WebHelper {
    Context context;
    /**
     * Holds the most recent raw code, even codes the switch does not label.
     */
    public static int playerState;

    public WebHelper(Context c) {
        context = c;
    }

    @JavascriptInterface
    public void setPlayerState(int s) {
        String state = "";
        playerState = s;

        switch (s) {
            case -1:
                state = "unstarted";
                break;
            case 0:
                state = "ended";
                break;
            case 1:
                state = "playing";
                break;
            case 2:
                state = "paused";
                break;
            case 3:
                state = "buffering";
                break;
            case 5:
                state = "video cued";
                break;
        }

        // A code with no case, such as 4, leaves the label empty and logs just "set to ".
        Log.w("ChangeState", "set to " + state);
    }
}
