/*
 * Learns whether a command reported success by attaching a proxy to a command source found only by
 * method shape. attach() scans the source's public methods for a single one that takes a callback
 * interface and returns the source type, builds a proxy for that interface, and calls the method,
 * keeping the returned source. The proxy's Handler records every result in two volatile flags, and
 * succeeded() reads them afterwards. Callers must use source() rather than the original object,
 * since only the returned source carries the callback.
 */
package eu.mc.sync.platform;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

/**
 * Attaches a proxied result receiver to a command source without naming its types.
 *
 * The source is expected to have exactly one method that takes a single interface and returns the source type, where
 * that interface has exactly one abstract method taking {@code (boolean, int)}. The proxy is passed to that method and
 * records the results it receives.
 */
public final class ResultCallback {

    /** Set once any result arrives; a failure stays recorded. */
    private volatile boolean reported;
    /**
     * Volatile so results recorded by whatever thread calls the proxy are seen by the thread that
     * later calls succeeded().
     */
    private volatile boolean failed;
    /**
     * The object the attaching method returned, not the source passed to attach().
     */
    private final Object source;

    private ResultCallback(Object original, Method with, Class<?> callbackType) throws Exception
    {
        // The proxy is defined in the interface's own class loader so that loader can resolve the
        // interface.
        Object callback = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[] { callbackType },
                new Handler());
        // Any exception from the invoke propagates out of the constructor and is caught in
        // attach(), which then returns null.
        this.source = with.invoke(original, callback);
    }

    /** Attach to one source, or null when the source does not have the expected shape. */
    public static ResultCallback attach(Object source)
    {
        if (source == null) {
            return null;
        }
        Class<?> sourceType = source.getClass();
        Method with = null;
        for (Method method : sourceType.getMethods()) {
            // Bridge methods are skipped, and the return type must equal the source's runtime
            // class exactly, so a method declared to return a supertype is not a candidate.
            if (method.isBridge() || method.getParameterTypes().length != 1
                    || !sourceType.equals(method.getReturnType())) {
                continue;
            }
            Class<?> callback = method.getParameterTypes()[0];
            if (callback.isInterface() && resultMethod(callback) != null) {
                if (with != null) {
                    // Two candidate methods leave no way to pick one, so nothing is attached.
                    return null; // two candidates - ambiguous
                }
                with = method;
            }
        }
        if (with == null) {
            return null;
        }
        try {
            ResultCallback attached = new ResultCallback(source, with, with.getParameterTypes()[0]);
            // The returned source must be an instance of the original's class; a null return fails
            // this check and attach gives null.
            return sourceType.isInstance(attached.source) ? attached : null;
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /** The single abstract {@code (boolean, int)} method of the interface, or null for any other shape. */
    private static Method resultMethod(Class<?> callback)
    {
        Method single = null;
        for (Method method : callback.getMethods()) {
            // Default and static interface methods are not abstract and do not affect the shape.
            if (!Modifier.isAbstract(method.getModifiers())) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (single != null
                    || params.length != 2 || params[0] != boolean.class || params[1] != int.class) {
                // A second abstract method or a wrong parameter list rules out the whole
                // interface; for example (int, boolean) does not match.
                return null;
            }
            single = method;
        }
        return single;
    }

    public Object source()
    {
        return this.source;
    }

    /** Whether a result was reported and none of them was a failure. */
    public boolean succeeded()
    {
        // Results true, false, true give false, because the failed flag is never cleared once set.
        return this.reported && !this.failed;
    }

    private void result(boolean success)
    {
        this.reported = true;
        if (!success) {
            this.failed = true;
        }
    }

    /** Classifies calls by their argument shape alone. */
    private final class Handler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
        {
            // Object methods invoked through the proxy are answered here without touching the
            // result flags.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    // Equality is proxy identity, consistent with the identity hash below.
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return "ResultCallback";
                }
            }
            int count = args == null ? 0 : args.length;
            // Calls are sorted by argument count and type alone, without checking the Method;
            // shapes not listed here are ignored.
            if (count == 2 && args[0] instanceof Boolean) {
                result((Boolean) args[0]); // (success, result)
            } else if (count == 1 && args[0] instanceof Integer) {
                result(true); // a result value alone counts as success
            } else if (count == 0) {
                result(false); // no arguments counts as failure
            }
            // null is returned for every call that is not an Object method.
            return null;
        }
    }
}
