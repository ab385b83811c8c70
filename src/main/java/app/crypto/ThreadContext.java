/*
 * Gives each thread its own SecureBuffers, BigNumberStore, transaction flag and byte mode through
 * ThreadLocal fields, each created on first get. Transactions on one thread go begin, then commit
 * or abort; a second begin, or a commit with none open, goes to StatusException.
 */
package app.crypto;

public class ThreadContext implements ParamStorage {
    private ThreadLocal<SecureBuffers> buffersLocal = new BuffersHolder();
    private ThreadLocal<BigNumberStore> dataContextLocal = new DataContextHolder();
    private ThreadLocal<Byte> flagLocal = new FlagHolder();
    private ThreadLocal<Byte> modeLocal = new ModeHolder();

    public class BuffersHolder extends ThreadLocal<SecureBuffers> {
        @Override
        public SecureBuffers initialValue() {
            return new SecureBuffers();
        }
    }

    public class DataContextHolder extends ThreadLocal<BigNumberStore> {
        @Override
        public BigNumberStore initialValue() {
            return new BigNumberStore();
        }
    }

    public class FlagHolder extends ThreadLocal<Byte> {
        @Override
        public Byte initialValue() {
            return (byte) 0;
        }
    }

    public class ModeHolder extends ThreadLocal<Byte> {
        @Override
        public Byte initialValue() {
            return (byte) 0;
        }
    }

    @Override
    public BigNumberStore getBigNumberStore() {
        return dataContextLocal.get();
    }

    @Override
    public byte getByteValue() {
        return modeLocal.get().byteValue();
    }

    @Override
    public SecureBuffers getPointStore() {
        return buffersLocal.get();
    }

    @Override
    public void beginTransaction() {
        // The flag only ever holds 0 or 1, so transactions cannot nest and getTransactionDepth
        // reports at most 1.
        if (flagLocal.get().byteValue() != 0) {
            StatusException.throwWithStatus((short) 1);
        }
        flagLocal.set((byte) 1);
    }

    @Override
    public void releaseBigNumberStore() {
        // Clearing before remove empties the store for anyone still holding it; the next get on
        // this thread builds a fresh BigNumberStore.
        dataContextLocal.get().clear();
        dataContextLocal.remove();
    }

    @Override
    public void abortTransaction() {
        // Unlike commit, abort does not check the flag, so it is allowed with no transaction open.
        flagLocal.set((byte) 0);
    }

    @Override
    public byte getTransactionDepth() {
        return flagLocal.get().byteValue();
    }

    @Override
    public void commitTransaction() {
        if (flagLocal.get().byteValue() == (byte) 0) {
            StatusException.throwWithStatus((short) 2);
        }
        flagLocal.set((byte) 0);
    }

    @Override
    public void setByteValue(byte value) {
        modeLocal.set(value);
    }
}
