package com.alrivo.stubs;

import java.util.Map;

/** Puts the stand-in lock that a start command names in Bluetooth range. */
public final class StandInLocks {
    private StandInLocks() {
    }

    /** name: the lock family's stand-in; params: its settings (see the README). */
    public static StandInLock place(String name, Map<String, String> params) {
        switch (name) {
            case "sa":
                return new SaLock(params);
            case "hf":
                return new HfLock(params);
            case "ms":
                return new MsLock(params);
            default:
                throw new IllegalArgumentException("no stand-in lock " + name);
        }
    }
}
