// Stand-in for the Facebook Android SDK 3 interface GraphObject: a Graph object as a property
// map; Factory.create makes a proxy over one (a sign-in service that can't be had here).
package com.facebook.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

public interface GraphObject {
    Object getProperty(String propertyName);

    void setProperty(String propertyName, Object propertyValue);

    final class Factory {
        private Factory() {
        }

        // getX()/setX(v) of the interface map to property "x"; the GraphObject methods act directly.
        public static <T extends GraphObject> T create(Class<T> graphObjectClass) {
            Object proxy = Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
                    new Class<?>[] {graphObjectClass}, new PropertyHandler());
            return graphObjectClass.cast(proxy);
        }

        private static final class PropertyHandler implements InvocationHandler {
            private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

            private PropertyHandler() {
            }

            @Override
            public synchronized Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                int argCount = args == null ? 0 : args.length;
                if (method.getDeclaringClass() == Object.class) {
                    if (name.equals("equals")) {
                        return proxy == args[0];
                    } else if (name.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    } else if (name.equals("toString")) {
                        return "GraphObject" + properties;
                    }
                } else if (name.equals("getProperty") && argCount == 1) {
                    return properties.get((String) args[0]);
                } else if (name.equals("setProperty") && argCount == 2) {
                    properties.put((String) args[0], args[1]);
                    return null;
                } else if (name.length() > 3 && name.startsWith("get") && argCount == 0) {
                    // Values come back exactly as stored; the SDK also converts them to the
                    // getter's return type.
                    return properties.get(propertyName(name));
                } else if (name.length() > 3 && name.startsWith("set") && argCount == 1) {
                    properties.put(propertyName(name), args[0]);
                    return null;
                }
                throw new UnsupportedOperationException("GraphObject stand-in cannot handle " + method);
            }

            /**
             * Only the first letter is lowered, so getFirstName reads "firstName"; the SDK
             * lowercases every word and joins them with underscores, giving "first_name".
             */
            private static String propertyName(String accessor) {
                return Character.toLowerCase(accessor.charAt(3)) + accessor.substring(4);
            }
        }
    }
}
