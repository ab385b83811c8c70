/*
 * Ends the running app process through Android's Process API. Each of the two entry points looks
 * up the current pid, runs a check on public static counters that may overwrite them, then kills
 * that pid.
 */
package app.crypto;

import android.os.Process;

public final class ProcessKiller {

    private ProcessKiller() {
        super();
    }

    public static int baseValue = 1, divisor = 2, threshold = 64;

    public static int magicNumber() {
        return 42;
    }

    /**
     * Any exception from killProcess is caught and rethrown unchanged, so it reaches the caller.
     */
    public static void killSelf() {
        try {
            int myPid = Process.myPid();
            if ((threshold + baseValue) * threshold % divisor != 0) {
                threshold = 6;
                baseValue = magicNumber();
            }
            try {
                Process.killProcess(myPid);
                return;
            } catch (Exception e2) {
                throw e2;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public static int guardOffset = 1;
    public static int guardFactor = 79;
    public static int guardModulus = 2;

    public static int guardConstant() {
        return 42;
    }

    /**
     * Has the same effect as killSelf, without the catch-and-rethrow wrappers.
     */
    public static void terminateProcess() {
        int pid = Process.myPid();
        int value = guardFactor;
        if (value * (guardOffset + value) % guardModulus != 0) {
            guardFactor = guardConstant();
            guardOffset = 15;
        }

        Process.killProcess(pid);
    }
}
