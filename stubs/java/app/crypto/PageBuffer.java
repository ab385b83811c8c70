package app.crypto;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the base of the file-system applet (the paged store that holds the Seos applet's data and that the
 * secure element saves and restores as chunks), which the app's sources do not hold. Page 0 has the capacity given
 * at install; further pages hold 32767 bytes and come into being when first written. Subclasses may re-encode a region
 * in encryptData after it was written and decode it in receive.
 */
public class PageBuffer extends EngineBase {
    private final List<byte[]> pages = new ArrayList<>();

    public PageBuffer(short capacity) {
        pages.add(new byte[capacity]);
    }

    /** The file-system applet takes no commands of its own. */
    @Override
    public void setParameters(ApduBuffer apdu) {
    }

    /** Registers the applet under the AID held in buffer. */
    public void loadFromBuffer(byte[] buffer, short offset, byte length) {
        processBlocks(buffer, offset, length);
    }

    /** The number of pages, which is also the index the next new page gets. */
    public short allocatePage() {
        return (short) pages.size();
    }

    public void readInto(short page, short offset, byte[] destination) {
        byte[] source = pages.get(page);
        System.arraycopy(source, offset, destination, 0, Math.min(destination.length, source.length - offset));
    }

    public void transform(byte[] source, short sourceOffset, short page, short pageOffset, short length) {
        System.arraycopy(source, sourceOffset, page(page), pageOffset, length);
    }

    public void swapPages(short first, short second) {
        if (first < pages.size() && second < pages.size()) {
            pages.set(first, pages.set(second, pages.get(first)));
        }
    }

    /** Writes data into page 0 from offset. */
    public void writeFrame(byte[] data, short offset) {
        System.arraycopy(data, 0, pages.get(0), offset, data.length);
    }

    /** Writes length bytes of buffer into the page at offset. */
    public void transmit(short page, short offset, short length, byte[] buffer, short bufferOffset) {
        System.arraycopy(buffer, bufferOffset, page(page), offset, length);
    }

    /** Reads length bytes of the page at offset into buffer; returns the offset after them. */
    public short receive(short page, short offset, byte[] buffer, short bufferOffset, short length) {
        System.arraycopy(pages.get(page), offset, buffer, bufferOffset, length);
        return (short) (bufferOffset + length);
    }

    /** Called after a region was written; the plain store keeps it as it is. */
    public void encryptData(short page, short offset, short length) {
    }

    /** Reads a region as stored. */
    public void computeDigest(short page, short offset, byte[] destination, short destinationOffset, short length) {
        System.arraycopy(pages.get(page), offset, destination, destinationOffset, length);
    }

    /** Writes a region as given. */
    public void writeHash(byte[] source, short sourceOffset, short page, short offset, short length) {
        System.arraycopy(source, sourceOffset, page(page), offset, length);
    }

    private byte[] page(short index) {
        while (pages.size() <= index) {
            pages.add(new byte[Short.MAX_VALUE]);
        }
        return pages.get(index);
    }

}
