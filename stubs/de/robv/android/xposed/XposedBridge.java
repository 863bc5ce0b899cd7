/*
 * Stand-in for the Xposed framework's XposedBridge (de.robv.android.xposed), which no registry
 * serves. Only the members the module calls. log() writes to android.util.Log under the tag
 * "Xposed"; hookAllMethods() records the hooks, and callHooks() stands for the framework's
 * native trampoline, which runs them when a hooked method is entered.
 */
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.Member;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class XposedBridge {
    private static final Map<Member, Set<XC_MethodHook>> sHooks = new HashMap<>();

    private XposedBridge() { }

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> hookClass, String methodName,
                                                          XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
        for (Member method : hookClass.getDeclaredMethods()) {
            if (!method.getName().equals(methodName)) continue;
            synchronized (sHooks) {
                sHooks.computeIfAbsent(method, m -> new LinkedHashSet<>()).add(callback);
            }
            unhooks.add(callback.new Unhook());
        }
        return unhooks;
    }

    /** Runs the before-callbacks recorded for method; a callback's failure is only logged. */
    public static void callHooks(Member method, Object thisObject, Object[] args) {
        Object[] callbacks;
        synchronized (sHooks) {
            Set<XC_MethodHook> set = sHooks.get(method);
            if (set == null) return;
            callbacks = set.toArray();
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        param.args = args;
        for (Object callback : callbacks) {
            try {
                ((XC_MethodHook) callback).beforeHookedMethod(param);
            } catch (Throwable t) {
                log(Log.getStackTraceString(t));
            }
        }
    }
}
