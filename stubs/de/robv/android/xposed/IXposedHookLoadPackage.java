/*
 * Stand-in for the Xposed framework's IXposedHookLoadPackage (the host, LSPosed, is served by no
 * registry): the module entry that is called once for each loaded package.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
