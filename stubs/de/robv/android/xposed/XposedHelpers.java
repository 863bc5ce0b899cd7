/*
 * Stand-in for the Xposed framework's XposedHelpers (de.robv.android.xposed), which no registry
 * serves. Only findClass, which the module's entry point calls.
 */
package de.robv.android.xposed;

public final class XposedHelpers {
    private XposedHelpers() { }

    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            throw new ClassNotFoundError(e);
        }
    }

    public static final class ClassNotFoundError extends Error {
        public ClassNotFoundError(Throwable cause) {
            super(cause);
        }
    }
}
