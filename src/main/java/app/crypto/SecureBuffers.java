package app.crypto;

import java.util.ArrayList;

public class SecureBuffers {
    public ArrayList ephemeralBuffers = new ArrayList();
    public ArrayList sessionBuffers = new ArrayList();

    // type 1 selects the session buffers, type 2 the ephemeral buffers
    private void addToBuffer(Object buffer, byte type) {
        if (type == (byte) 1) {
            this.sessionBuffers.add(buffer);
        } else if (type == (byte) 2) {
            this.ephemeralBuffers.add(buffer);
        } else {
            StatusException.throwWithStatus((short) 1);
        }
    }

    private boolean wipeBuffers(ArrayList buffers) {
        int i = (short) 0;
        while (i < buffers.size()) {
            Object obj = buffers.get(i);
            int i2;
            if (obj.getClass() == short[].class) {
                short[] shortBuffers = (short[]) buffers.get(i);
                for (i2 = (short) 0; i2 < shortBuffers.length; i2++) {
                    shortBuffers[i2] = (short) 0;
                }
            } else {
                if (obj.getClass() == byte[].class) {
                    byte[] byteBuffers = (byte[]) buffers.get(i);
                    for (i2 = (short) 0; i2 < byteBuffers.length; i2++) {
                        byteBuffers[i2] = (byte) 0;
                    }
                } else {
                    if (obj.getClass() == boolean[].class) {
                        boolean[] booleanBuffers = (boolean[]) buffers.get(i);
                        for (i2 = (short) 0; i2 < booleanBuffers.length; i2++) {
                            booleanBuffers[i2] = false;
                        }
                    } else {
                        if (obj.getClass() == Object[].class) {
                            Object[] objBuffers = (Object[]) buffers.get(i);
                            i2 = (short) 0;
                            while (i2 < objBuffers.length) {
                                objBuffers[i2] = null;
                                i2++;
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
        Object[] objArr = new Object[size];
        addToBuffer(objArr, bufferType);
        return objArr;
    }

    public boolean[] newBooleanArray(short size, byte bufferType) {
        boolean[] zArr = new boolean[size];
        addToBuffer(zArr, bufferType);
        return zArr;
    }

    public void wipe(byte type) {
        ArrayList arrayList;
        if (type == (byte) 1) {
            arrayList = this.sessionBuffers;
        } else if (type == (byte) 2) {
            arrayList = this.ephemeralBuffers;
        } else {
            StatusException.throwWithStatus((short) 1);
            return;
        }
        wipeBuffers(arrayList);
    }

    public byte[] newByteArray(short size, byte bufferType) {
        byte[] bArr = new byte[size];
        addToBuffer(bArr, bufferType);
        return bArr;
    }

    public short[] newShortArray(short size, byte bufferType) {
        short[] sArr = new short[size];
        addToBuffer(sArr, bufferType);
        return sArr;
    }

    public byte findBufferKind(Object bufferToFind) {
        if (this.ephemeralBuffers.contains(bufferToFind)) {
            return (byte) 2;
        }
        if (this.sessionBuffers.contains(bufferToFind)) {
            return (byte) 1;
        }
        return (byte) 0;
    }
}
