/*
 * Adds the given loader's class path to Javassist's shared default ClassPool, and prints any
 * exception instead of throwing it.
 */
package com.galrolin.apm.service;

import javassist.ClassPool;
import javassist.LoaderClassPath;

public class SpringAgent {

    public static void modifyClass(ClassLoader loader) {
        try {
            ClassPool classPool = ClassPool.getDefault();

            classPool.appendClassPath(new LoaderClassPath(loader));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
