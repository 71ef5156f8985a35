/*
 * Tests two agent helpers in isolation. modifyClass, given a class loader, must make
 * ClassPool.getDefault find classes that only that loader can see. getAnnotationValue on both
 * collectors must pull the first string out of a value={...} member of an annotation's text and
 * give null when that member is missing.
 */
package com.galrolin.apm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galrolin.apm.collect.ControllerCollect;
import com.galrolin.apm.collect.DubboRpcCollect;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import javassist.ClassPool;
import javassist.NotFoundException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpringAgentTest {

    @Test
    void modifyClassLetsTheDefaultPoolFindClassesOnlyTheLoaderSees(@TempDir Path dir) throws Exception {
        String name = "galrolin.only.Here";
        // The class file is written only into the temp directory, so the test's own class path
        // does not contain it.
        new ClassPool(true).makeClass(name).writeFile(dir.toString());
        // Before modifyClass the default pool cannot see the class.
        assertThrows(NotFoundException.class, () -> ClassPool.getDefault().get(name));

        // With a null parent the loader sees only the temp directory, so any lookup that succeeds
        // afterwards must go through this loader.
        SpringAgent.modifyClass(new URLClassLoader(new URL[]{dir.toUri().toURL()}, null));
        assertEquals(name, ClassPool.getDefault().get(name).getName());
    }

    @Test
    void getAnnotationValueReadsTheValueArray() {
        // For @X(value={"/a"}) both collectors return /a, the string inside the braces.
        assertEquals("/a", ControllerCollect.getAnnotationValue("value", "@X(value={\"/a\"})"));
        assertEquals("/a", DubboRpcCollect.getAnnotationValue("value", "@X(value={\"/a\"})"));
        // An annotation using path instead of value gives null.
        assertNull(ControllerCollect.getAnnotationValue("value", "@X(path=\"/a\")"));
    }
}
