/*
 * Stand-in for the Xposed framework's IXposedHookLoadPackage (de.robv.android.xposed), which no
 * registry serves. The framework calls handleLoadPackage for each app process it loads.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
