package com.ixvobex.smartphone_key.ble.model;

import com.ixvobex.smartphone_key.receiver.LockResult;
import com.ixvobex.smartphone_key.util.ByteConversions;

/** Class to encapsulate a  status packet received from the lock */
@SuppressWarnings("WeakerAccess")
public final class StatusPacket extends ResponsePacket {
    public StatusPacket(ResponsePacket packet) {
        super(packet);
    }

    /** If the payload is present, this holds the payload type from the status packet sent by the
     * lock. */
    public int getPayloadType() {
        // A short packet yields 0 rather than an out-of-range read.
        if (data.length < 3) {
            return 0;
        }
        return ByteConversions.toUnsigned(data[2]);
    }

    /** If the payload is present from the lock, this holds the battery state encoded in the data */
    public BatteryStatus getBatteryStatus() {
        if (data.length < 4) {
            return BatteryStatus.BATTERY_UNKNOWN;
        }
        return BatteryStatus.getFromValue(ByteConversions.toUnsigned(data[3]));
    }

    public LockResult getLockResult() {
        // There is no length check here, so a packet under 8 bytes throws; isSuccess guards the
        // same byte.
        return LockResult.getLockResult(data[7]);
    }

    public boolean isComplete() {
        // Only 8- or 16-byte status packets count as complete.
        return data.length == 8 || data.length == 16;
    }

    public boolean isLockResponse() {
        return data[0] == 0 && ByteConversions.toUnsigned(data[1]) == 2;
    }

    public boolean isSuccess() {
        if (data.length < 8) {
            return false;
        }
        return data[7] == 0x00;
    }
}
