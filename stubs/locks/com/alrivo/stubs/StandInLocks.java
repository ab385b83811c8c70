package com.alrivo.stubs;

import java.util.Map;

/** Puts the stand-in lock that a start command names in Bluetooth range. */
public final class StandInLocks {
    private StandInLocks() {
    }

    /** name: the lock family's stand-in; params: its settings (see the README). */
    public static StandInLock place(String name, Map<String, String> params) {
        StandInLock lock;
        switch (name) {
            case "sa":
                lock = new SaLock(params.getOrDefault("name", "SA-101"), params.get("key"),
                        params.containsKey("fail") ? Integer.valueOf(params.get("fail")) : null);
                break;
            case "hf":
                lock = new HfLock(params);
                break;
            case "ms":
                lock = new MsLock(params);
                break;
            default:
                throw new IllegalArgumentException("no stand-in lock " + name);
        }
        return lock;
    }
}
