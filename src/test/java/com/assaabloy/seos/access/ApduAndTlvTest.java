/*
 * Round-trips ISO 7816 command APDUs through ApduCommand in short and extended form and checks
 * that malformed ones are refused. It reads status words from the last two bytes of ApduResult. It
 * also encodes BER-TLV objects and reads them back through SeosInputStream and TagList, including
 * long tags, long lengths and tags TagList doesn't know.
 */
package com.assaabloy.seos.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.crypto.TagEntry;
import app.crypto.TagList;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.io.IOException;

import org.junit.Test;

public class ApduAndTlvTest {

    @Test
    public void commandApdusOfEachCaseParseBackToTheirBytes() {
        // One of each case: header only (case 1), Le only (case 2), Lc with data and Le 00 (case
        // 4), Lc with data (case 3), and another case 4; toString must return the exact hex.
        String[] hex = {"00A40400", "00C0000010", "80E000000301020300", "00A4040006F00000005301", "00CB3FFF035C01FF00"};
        for (String apdu : hex) {
            assertEquals(apdu, ApduCommand.parseHexString(apdu).toString());
        }
        // The case 3 select from above with Le 00 added is still recognised as an AID select, and
        // its six data bytes come back alone.
        ApduCommand case4 = ApduCommand.parseHexString("00A4040006F0000000530100");
        assertTrue(case4.isSelectAid());
        assertArrayEquals(HexUtils.toBytes("F00000005301"), case4.getData());

        byte[] data = new byte[300];
        data[299] = 7;
        // 300 data bytes exceed the 255 a short Lc can hold, so toBytes uses extended form: 00
        // followed by the two-byte length 012C (300), which the prefix check shows; Le 1000 is
        // beyond the short range too.
        ApduCommand extended = new ApduCommand(0x80, 0xE0, 0, 0, data, 1000);
        byte[] bytes = extended.toBytes();
        assertEquals("80E00000" + "00012C", HexUtils.toHex(bytes).substring(0, 14));
        ApduCommand parsed = ApduCommand.parse(bytes);
        assertArrayEquals(data, parsed.getData());
        assertEquals(HexUtils.toHex(bytes), parsed.toString());
        assertFalse(parsed.isSelectAid());
    }

    @Test
    public void malformedCommandApdusAreRefused() {
        // Each is malformed: too short for a header; Lc 05 with one data byte; Lc 02 followed by
        // three bytes, too many for a short Le; and an extended Lc of 0005 followed by one data
        // byte.
        for (String apdu : new String[]{"00A404", "00A4040005F000", "00A4040002F00000AA", "00A4040000000501"}) {
            try {
                ApduCommand.parseHexString(apdu);
                fail(apdu);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void responseStatusWordsAreReadFromTheLastTwoBytes() {
        // 61xx means more data is waiting and still counts as valid; the follow-up is GET RESPONSE
        // (INS C0) with Le taken from the second status byte, here 10.
        ApduResult more = new ApduResult(HexUtils.toBytes("0102" + "6110"));
        assertTrue(more.isMoreDataStatus());
        assertTrue(more.isValidStatus());
        assertArrayEquals(new byte[]{1, 2}, more.getData());
        assertEquals("00C0000010", SeosApduFactory.getResponseCommand(more.status()).toString());

        // A response that is only a status word: FILE_NOT_FOUND is not valid and leaves zero data
        // bytes.
        ApduResult notFound = new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
        assertEquals(StatusWord.FILE_NOT_FOUND, notFound.status());
        assertFalse(notFound.isValidStatus());
        assertEquals(0, notFound.getData().length);
        assertTrue(new ApduResult(StatusWord.NO_ERROR.toBytes()).isValidStatus());
    }

    @Test
    public void tlvObjectsWithLongTagsAndLengthsReadBack() throws IOException {
        byte[] value = new byte[200];
        value[0] = 0x55;
        // Tag FF01 takes two bytes, and a 200-byte length needs the 81 prefix (128 to 255), so the
        // header reads FF 01 81 C8.
        DataObject big = new DataObject(new SeosTag(0xFF01), value);
        Oid oid = new Oid(HexUtils.toBytes("2B0601"));
        // Joins both encodings so one stream holds two objects in order.
        byte[] encoded = HexUtils.toBytes(HexUtils.toHex(big.toBytes()) + HexUtils.toHex(oid.toBytes()));
        assertEquals("FF0181C855", HexUtils.toHex(encoded).substring(0, 10));

        SeosInputStream in = new SeosInputStream(encoded);
        SeosObject first = in.readObject();
        assertEquals(new SeosTag(0xFF01), first.seosTag());
        assertArrayEquals(value, first.seosData());
        SeosObject second = in.readObject();
        // The second object reads back as an Oid equal to the original, in dotted form; first byte
        // 2B encodes 1.3 (40 x 1 + 3 = 43).
        assertEquals(oid, second);
        assertEquals("1.3.6.1", second.toString());
        // An exhausted stream returns null rather than throwing.
        assertNull(in.readObject());

        try {
            // Tag 85 declares four value bytes but only one follows, which must raise IOException.
            new SeosInputStream(HexUtils.toBytes("850401")).readObject();
            fail("truncated value");
        } catch (IOException expected) {
            // refused
        }
    }

    @Test
    public void tagListsEncodeAndParseSkippingUnknownTags() {
        TagList tags = new TagList(TagEntry.of(TagList.TagType.CRYPTOGRAM, new byte[]{1, 2}),
                TagEntry.empty(TagList.TagType.LENGTH_EXPECTED), TagEntry.of(TagList.TagType.MAC, new byte[]{9}));
        // Entries encode in the order given: 85 cryptogram, 97 expected length with an empty
        // value, 8E MAC; encodeWithoutMac leaves out only the MAC entry.
        assertEquals("85020102" + "9700" + "8E0109", HexUtils.toHex(tags.encode()));
        assertEquals("850201029700", HexUtils.toHex(tags.encodeWithoutMac()));

        // Tag 53 has no TagType and is skipped without error; 99 carries the status word 9000, and
        // an absent type returns null.
        TagList parsed = TagList.parse(HexUtils.toBytes("5301AA" + "99029000"));
        assertNull(parsed.get(TagList.TagType.CRYPTOGRAM));
        assertEquals(StatusWord.NO_ERROR, StatusWord.parse(parsed.get(TagList.TagType.STATUS_WORD).value()));
    }
}
