/*
 * Builds dynamic proxies for a JDBC interface and sends each call, matched by name and parameter
 * types, to the first target with such a public method, unwrapping exceptions so callers see the
 * target's own.
 */
package com.sun.sql.jdbc.base;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLFeatureNotSupportedException;

/** Presents driver objects as a JDBC interface: each call goes to the first target with that method. */
public final class BaseProxyHandler implements InvocationHandler {
    private static String footprint = "$Revision:   1.0  $";

    private final Object[] targets;

    private BaseProxyHandler(Object[] targets) {
        this.targets = targets;
    }

    public static <T> T create(Class<T> type, Object... targets) {
        return type.cast(Proxy.newProxyInstance(BaseProxyHandler.class.getClassLoader(),
                new Class<?>[] {type}, new BaseProxyHandler(targets)));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // equals compares proxies by identity, since the targets never see the proxy object.
        if (method.getName().equals("equals") && args.length == 1) {
            return proxy == args[0];
        }
        for (Object target : targets) {
            Method m;
            try {
                m = target.getClass().getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                continue;
            }
            // Lets the call through even when the target's class is not public.
            m.setAccessible(true);
            try {
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrows the target's own exception, such as SQLException, instead of the
                // reflection wrapper.
                throw e.getCause();
            }
        }
        // Reached when no target has the method.
        throw new SQLFeatureNotSupportedException(method.getName());
    }
}
