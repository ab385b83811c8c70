/*
 * Holds a secret of up to the constructed size plus a retry counter and a validated flag, each
 * kept in a one-element array. verifyChecksum spends one try per attempt, and on a match it sets
 * the flag and refills the counter. It stops comparing once the counter reaches zero, and restart
 * and update refill it.
 */
package app.crypto;

public class CounterBuffer implements VerifiableBuffer {

    private static final byte STATE_SET = 0x01;
    private static final byte STATE_CLEAR = 0x00;

    private byte[] buffer;

    private byte secretLength;

    private byte maxLength;

    private byte tryLimit;

    private byte[] counter;

    private boolean[] validated;

    /**
     * init is the try limit and size is both the capacity and the initial secret length; a zero or
     * negative value for either goes to status 1.
     */
    public CounterBuffer(byte init, byte size) throws StatusException {
        if (init <= 0 || size <= 0)
            StatusException.throwWithStatus((short) 1);
        buffer = new byte[size];
        secretLength = size;
        maxLength = size;
        tryLimit = init;
        counter = new byte[1];
        resetCounter();
        validated = ByteFactory.allocateFlags((short) 1, (byte) 1);
        setValidated(false);
    }

    private void decrementCounter() {
        BufferUtil.fillBytes(counter, (short) 0, (short) 1, (byte) (counter[0] - 1));
    }

    private void resetCounter() {
        BufferUtil.fillBytes(counter, (short) 0, (short) 1, tryLimit);
    }

    @Override
    public byte getTriesRemaining() {
        return counter[0];
    }

    public void restart() {
        resetCounter();
        setValidated(false);
    }

    /**
     * With a try limit of 3, a wrong attempt leaves 2, and a right one then drops it to 1 before
     * matching and resets it to 3. After three wrong attempts the counter sits at 0 and even the
     * right bytes return false.
     */
    @Override
    public boolean verifyChecksum(byte[] buf, short offset, byte len) throws ArrayIndexOutOfBoundsException,
            NullPointerException {
        // Cleared first so that any failed attempt also revokes an earlier success.
        setValidated(false);
        // Once the counter reaches zero it stays there and no comparison can succeed until restart
        // or update.
        boolean zero = getTriesRemaining() == 0x00;
        if (!zero) {
            decrementCounter();
        }
        // a positive length is only compared while the counter was not exhausted and the length matches
        if (len <= 0 || len == secretLength && !zero) {
            if (BufferUtil.compareBytes(buf, offset, buffer, (short) 0, len) == 0 && len == secretLength) {
                setValidated(true);
                resetCounter();
                return true;
            }
        }
        return false;
    }

    public void setValidated(boolean state) {
        if (state) {
            validated[0] = true;
        } else {
            validated[0] = false;
        }
    }

    public boolean getValidated() {
        return validated[0];
    }

    @Override
    public boolean isInitialized() {
        return getValidated();
    }

    /**
     * A len above maxLength goes to status 1; secretLength follows len, so later comparisons
     * expect exactly the new length.
     */
    public void update(byte[] src, short offset, byte len) throws StatusException {
        if (len > maxLength)
            StatusException.throwWithStatus((short) 1);
        BufferUtil.copyBytesChecked(src, offset, buffer, (short) 0, len);
        secretLength = len;
        counter[0] = tryLimit;
        setValidated(false);
    }

    @Override
    public void finish() {
        if (isInitialized())
            restart();
    }

}
