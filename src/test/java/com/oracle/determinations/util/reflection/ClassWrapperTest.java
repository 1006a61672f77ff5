package com.oracle.determinations.util.reflection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClassWrapperTest {

    public static class Action {
        public final String owner;

        public Action(String owner) {
            if (owner == null)
                throw new IllegalStateException("no owner");
            this.owner = owner;
        }

        public static String getAction(CharSequence service) {
            return "urn:" + service;
        }

        public int twice(int n) {
            return 2 * n;
        }
    }

    @Test
    void createsAndCallsByNameWithBoxedArguments() {
        ClassWrapper cw = new ClassWrapper(Action.class);
        Object a = cw.createInstance(new Object[] {"svc"}, new Class[] {String.class});
        assertTrue(cw.hasField("owner"));
        assertEquals("svc", cw.invokeField(a, "owner"));
        assertTrue(cw.hasMethod("twice", new Class[] {Integer.class}));
        assertFalse(cw.hasMethod("twice", new Class[] {String.class}));
        assertEquals(6, cw.invokeMethod(a, "twice", new Object[] {3}));
        assertEquals("urn:x", cw.invokeMethod(null, "getAction", String.class, new Class[] {CharSequence.class}, new Object[] {"x"}, true));
        assertEquals(Action.class.getCanonicalName(), new ClassWrapper(a).getCanonicalName());
    }

    @Test
    void exceptionOfTheCalledCodeIsTheCause() {
        ClassWrapper cw = new ClassWrapper(Action.class);
        ReflectionTargetWrapperException ex = assertThrows(ReflectionTargetWrapperException.class,
                () -> cw.createInstance(new Object[] {null}, new Class[] {String.class}));
        assertSame(IllegalStateException.class, ex.getCause().getClass());
        assertThrows(IllegalArgumentException.class, () -> cw.invokeMethod(null, "twice", null, new Class[] {int.class}, new Object[] {1}, true));
    }
}
