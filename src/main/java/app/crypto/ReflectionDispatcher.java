package app.crypto;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionDispatcher {
    public static int checkExpected;
    public static int checkStep = 1;
    public static int checkSeed = 94;
    public static int checkModulus = 2;

    public static int getStageOne() {
        return 1;
    }

    private static void runStageA() throws Throwable {
        int r = (checkSeed + checkStep) * checkSeed % checkModulus;
        int i = checkExpected;
        int i3 = 5;
        if (r != i) {
            Class cls = Class.forName(ClassNameResolver.resolveName("", (char) 124, (char) 5));
            Method m = cls.getMethod(ClassNameResolver.resolveName("", (char) 180, '\u0000'));
            Object[] arguments = new Object[0];
            try {
                checkSeed = (Integer) m.invoke(null, arguments);
                checkExpected = 46;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        Class cls2 = Class.forName(ClassNameResolver.resolveNameWide("", 'ï', '\u0019', (char) 2));
        Method m2 = cls2.getMethod(ClassNameResolver.resolveName("", 'V', (char) 2));
        Object[] arguments2 = new Object[0];
        try {
            m2.invoke(null, arguments2);
        } catch (InvocationTargetException e3) {
            throw e3.getCause();
        }
        // Division by zero always throws, which ends the method.
        try {
            while (true) {
                i3 /= 0;
            }
        } catch (Exception e2) {
            return;
        }
    }

    public static int getStageTwo() {
        return 2;
    }

    public static void runChecks() throws Throwable {
        Class cls = Class.forName(ClassNameResolver.resolveNameWide("", '%', 'm', (char) 2));
        Method m = cls.getMethod(ClassNameResolver.resolveName("", 'Ë', '\u0000'));
        Object[] arguments = new Object[0];
        Object result;
        try {
            result = m.invoke(null, arguments);
        } catch (InvocationTargetException e3) {
            throw e3.getCause();
        }
        if (((Boolean) result).booleanValue()) {
            Class cls2 = Class.forName(ClassNameResolver.resolveNameWide("", '\u0084', 'Ê', (char) 2));
            Method m2 = cls2.getDeclaredMethod(ClassNameResolver.resolveNameWide("", '\u009d', '×', (char) 2));
            Object[] arguments2 = new Object[0];
            try {
                m2.invoke(null, arguments2);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        } else {
            Class cls3 = Class.forName(ClassNameResolver.resolveNameWide("", '\u0014', '»', (char) 1));
            Method m3 = cls3.getDeclaredMethod(ClassNameResolver.resolveName("", 'K', (char) 2));
            Object[] arguments3 = new Object[0];
            try {
                m3.invoke(null, arguments3);
            } catch (InvocationTargetException e2) {
                throw e2.getCause();
            }
        }
    }

    public static int getStageZero() {
        return 0;
    }

    private static void runStageC() throws Throwable {
        int r = checkSeed;
        Class cls = Class.forName(ClassNameResolver.resolveName("", 'ç', (char) 3));
        Method m = cls.getMethod(ClassNameResolver.resolveNameWide("", '`', '\u008b', '\u0000'));
        Object[] arguments = new Object[0];
        Object result;
        try {
            result = m.invoke(null, arguments);
        } catch (InvocationTargetException e5) {
            throw e5.getCause();
        }
        int r2 = (r + ((Integer) result).intValue()) * checkSeed % checkModulus;
        Class cls2 = Class.forName(ClassNameResolver.resolveName("", '\f', (char) 4));
        Method m2 = cls2.getMethod(ClassNameResolver.resolveNameWide("", 'M', '\u0011', (char) 3));
        Object[] arguments2 = new Object[0];
        Object result2;
        try {
            result2 = m2.invoke(null, arguments2);
        } catch (InvocationTargetException e4) {
            throw e4.getCause();
        }
        if (r2 != ((Integer) result2).intValue()) {
            int r3 = checkSeed;
            int r4 = (checkStep + r3) * r3 % checkModulus;
            Class cls3 = Class.forName(ClassNameResolver.resolveName("", '<', (char) 3));
            Method m3 = cls3.getMethod(ClassNameResolver.resolveNameWide("", 'È', '\u009c', (char) 3));
            Object[] arguments3 = new Object[0];
            Object result3;
            try {
                result3 = m3.invoke(null, arguments3);
            } catch (InvocationTargetException e3) {
                throw e3.getCause();
            }
            if (r4 != ((Integer) result3).intValue()) {
                checkSeed = 18;
                Class cls4 = Class.forName(ClassNameResolver.resolveNameWide("", '?', '¥', '\u0000'));
                Method m4 = cls4.getMethod(ClassNameResolver.resolveName("", '\u001d', (char) 3));
                Object[] arguments4 = new Object[0];
                try {
                    checkExpected = ((Integer) m4.invoke(null, arguments4)).intValue();
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            checkSeed = 2;
            Class cls5 = Class.forName(ClassNameResolver.resolveName("", 'K', (char) 3));
            Method m5 = cls5.getMethod(ClassNameResolver.resolveNameWide("", 'o', '\u000e', (char) 0));
            Object[] arguments5 = new Object[0];
            try {
                checkExpected = ((Integer) m5.invoke(null, arguments5)).intValue();
            } catch (InvocationTargetException e2) {
                throw e2.getCause();
            }
        }
    }

    public static int getStageThree() {
        return 84;
    }
}
