/*
 * Allocates arrays and registers each in one of two pools, session (type 1) or ephemeral (type 2),
 * so a whole pool can be cleared with one wipe call. Each new-array method creates the array,
 * records it through addToBuffer and returns it; findBufferKind reports which pool holds an
 * object. Wiping clears array contents but not the lists, so wiped arrays stay registered and
 * referenced.
 */
package app.crypto;

import java.util.ArrayList;

public class SecureBuffers {
    public ArrayList ephemeralBuffers = new ArrayList();
    public ArrayList sessionBuffers = new ArrayList();

    // type 1 selects the session buffers, type 2 the ephemeral buffers
    private void addToBuffer(Object buffer, byte type) {
        // Any type other than 1 or 2 goes to StatusException.throwWithStatus with status 1, and
        // nothing is recorded.
        if (type == (byte) 1) {
            this.sessionBuffers.add(buffer);
        } else if (type == (byte) 2) {
            this.ephemeralBuffers.add(buffer);
        } else {
            StatusException.throwWithStatus((short) 1);
        }
    }

    /**
     * Matches each entry by exact class: short and byte arrays get 0, boolean arrays false, and
     * arrays whose class is exactly Object[] get null; any other entry, such as a String[], is
     * left as it is. Always returns true.
     */
    private boolean wipeBuffers(ArrayList buffers) {
        int i = 0;
        while (i < buffers.size()) {
            Object buffer = buffers.get(i);
            int j;
            if (buffer.getClass() == short[].class) {
                short[] shortBuffers = (short[]) buffers.get(i);
                for (j = 0; j < shortBuffers.length; j++) {
                    shortBuffers[j] = (short) 0;
                }
            } else {
                if (buffer.getClass() == byte[].class) {
                    byte[] byteBuffers = (byte[]) buffers.get(i);
                    for (j = 0; j < byteBuffers.length; j++) {
                        byteBuffers[j] = (byte) 0;
                    }
                } else {
                    if (buffer.getClass() == boolean[].class) {
                        boolean[] booleanBuffers = (boolean[]) buffers.get(i);
                        for (j = 0; j < booleanBuffers.length; j++) {
                            booleanBuffers[j] = false;
                        }
                    } else {
                        if (buffer.getClass() == Object[].class) {
                            Object[] objBuffers = (Object[]) buffers.get(i);
                            j = 0;
                            while (j < objBuffers.length) {
                                objBuffers[j] = null;
                                j++;
                            }
                        }
                    }
                }
            }
            i++;
        }
        return true;
    }

    public Object[] newObjectArray(short size, byte bufferType) {
        Object[] array = new Object[size];
        addToBuffer(array, bufferType);
        return array;
    }

    public boolean[] newBooleanArray(short size, byte bufferType) {
        boolean[] array = new boolean[size];
        addToBuffer(array, bufferType);
        return array;
    }

    public void wipe(byte type) {
        ArrayList buffers;
        // Uses the same type codes as addToBuffer.
        if (type == (byte) 1) {
            buffers = this.sessionBuffers;
        } else if (type == (byte) 2) {
            buffers = this.ephemeralBuffers;
        } else {
            StatusException.throwWithStatus((short) 1);
            return;
        }
        wipeBuffers(buffers);
    }

    public byte[] newByteArray(short size, byte bufferType) {
        byte[] array = new byte[size];
        addToBuffer(array, bufferType);
        return array;
    }

    public short[] newShortArray(short size, byte bufferType) {
        short[] array = new short[size];
        addToBuffer(array, bufferType);
        return array;
    }

    public byte findBufferKind(Object bufferToFind) {
        // Ephemeral is checked first; contains relies on equals, which for arrays is identity, so
        // only the very array handed out matches, and 0 means neither pool.
        if (this.ephemeralBuffers.contains(bufferToFind)) {
            return (byte) 2;
        }
        if (this.sessionBuffers.contains(bufferToFind)) {
            return (byte) 1;
        }
        return (byte) 0;
    }
}
