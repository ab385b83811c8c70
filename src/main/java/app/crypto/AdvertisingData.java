package app.crypto;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiConfiguration;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

public class AdvertisingData {
    public static final short SEOS_ADV_TYPE = 302;
    public static final byte PROFILE_BASE = 0;
    private static final byte[] EMPTY_ADDRESS = new byte[]{0, 0, 0};
    private static final byte FLAG_EXTENDED = 64;
    private static final byte FLAG_UNLOCK = -128;
    private static final byte FLAG_BACKGROUND = 64;
    private static final byte FLAG_PRIVACY = 16;
    private static final byte MASK_HIGH = -16;
    private static final byte LENGTH_MASK = 15;
    private static final int RSSI_WINDOW = 4;
    private static final int VERSION_ONE = 1;
    private final byte profileVersion;
    private final boolean encrypted;
    private final boolean background;
    private final byte[] payload;
    private final boolean privacyMode;
    private final String localName;
    private Set<OpeningType> openingTypes;
    private RssiConfiguration rssiConfiguration;

    public AdvertisingData(byte profileVersion, int proximityNearTxPower, int proximityTxPower, int proximityFarTxPower, int proximityImmediateTxPower, boolean encrypted, boolean background, boolean privacyMode, byte[] payload, String localName, Set<OpeningType> openingTypes) {
        this.profileVersion = profileVersion;
        this.encrypted = encrypted;
        this.background = background;
        this.privacyMode = privacyMode;
        this.payload = payload;
        this.localName = localName;
        this.openingTypes = openingTypes;
        this.rssiConfiguration = new RssiConfiguration(proximityNearTxPower, proximityTxPower, proximityFarTxPower, proximityImmediateTxPower);
    }

    public static UUID buildServiceUuid(String mask, int mac) {
        return makeUuid(mask, mac);
    }

    public static UUID buildServiceUuidWithSuffix(String mask, int mac) {
        return makeUuid(mask, mac);
    }

    public static UUID buildServiceUuidFromHex(String mask, int mac) {
        return makeUuid(mask, mac);
    }

    private static AdvertisingData parseAdvertisement(ByteBuffer buffer, byte version, byte[] payload) {
        Set openingTypes = EnumSet.noneOf(OpeningType.class);
        byte flags = buffer.get();
        boolean background = ((flags & FLAG_BACKGROUND) != 0);
        boolean encrypted = ((flags & ~127) == 0);
        OpeningType[] values = OpeningType.values();

        for (OpeningType type : values) {
            if ((type.supportedBitMask() & flags) != 0) {
                openingTypes.add(type);
            }
        }

        byte nearTxPower = buffer.get();
        byte txPower = buffer.hasRemaining() ? buffer.get() : 0;
        byte farTxPower = buffer.hasRemaining() ? buffer.get() : 0;
        byte immediateTxPower = buffer.hasRemaining() ? buffer.get() : AdvertisementParser.RSSI_LOW;
        buffer.hasRemaining();
        return new AdvertisingData(version, nearTxPower, txPower, farTxPower, immediateTxPower, encrypted, background, false, payload, null, openingTypes);
    }

    private static UUID makeUuid(String prefix, Integer suffix) {
        UUID base = UUID.fromString(prefix + HexUtils.toHex(EMPTY_ADDRESS));
        long leastSignificantBits = base.getLeastSignificantBits() | (long) suffix;
        return new UUID(base.getMostSignificantBits(), leastSignificantBits);
    }

    public static byte[] buildAdvertisingData(Set<OpeningType> openingTypes, int byte2, int byte3, int byte4, int byte5, boolean extended, boolean unlocked, boolean background, boolean privacy, int profileVersion, int trailingShort) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte flags = 0;
        int length = extended ? 21 : 20;
        if (!unlocked) {
            flags = FLAG_UNLOCK;
        }

        if (background) {
            flags |= FLAG_BACKGROUND;
        }

        if (privacy) {
            flags |= FLAG_PRIVACY;
            length += 6;
        }
        for (OpeningType type : openingTypes) {
            flags |= (byte) (type.supportedBitMask() & 0xFF);
        }

        stream.write(length);
        stream.write(flags);
        stream.write(byte2);
        stream.write(byte3);
        stream.write(byte4);
        if (extended) {
            stream.write(byte5);
        }

        if (privacy) {
            byte[] macAddress = emptyBytes(profileVersion);
            int count = macAddress.length;
            for (int index = 0; index < count; ++index) {
                stream.write(macAddress[index]);
            }
            stream.write(trailingShort >> 8 & 255);
            stream.write(trailingShort & 255);
        }

        return stream.toByteArray();
    }

    private static String unsignedByteToString(byte b) {
        return String.valueOf(b & 0xFF);
    }

    private static String unsignedShortToString(short s) {
        return String.valueOf(s & '\uFFFF');
    }

    private static String formatAdvertisement(ByteBuffer bb) {
        try {
            byte byte0 = bb.get();
            byte byte1 = bb.get();
            byte byte2 = bb.get();
            byte byte3 = bb.get();
            short shortValue = bb.getShort();
            return String.format(StringDecoder.decodeString("", '\u00c3', '\u00a0', '\u0001'), unsignedByteToString(byte3), unsignedByteToString(byte2), unsignedByteToString(byte1), unsignedByteToString(byte0), unsignedShortToString(shortValue));
        } catch (Exception e) {
            return null;
        }
    }

    public static AdvertisingData parseWithDefault(ByteBuffer buffer, Short type, AdvertisingData fallback) {
        try {
            if (type != SEOS_ADV_TYPE) {
                return fallback;
            }

            byte header = buffer.get();
            byte version = (byte)((header & MASK_HIGH) >>> 4);
            if (version != VERSION_ONE) {
                return fallback;
            }

            ByteBuffer section = buffer.slice();
            byte sectionLength = (byte)(header & LENGTH_MASK);
            int length = Math.min(section.limit(), sectionLength);
            ((Buffer) section).limit(length);
            ((Buffer) buffer).position(buffer.position() + length);
            byte[] payload = new byte[buffer.remaining()];
            buffer.get(payload);
            return parseAdvertisement(section, version, payload);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static byte[] emptyBytes(int length) {
        return new byte[0];
    }

    public static byte[] buildScanResponse(Set<OpeningType> openingTypes, int rssiOffset) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte flags = 0;
        for (OpeningType type : openingTypes) {
            flags |= (byte) (type.supportedBitMask() & 0xFF);
        }

        stream.write(18);
        stream.write(flags);
        stream.write(rssiOffset);
        return stream.toByteArray();
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    public byte getVersionByte() {
        return this.profileVersion;
    }

    public boolean isExtended() {
        return this.background;
    }

    public Set<OpeningType> getOpeningTypes() {
        return Collections.unmodifiableSet(this.openingTypes);
    }

    public RssiConfiguration getRssiConfiguration() {
        return this.rssiConfiguration;
    }

    public boolean isBackground() {
        return this.background;
    }

    public String getLocalName() {
        return this.localName;
    }

    public CommunicationProfileVersion getCommunicationProfileVersion() {
        if (this.profileVersion == VERSION_ONE) {
            return CommunicationProfileVersion.V1;
        } else {
            return this.profileVersion == PROFILE_BASE ? CommunicationProfileVersion.V0 : CommunicationProfileVersion.V1NA;
        }
    }

    public boolean supportsOpeningType(OpeningType openingType) {
        return this.openingTypes.contains(openingType);
    }

}
