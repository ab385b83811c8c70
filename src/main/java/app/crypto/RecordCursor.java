/*
 * Holds a list of messages built by an ApduFragmenter and walks through it with an index. Both
 * load and loadRecord replace the list and reset the index to zero. After that, next returns the
 * current message and advances, and isExhausted reports when the index has reached the list size.
 */
package app.crypto;

import java.util.ArrayList;
import java.util.List;

public class RecordCursor {
    private int index;
    private List<Message> messages = new ArrayList();

    public int getIndex() {
        return this.index;
    }

    public void load(byte[] data, ApduFragmenter fragmenter) {
        this.messages = fragmenter.fragment(data);
        this.index = 0;
    }

    public void setIndex(int i) {
        if (i >= this.messages.size()) {
            throw new IllegalArgumentException(StringDecoder.decodeString("", 'ý', '7', (char) 2));
        }
        this.index = i;
    }

    /**
     * The index is advanced before the message is read. Calling next once isExhausted is true
     * makes List.get throw.
     */
    public Message next() {
        int i = this.index;
        this.index = i + 1;
        return this.messages.get(i);
    }

    public boolean isExhausted() {
        return this.index == this.messages.size();
    }

    public void loadRecord(RawMessage rawMessage, ApduFragmenter apduFragmenter) {
        this.messages = apduFragmenter.buildFrames(rawMessage);
        this.index = 0;
    }

    public void clear() {
        this.messages = new ArrayList();
        this.index = 0;
    }

    public boolean isFresh() {
        // True only after a non-empty load and before the first next call, or after setIndex(0).
        return this.index == 0 && !this.messages.isEmpty();
    }
}
