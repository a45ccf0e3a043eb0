/*
 * Stand-in for the Xposed framework's XC_MethodHook (the host, LSPosed, is served by no registry):
 * before/after callbacks, the MethodHookParam they receive, and the Unhook handle.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;

/**
 * This stub takes no priority, unlike the framework's class, whose constructor accepts one to
 * order callbacks; hooks here run in the order they were registered.
 */
public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable { }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable { }

    public static class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        boolean returnEarly;

        public Object getResult() { return result; }

        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }

        public Throwable getThrowable() { return throwable; }

        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            this.result = null;
            this.returnEarly = true;
        }

        void setOutcome(Object result, Throwable throwable) {
            this.result = result;
            this.throwable = throwable;
        }
    }

    public class Unhook {
        private final Member hookMethod;

        Unhook(Member hookMethod) { this.hookMethod = hookMethod; }

        public Member getHookedMethod() { return hookMethod; }

        public XC_MethodHook getCallback() { return XC_MethodHook.this; }

        public void unhook() { XposedBridge.unhookMethod(hookMethod, XC_MethodHook.this); }
    }
}
