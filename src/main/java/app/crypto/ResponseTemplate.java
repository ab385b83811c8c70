/*
 * Parses a 7F49 response template into a flat list of TLV entries. parse checks the two-byte outer
 * tag, reads the outer object, then reads each child object of its value in turn and passes the
 * tag/value pairs to the TlvContainer constructor.
 */
package app.crypto;

import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * TLV entries read from a response template (tag 7F49).
 */
public class ResponseTemplate extends TlvContainer {
    
    public static final SeosTag RESPONSE_TEMPLATE_TAG = new SeosTag(0x7F49);
    public static final SeosTag OID_TAG = new SeosTag(6); 
    public static final SeosTag RESPONSE_DATA_TAG = new SeosTag(0x86);
    
        
    /**
     * Constructor
     * 
     * @param list   list of tlv entries 
     */
    public ResponseTemplate(List<Entry> list) {
        super(list);
    }

    /**
     * Parses data and creates a response template
     *
     * @param data the ASN.1 encoded data
     * @return a response template
     */

    public static ResponseTemplate parse(byte[] data) {
        byte[] tag127 = RESPONSE_TEMPLATE_TAG.toBytes();
        // Both leading bytes must match the two-byte tag. The length test runs first, so a
        // one-byte array is rejected with IllegalArgumentException before data[1] is read.
        if (data.length<2 ||(data[0] != tag127[0]) || (data[1] != tag127[1])) {
            throw new IllegalArgumentException("Expected response template (7F49...)");
        }

        try {
            SeosObject object = new SeosInputStream(data).readObject();
            SeosInputStream tlvStream = new SeosInputStream(object.seosData());
            SeosObject subObject = tlvStream.readObject();

            List<Entry> list = new ArrayList<>();

            // The loop ends only when readObject returns null at the end of the inner data.
            // Children keep their encounter order.
            while (subObject != null) {
                list.add(new Entry(subObject.seosTag(), subObject.seosData()));
                subObject = tlvStream.readObject();
            }
            return new ResponseTemplate(list);
        } catch (IOException ex) {
            // I/O failures while reading nested objects are rethrown as the unchecked
            // SeosException, so callers need no checked handler.
            throw new SeosException("Failed to parse response template", ex);
        }
    }
}
