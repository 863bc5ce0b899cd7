package io.github.drabera.sandclear;

import android.view.ViewGroup;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * The module's entry point, named in assets/xposed_init. In SystemUI it hooks every
 * clearNotifications of the notification stack, so that Clear all first shatters the clearable
 * rows; in any other package it does nothing.
 */
public class SandClearModule implements IXposedHookLoadPackage {
    static final String SYSTEMUI = "com.android.systemui";
    static final String STACK_LAYOUT =
            "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout";

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        if (!SYSTEMUI.equals(lpparam.packageName)) return;
        try {
            Class<?> stack = XposedHelpers.findClass(STACK_LAYOUT, lpparam.classLoader);
            int hooked = XposedBridge.hookAllMethods(stack, "clearNotifications", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        ShatterEffectView.play((ViewGroup) param.thisObject);
                    } catch (Throwable t) {
                        XposedBridge.log("[SandClear] hook error: " + t);
                    }
                }
            }).size();
            XposedBridge.log("[SandClear] hooked clearNotifications x" + hooked);
        } catch (Throwable t) {
            XposedBridge.log("[SandClear] hook error: " + t);
        }
    }
}
