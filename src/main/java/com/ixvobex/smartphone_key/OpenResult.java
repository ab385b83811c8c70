/*
 * Holds the outcome of one lock operation (result code, battery level and status, room number) and
 * moves it through a Parcel. A result built from a code alone has battery level 0, BATTERY_UNKNOWN
 * and no room number.
 */
package com.ixvobex.smartphone_key;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixvobex.smartphone_key.ble.model.BatteryStatus;
import com.ixvobex.smartphone_key.receiver.LockResult;

public class OpenResult implements Parcelable {
    private LockResult result;
    private int batteryLevel;
    private BatteryStatus batteryStatus = BatteryStatus.BATTERY_UNKNOWN;
    private String roomNumber;

    public OpenResult(LockResult lockResult) {
        this.result = lockResult;
    }

    public OpenResult(LockResult lockResult, int batteryLevel, BatteryStatus batteryStatus, String roomNumber) {
        this.result = lockResult;
        this.batteryLevel = batteryLevel;
        this.batteryStatus = batteryStatus;
        this.roomNumber = roomNumber;
    }

    public LockResult getResult() {
        return result;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    @Override
    public String toString() {
        return "OpenResult{" +
                "result=" + result +
                ", batteryLevel=" + batteryLevel +
                ", batteryStatus=" + batteryStatus +
                ", roomNumber='" + roomNumber + '\'' +
                '}';
    }

    /**
     * Reads fields in the same order writeToParcel writes them. Enums travel as ordinals, with -1
     * for null, so both sides need the same enum declaration order; for example, a stored 2
     * becomes LockResult.values()[2].
     */
    protected OpenResult(Parcel in) {
        int tmpResult = in.readInt();
        this.result = tmpResult == -1 ? null : LockResult.values()[tmpResult];
        this.batteryLevel = in.readInt();
        int tmpBatteryStatus = in.readInt();
        this.batteryStatus = tmpBatteryStatus == -1 ? null : BatteryStatus.values()[tmpBatteryStatus];
        this.roomNumber = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 marks a null enum; ordinals are never negative, so it cannot clash with a real value.
        dest.writeInt(this.result == null ? -1 : this.result.ordinal());
        dest.writeInt(this.batteryLevel);
        dest.writeInt(this.batteryStatus == null ? -1 : this.batteryStatus.ordinal());
        // writeString accepts null, so a missing room number comes back as null.
        dest.writeString(this.roomNumber);
    }

    @Override
    public int describeContents() {
        // 0 declares that the contents hold no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR field; it rebuilds each result through the Parcel
     * constructor.
     */
    public static final Creator<OpenResult> CREATOR = new Creator<OpenResult>() {
        @Override
        public OpenResult createFromParcel(Parcel source) {
            return new OpenResult(source);
        }

        @Override
        public OpenResult[] newArray(int size) {
            return new OpenResult[size];
        }
    };
}
