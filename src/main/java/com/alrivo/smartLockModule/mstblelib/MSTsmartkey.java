/*
 * Turns a smart-key string into room lists, validity dates, a guest ID, a system code, special
 * bytes and a 56-byte key block, all parsed once in the constructor and then exposed through
 * getters. The input may be plain JSON, Base64 of plain JSON, or Base64 of a header plus a
 * XOR-chained payload; that payload is unscrambled and checked against a 16-bit checksum before it
 * is read as JSON. Decoding and JSON errors are logged rather than thrown, and when the text is
 * not a JSON object at all, systemcode stays 0 so valid() returns false. An "a3" entry also
 * overwrites rows of the static MSTUtils.dhAuthStaticValues table, so the last key parsed with
 * "a3" decides what later users of that table see.
 */
package com.alrivo.smartLockModule.mstblelib;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTsmartkey
{

    private  static final  String TAG = "SMARTKEY";

    private int systemcode;
    private final ArrayList<Integer> pRoomlist;
    private final ArrayList<String> lRoomlist;
    private String guestID;
    private Date enddate, startdate;
    private byte[] specials;
    /**
     * Holds 40 bytes from the key's "d3" or "dt" entry, followed by the 16 bytes of the hashed
     * mandant key at offsets 40 to 55.
     */
    private final byte[] keydata = new byte[48+8];

    // DH32-Daten (statisch):
    public final static byte[][] dhStaticDecodeMandant =
            {
                    { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 },
                    { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 }
            };


    public MSTsmartkey(String srcsmartkey, byte[] mandantkey)
    {
        pRoomlist = new ArrayList<>();
        lRoomlist = new ArrayList<>();

        String smartkeyText = srcsmartkey;
        String cryptedsmartkey;
        // Only a string longer than 32 characters that neither starts with '{' nor ends with '}'
        // is treated as encoded; anything else goes straight to the JSON parser below.
        if (srcsmartkey.length() > 32 && srcsmartkey.charAt(0) != 0x7B && srcsmartkey.charAt(srcsmartkey.length() -1 )!= 0x7D)
        {
            try
            {
                // Line breaks and tabs are stripped first so wrapped Base64 text decodes, and the
                // stripped text is kept as the JSON text if decoding throws.
                cryptedsmartkey = srcsmartkey.replace("\r", "");
                cryptedsmartkey = cryptedsmartkey.replace("\n", "");
                cryptedsmartkey = cryptedsmartkey.replace("\t", "");
                smartkeyText = cryptedsmartkey;
                byte[] smartkeybytes = Base64.decode(cryptedsmartkey, Base64.DEFAULT);

                // The same brace test is repeated on the decoded bytes: if they could be JSON they
                // are read as UTF-8, otherwise they hold four public bytes, a two-byte checksum at
                // offsets 4 and 5, and the payload from offset 6.
                if (smartkeybytes.length > 32 && smartkeybytes[0] != 0x7B && smartkeybytes[smartkeybytes.length -1 ]!= 0x7D)
                {
                    try
                    {
                        // DH32 decoding
                        byte[] sPublic = {smartkeybytes[0], smartkeybytes[1], smartkeybytes[2], smartkeybytes[3]};
                        byte[] DHK = MSTUtils.DH32powmod(sPublic, dhStaticDecodeMandant[0]);


                        // Payload length excludes the 4-byte header and 2-byte checksum; a 40-byte
                        // decoded key gives 34 payload bytes.
                        int dataLen = smartkeybytes.length - 4 - 2;
                        byte[] data = new byte[dataLen];

                        System.arraycopy(smartkeybytes, 6, data, 0, dataLen);

                        // entschlüsseln
                        byte[] DHDN = new byte[4];
                        // Seeds the four-slot chaining state from the public bytes and static row
                        // 1.
                        for (int i = 0; i < 4; i++)
                            DHDN[i] = MSTUtils.IntAsByte(
                                    MSTUtils.ByteAsInt(dhStaticDecodeMandant[1][i]) ^
                                            MSTUtils.ByteAsInt(sPublic[i])
                            );

                        byte value;

                        // Per byte: XOR with keystream slot i & 3, XOR with chaining slot i & 3,
                        // then store the value from before the chaining XOR back into that slot (b
                        // ^ d ^ d), so byte i feeds the unscrambling of byte i + 4; the steps must
                        // stay in this order because the slot update depends on the intermediate
                        // value.
                        for (int i = 0; i < dataLen; i++)
                        {
                            value = MSTUtils.IntAsByte(MSTUtils.ByteAsInt(data[i]) ^ MSTUtils.ByteAsInt(DHK[i & 3]));
                            data[i] = value;
                            value = MSTUtils.IntAsByte(MSTUtils.ByteAsInt(data[i]) ^ MSTUtils.ByteAsInt(DHDN[i & 3]));
                            data[i] = value;
                            value = MSTUtils.IntAsByte(MSTUtils.ByteAsInt(data[i]) ^ MSTUtils.ByteAsInt(DHDN[i & 3]));
                            DHDN[i & 3] = value;
                        }

                        // The checksum is computed over the unscrambled payload and compared with
                        // the word MSTUtils.BytesToWordLH reads at offset 4.
                        int crc2Calced = MSTUtils.MSTbleCalcCRC16(dataLen, data, dataLen, 0);
                        int crc2 = MSTUtils.BytesToWordLH(smartkeybytes, 4);

                        // On mismatch the payload is zeroed rather than rejected, so the resulting
                        // text of NUL characters fails JSON parsing below and the key stays
                        // invalid.
                        if (crc2Calced != crc2)
                            for (int i = 0; i < dataLen; i++)
                                data[i] = 0;

                        smartkeyText = new String(data, StandardCharsets.UTF_8);

                    } catch (Exception ex)
                    {
                        Log.v(TAG, "DH32 Exception", ex);
                    }
                } else //versuch ganzen string unencrypted zu interpretieren
                    {
                        try {
                            smartkeyText = new String(smartkeybytes, StandardCharsets.UTF_8);
                        } catch (Exception exb64) {
                            Log.v(TAG, "Base64 Exception", exb64);
                        }
                    }
            } catch (Exception exb64) {
                Log.v(TAG, "Base64 Exception", exb64);
            }
        }

        try
        {
            // The mandant key bytes are read as UTF-8 text, hashed by MSTUtils.md5 and converted
            // from hex; the first 16 bytes of that result fill the tail of keydata.
            byte[] mandantkeybytes = MSTUtils.hexStringToByteArray(MSTUtils.md5(new String(mandantkey, StandardCharsets.UTF_8)));

            JSONObject js1 =  new JSONObject(smartkeyText);
            // Rooms: "sf" gives one l-value and no p-values, "rm" gives one p/l pair per array
            // element, and if neither is present both lists are left empty.
            if(js1.has("sf"))
            {
                lRoomlist.add(js1.getJSONObject("sf").getString("l"));
                pRoomlist.clear();
            }
            else if(js1.has("rm"))
            {
                JSONArray arr = js1.getJSONArray("rm");
                for (int i = 0; i < arr.length(); i++)
                {
                    JSONObject o = arr.getJSONObject(i);
                    pRoomlist.add(o.getInt("p"));
                    lRoomlist.add(o.getString("l"));
                }
            }
            else
            {
                pRoomlist.clear();
                lRoomlist.clear();
            }

            guestID =  js1.has("g#") ? js1.getString("g#") : "";
            // Defaults when a field is absent: empty guest ID, system code 77, null dates and null
            // specials; "to" wins over "da", "at" over "das", and "s3" (Base64) over "sa" (JSON
            // array).
            systemcode =  js1.has("sc") ? js1.getInt("sc") : 77;
            enddate = js1.has("to") ? MSTUtils.parseDateTime(js1.getString("to")) :
                            js1.has("da") ? MSTUtils.parseDateTime(js1.getString("da")) : null;
            startdate =  js1.has("at") ? MSTUtils.parseDateTime(js1.getString("at")) :
                            js1.has("das") ? MSTUtils.parseDateTime(js1.getString("das")) : null;
            specials =  js1.has("s3") ? Base64.decode(js1.getString("s3"), Base64.DEFAULT) :
                            js1.has("sa") ? MSTUtils.getByteArrayFromJsonArray(js1.getJSONArray("sa")) : null;

            // As with specials, "d3" is Base64 and "dt" a JSON array; whichever is used must hold
            // at least 40 bytes for the copy below.
            byte[] datatemp = js1.has("d3") ? Base64.decode(js1.getString("d3"), Base64.DEFAULT) :
                                js1.has("dt") ? MSTUtils.getByteArrayFromJsonArray(js1.getJSONArray("dt")) : null;

            System.arraycopy(datatemp, 0, keydata, 0,  40);
            System.arraycopy(mandantkeybytes, 0, keydata, 40,  16);

            //auth-daten aus a3 übernehmen:
            byte[] ad = js1.has("a3") ? Base64.decode(js1.getString("a3"), Base64.DEFAULT) : null;

            //auth-daten füllen
            if (ad != null)
            {
                // Each four-byte chunk of a3 overwrites one row of the shared static table, so a3
                // needs at least 16 bytes and its effect outlives this object.
                System.arraycopy(ad, 0, MSTUtils.dhAuthStaticValues[0], 0, 4);
                System.arraycopy(ad, 4, MSTUtils.dhAuthStaticValues[1], 0, 4);
                System.arraycopy(ad, 8, MSTUtils.dhAuthStaticValues[2], 0, 4);
                System.arraycopy(ad, 12, MSTUtils.dhAuthStaticValues[3], 0, 4);
            }

        } catch (JSONException e)
        {
            Log.v(TAG, "JSON Exception", e);
        }
    }

    public int getSystemcode() {
        return systemcode;
    }

    /**
     * Rooms() and enabledRooms() return the internal lists themselves, so a caller that modifies
     * them changes this key's state.
     */
    public ArrayList<Integer> Rooms() {
        return pRoomlist;
    }
    public ArrayList<String> enabledRooms() {return lRoomlist;}

    public Date validTo() {
        return enddate;
    }
    public Date validFrom() {    return startdate;    }
    public byte[] getSpecials() {
        return specials;
    }
    public String getGuestID() {
        return guestID;
    }
    /**
     * Returns the internal 56-byte array, not a copy.
     */
    public byte[] getKeydata() {
        return keydata;
    }

    /**
     * A key counts as valid only with a positive system code and a non-empty specials array; the
     * absent-field default of 77 passes the first test.
     */
    public boolean valid()
    {
        return (systemcode > 0 && specials != null && specials.length > 0 && keydata.length > 0);
    }

}
