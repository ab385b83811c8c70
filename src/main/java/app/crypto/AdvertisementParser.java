package app.crypto;

import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvertisementParser {
    private static final byte NONE_TYPE = -1;
    private static final byte TYPE_SHORT_NAME = 8;
    private static final byte TYPE_NAME = 9;
    private static final byte TYPE_TX_POWER = 10;
    private static final byte TYPE_UUID = 7;

    private static final byte RSSI_HIGH = -50;
    private static final byte RSSI_MID = -65;
    public static final byte RSSI_LOW = -75;
    private static final byte TX_POWER_DEFAULT = -40;

    private static final Logger LOG = LoggerFactory.getLogger(AdvertisementParser.class);

    public static final UUID serviceUuid;
    public final SparseArray<AdvertisingData> parsedRecords;
    public static final AdvertisingData emptyRecord;

    public AdvertisementParser(SparseArray<byte[]> payload) {
        this.parsedRecords = new SparseArray<>();
        parsedRecords.append(AdvertisingData.SEOS_ADV_TYPE, emptyRecord);

        for (int i = 0; i < payload.size(); ++i) {
            int eventId = payload.keyAt(i);
            ByteBuffer buf = ByteBuffer.wrap(payload.valueAt(i));
            Short id = buf.remaining() < 2 ? null : Short.reverseBytes(buf.getShort());
            parsedRecords.append(eventId, id == null ? emptyRecord : AdvertisingData.parseWithDefault(buf, id, emptyRecord));
        }
    }

    public static String toText(byte[] payload) {
        return new String(payload);
    }

    public static UUID findUuid(byte[] payload) {
        UUID result = serviceUuid;
        try {
            PacketInputStream rec = new PacketInputStream(payload);
            AdStructure entry = rec.readObject();

            while (null != entry) {
                if (TYPE_UUID == entry.getType() && 16 == entry.getValue().length) {
                    result = readLittleEndianUuid(entry.getValue());
                }
                entry = rec.readObject();
            }
        } catch (Exception e) {

        }
        return result;
    }

    private static UUID readLittleEndianUuid(byte[] bytes) {
        ByteBuffer lsb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        long leastSigBits = lsb.getLong();
        long mostSigBits = lsb.getLong();
        return new UUID(mostSigBits, leastSigBits);
    }

    public CredentialEntry parseRecord(byte[] payload) {
        UUID serviceUuid = AdvertisementParser.serviceUuid;
        String localName = "";
        AdvertisingData record = emptyRecord;
        Integer txPower = null;
        try {
            PacketInputStream rec = new PacketInputStream(payload);
            AdStructure entry = rec.readObject();

            while (null != entry) {
                switch (entry.getType()) {
                    case TYPE_UUID: {
                        byte[] entryData = entry.getValue();
                        if (16 == entryData.length) {
                            serviceUuid = readLittleEndianUuid(entryData);
                        }
                        break;
                    }
                    case TYPE_NAME:
                        // Intentional fall-through
                    case TYPE_SHORT_NAME: {
                        localName = toText(entry.getValue());
                        break;
                    }
                    case TYPE_TX_POWER: {
                        txPower = (int) entry.getValue()[0];
                        break;
                    }
                    default:
                        if (NONE_TYPE == entry.getType()) {
                            record = parseEntry(entry.getValue());
                        }
                }

                entry = rec.readObject();
            }
        } catch (Exception e) {
            // keep whatever was parsed before the failure
        }

        return new CredentialEntry(serviceUuid, record, localName, txPower);
    }

    public AdvertisingData parseEntry(byte[] entryData) {
        try {
            ByteBuffer buf = ByteBuffer.wrap(entryData);
            Short id = Short.reverseBytes(buf.getShort());

            return AdvertisingData.parseWithDefault(buf, id, parsedRecords.get(id, emptyRecord));
        } catch (RuntimeException e) {
            // malformed entry data falls back to the empty record
            return emptyRecord;
        }
    }

    static {
        serviceUuid = UUID.fromString(TextDecoder.decodeString("\\]*2*0.b+65c:085ii5k><o:@C@EsHuHGxML", '\u0096', '^', '\u0003'));
        emptyRecord = new AdvertisingData(
                NONE_TYPE,
                TX_POWER_DEFAULT,
                RSSI_MID,
                RSSI_HIGH,
                RSSI_LOW,
                false,
                false,
                false,
                new byte[0],
                null,
                Collections.emptySet()
        );
    }
}
