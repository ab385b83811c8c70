package app.crypto;

import java.io.ByteArrayOutputStream;

/**
 * Assembles the incoming frames of one APDU.
 */
public class ApduExchange {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private boolean complete;

    public void feed(Message message) {
        // A SINGLE or FIRST frame, or any frame after a complete APDU, drops what was buffered, so
        // no frame is appended to a finished APDU.
        if (complete || message.getType() == Message.Type.SINGLE || message.getType() == Message.Type.FIRST) {
            buffer.reset();
            complete = false;
        }
        buffer.write(message.getPayload(), 0, message.getPayload().length);
        // DATA ends the APDU just as SINGLE and LAST do; FIRST leaves it open for more frames.
        complete = message.getType() == Message.Type.SINGLE || message.getType() == Message.Type.LAST
                || message.getType() == Message.Type.DATA;
    }

    /** @return {@code true} once a whole APDU has been assembled */
    public boolean hasMore() {
        return complete;
    }

    /** @return the assembled APDU; the assembler starts afresh */
    public byte[] nextRequest() {
        // toByteArray copies the buffer, so clearing afterwards leaves the returned array intact.
        byte[] apdu = buffer.toByteArray();
        clear();
        return apdu;
    }

    public void clear() {
        buffer.reset();
        complete = false;
    }
}
