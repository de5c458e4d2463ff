/*
 * Starts the class named by the IMPLEMENTATION_CLASS setting, reflectively calling its static main
 * with the same arguments; lookup and invocation failures propagate as the declared reflection
 * exceptions.
 */
package com.zalvavio.foundation.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class fInstanceManager
{
    private static String IMPLEMENTATION_CLASS = fSystemConfiguration.getProperty("IMPLEMENTATION_CLASS","com.zallador.num.install.NUMInstanceManager");

    public static void main(String aCmds[]) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        Class<?> instanceManager = Class.forName(IMPLEMENTATION_CLASS);
        Method m = instanceManager.getMethod("main",new Class[] {String[].class});
        m.invoke(null,new Object[] {aCmds});

    }
}
