/*
 * The module's entry class, named in assets/xposed_init: installs the hooks that belong to the
 * loaded package.
 */
package com.brivivik.hook;

import com.brivivik.ConfigIO;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public class Entry implements IXposedHookLoadPackage {

    @Override public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lp) {
        if (ConfigIO.PKG_SYS.equals(lp.packageName)) PowerHook.install(lp.classLoader);
        else if (ConfigIO.PKG_SYSUI.equals(lp.packageName)) SystemUiHook.install(lp.classLoader);
        else if (ConfigIO.PKG_SETTINGS.equals(lp.packageName)) SettingsHook.install(lp.classLoader);
    }
}
