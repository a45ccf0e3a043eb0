/*
 * Stand-in for the Xposed framework's XposedBridge (the host, LSPosed, is served by no registry).
 * It keeps the registered hooks per member and offers the host's part as callHooked: a hooked
 * member called through it runs its before-callbacks, the original by reflection unless a result
 * was set, then its after-callbacks.
 */
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {

    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() { }

    public static void log(String text) { Log.i("Xposed", text); }

    public static void log(Throwable t) { Log.e("Xposed", Log.getStackTraceString(t)); }

    public static XC_MethodHook.Unhook hookMethod(Member hookMethod, XC_MethodHook callback) {
        if (!(hookMethod instanceof Method) && !(hookMethod instanceof Constructor))
            throw new IllegalArgumentException("Only methods and constructors can be hooked: " + hookMethod);
        HOOKS.computeIfAbsent(hookMethod, k -> new CopyOnWriteArrayList<>()).add(callback);
        return callback.new Unhook(hookMethod);
    }

    public static void unhookMethod(Member hookMethod, XC_MethodHook callback) {
        List<XC_MethodHook> l = HOOKS.get(hookMethod);
        if (l != null) l.remove(callback);
    }

    /** Hooks every method of that name declared by the class itself. */
    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> hookClass, String methodName,
                                                           XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> out = new HashSet<>();
        for (Method m : hookClass.getDeclaredMethods()) {
            if (m.getName().equals(methodName)) out.add(hookMethod(m, callback));
        }
        return out;
    }

    /** Calls the member's original code, skipping its hooks. */
    public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args)
            throws Throwable {
        if (args == null) args = new Object[0];
        try {
            if (method instanceof Method) {
                Method m = (Method) method;
                m.setAccessible(true);
                return m.invoke(thisObject, args);
            }
            Constructor<?> c = (Constructor<?>) method;
            c.setAccessible(true);
            return c.newInstance(args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The host's call of a member: its hooks run around the original, as under the framework. */
    public static Object callHooked(Member method, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> hooks = HOOKS.get(method);
        if (hooks == null || hooks.isEmpty()) return invokeOriginalMethod(method, thisObject, args);
        List<XC_MethodHook> list = new ArrayList<>(hooks);
        XC_MethodHook.MethodHookParam p = new XC_MethodHook.MethodHookParam();
        p.method = method;
        p.thisObject = thisObject;
        p.args = args == null ? new Object[0] : args;
        int ran = 0;
        for (; ran < list.size(); ran++) {
            try {
                list.get(ran).beforeHookedMethod(p);
            } catch (Throwable t) {
                log(t);
                p.setOutcome(null, null);
                p.returnEarly = false;
                continue;
            }
            if (p.returnEarly) { ran++; break; }
        }
        if (!p.returnEarly) {
            try {
                p.setOutcome(invokeOriginalMethod(method, p.thisObject, p.args), null);
            } catch (Throwable t) {
                p.setOutcome(null, t);
            }
        }
        for (int i = ran - 1; i >= 0; i--) {
            Object lastResult = p.getResult();
            Throwable lastThrowable = p.getThrowable();
            try {
                list.get(i).afterHookedMethod(p);
            } catch (Throwable t) {
                log(t);
                p.setOutcome(lastResult, lastThrowable);
            }
        }
        if (p.getThrowable() != null) throw p.getThrowable();
        return p.getResult();
    }
}
