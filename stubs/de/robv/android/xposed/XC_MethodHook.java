/*
 * Stand-in for the Xposed framework's XC_MethodHook (de.robv.android.xposed), which no registry
 * serves. Only the members the module and the stand-in bridge use.
 */
package de.robv.android.xposed;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable { }

    public static final class MethodHookParam {
        public Object thisObject;
        public Object[] args;
    }

    /** Returned by hookAllMethods, one per hooked method. */
    public class Unhook {
        Unhook() { }
    }
}
