/*
 * Holds one key record and serves it both as a Command and as a Parcelable. The record holds an
 * id, a name, a Base64 key payload, comma-separated special areas, a reservation id, a creation
 * date and an optional Base64 X.509 communication key. getPayload and getCommunicationKey decode
 * their Base64 strings on every call. getSpecialAreas parses the area string lazily into a cached
 * list. equals, hashCode and the parcel code all read that cached list.
 */
package com.ixvobex.smartphone_key.net.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/** This class contains all information relevant to incoming "Key" data. */
public class IxvobexKey implements Parcelable, Command {
    /**
     * Reading uses the IxvobexKey(Parcel) constructor, which must match the field order in
     * writeToParcel.
     */
    public static final Creator<IxvobexKey> CREATOR = new Creator<IxvobexKey>() {
        @Override
        public IxvobexKey createFromParcel(Parcel in) {
            return new IxvobexKey(in);
        }

        @Override
        public IxvobexKey[] newArray(int size) {
            return new IxvobexKey[size];
        }
    };
    /**
     * Stays 0 when the six-argument constructor is used.
     */
    private int communicationKeyNumber;
    private int id;
    /**
     * Null means no communication key: hasCommunicationKey returns false and getCommunicationKey
     * returns null.
     */
    private String x509CommunicationKey;
    private String key;
    private String name;
    private String specialAreas;
    /**
     * Cache filled by getSpecialAreas or read back from a parcel.
     */
    private List<Integer> specialAreasList;
    private int reservationId;
    private Date creationDate;

    /**
     * Leaves every reference field null, so writeToParcel would throw at creationDate.getTime()
     * until the fields are set.
     */
    public IxvobexKey() {
    }

    public IxvobexKey(int id, String name, String key, String specialAreas, int reservationId, Date creationDate) {
        this(id, name, key, specialAreas, reservationId, creationDate, null, 0);
    }

    public IxvobexKey(int id, String name, String key, String specialAreas, int reservationId, Date creationDate, String x509CommunicationKey, int communicationKeyNumber) {
        this.id = id;
        this.name = name;
        // A null key throws NullPointerException here, and an empty one throws
        // IllegalArgumentException. No other argument is checked.
        if (key.isEmpty()) {
            throw new IllegalArgumentException("empty key payload given");
        }
        this.key = key;
        this.specialAreas = specialAreas;
        this.reservationId = reservationId;
        this.creationDate = creationDate;
        this.x509CommunicationKey = x509CommunicationKey;
        this.communicationKeyNumber = communicationKeyNumber;
    }

    protected IxvobexKey(Parcel in) {
        id = in.readInt();
        // A null key string in the parcel throws NullPointerException.
        key = Objects.requireNonNull(in.readString());
        name = in.readString();
        specialAreas = in.readString();
        reservationId = in.readInt();
        // The date comes back from the epoch milliseconds written by writeToParcel.
        creationDate = new Date(in.readLong());
        specialAreasList = new ArrayList<>();
        // If the list was empty when written, getSpecialAreas parses specialAreas again on first
        // use.
        in.readList(specialAreasList, Integer.class.getClassLoader());
        x509CommunicationKey = in.readString();
        communicationKeyNumber = in.readInt();
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    private static boolean objectsEquals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    private static int objectsHashCode(Object... values) {
        return Arrays.hashCode(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IxvobexKey other = (IxvobexKey) o;

        // Ignores the communication key and its number. getSpecialAreas runs on both objects
        // before the cached lists are compared, so both caches are filled.
        return getId() == other.getId() &&
                getReservationId() == other.getReservationId() &&
                objectsEquals(getKey(), other.getKey()) &&
                objectsEquals(name, other.name) &&
                objectsEquals(getSpecialAreas(), other.getSpecialAreas()) &&
                objectsEquals(getCreationDate(), other.getCreationDate()) &&
                objectsEquals(specialAreasList, other.specialAreasList);
    }

    @Override
    public X509EncodedKeySpec getCommunicationKey() {
        if (x509CommunicationKey == null) {
            return null;
        }
        // android.util.Base64 throws IllegalArgumentException on badly padded input.
        final byte[] bytes = Base64.decode(x509CommunicationKey, Base64.DEFAULT);
        return new X509EncodedKeySpec(bytes);
    }

    @Override
    public int getCommunicationKeyNumber() {
        return communicationKeyNumber;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getLockName() {
        return name;
    }

    @Override
    public byte[] getPayload() {
        return Base64.decode(key, Base64.DEFAULT);
    }

    public int getReservationId() {
        return reservationId;
    }

    /**
     * @brief Get the special area id's from the comma separated string.
     */
    public List<Integer> getSpecialAreas() {
        // The string is parsed again whenever the cache is null or empty, so a string with no
        // valid numbers is parsed on every call.
        if (specialAreasList == null || specialAreasList.size() == 0) {
            specialAreasList = new ArrayList<>();
            if (specialAreas != null && !specialAreas.isEmpty()) {
                // For example, "3, 7,x" splits into "3", " 7" and "x". The first two are trimmed
                // and parsed to [3, 7], and "x" is logged and skipped.
                final String[] areas = specialAreas.split(",");
                int specialArea;
                for (String area : areas) {
                    try {
                        specialArea = Integer.parseInt(area.trim());
                        specialAreasList.add(specialArea);
                    } catch (NumberFormatException ex) {
                        Log.e("IxvobexKey", "Invalid param in special areas: " + area);
                    }
                }
            }
        }
        return specialAreasList;
    }

    @Override
    public boolean hasCommunicationKey() {
        return x509CommunicationKey != null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, after filling the special-area cache through
        // getSpecialAreas.
        return objectsHashCode(
                getId(),
                getKey(),
                name,
                getSpecialAreas(),
                getReservationId(),
                getCreationDate(),
                specialAreasList

        );
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(specialAreas);
        dest.writeInt(reservationId);
        // Requires a non-null creationDate.
        dest.writeLong(creationDate.getTime());
        dest.writeList(specialAreasList);
        dest.writeString(x509CommunicationKey);
        dest.writeInt(communicationKeyNumber);
    }
}
