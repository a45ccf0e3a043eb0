/*
 * Stand-in for the Xposed framework's XC_LoadPackage (the host, LSPosed, is served by no registry):
 * the LoadPackageParam handed to the module entry for each loaded package.
 */
package de.robv.android.xposed.callbacks;

import android.content.pm.ApplicationInfo;

public final class XC_LoadPackage {

    private XC_LoadPackage() { }

    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
        public ApplicationInfo appInfo;
        public boolean isFirstApplication;
    }
}
