package app.crypto;

import android.os.Process;

public final class ProcessKiller2 {

    private ProcessKiller2() {
        super();
    }

    public static int guardOffset = 1;
    public static int guardFactor = 79;
    public static int guardModulus = 2;

    public static int guardConstant() {
        return 42;
    }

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
