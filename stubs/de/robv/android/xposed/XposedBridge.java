/*
 * Stand-in for the Xposed framework's XposedBridge (de.robv.android.xposed), which no registry
 * serves. Only the members the module calls. log() writes to android.util.Log under the tag
 * "Xposed".
 */
package de.robv.android.xposed;

import android.util.Log;

public final class XposedBridge {
    private XposedBridge() { }

    public static void log(String text) {
        Log.i("Xposed", text);
    }
}
