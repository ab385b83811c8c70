package com.assaabloy.mobilekeys.api.hce;

/**
 * How the device answers NFC readers by card emulation.
 */
public class NfcParameters {

    /**
     * Decides, at each reader contact, whether NFC may be used.
     */
    public interface AttemptNfcPredicate {
        boolean attemptNfc();
    }

    private final int numberOfNfcTransactionsNeeded;
    private final long transactionBackOff;
    private final int timeout;
    private final boolean attemptNfcWithScreenOff;
    private final AttemptNfcPredicate attemptNfcPredicate;

    /**
     * @param numberOfNfcTransactionsNeeded reader transactions that make one opening
     * @param transactionBackOff            milliseconds BLE keeps off after an NFC transaction
     * @param timeout                       milliseconds after which a transaction is closed; 0 for none
     */
    public NfcParameters(int numberOfNfcTransactionsNeeded, long transactionBackOff, int timeout,
                         boolean attemptNfcWithScreenOff, AttemptNfcPredicate attemptNfcPredicate) {
        // Values are stored as given, with no range check, so a negative back-off or timeout and a
        // null predicate reach callers unchanged.
        this.numberOfNfcTransactionsNeeded = numberOfNfcTransactionsNeeded;
        this.transactionBackOff = transactionBackOff;
        this.timeout = timeout;
        this.attemptNfcWithScreenOff = attemptNfcWithScreenOff;
        this.attemptNfcPredicate = attemptNfcPredicate;
    }

    public int numberOfNfcTransactionsNeeded() {
        return numberOfNfcTransactionsNeeded;
    }

    public long transactionBackOff() {
        return transactionBackOff;
    }

    public int timeout() {
        return timeout;
    }

    public boolean attemptNfcWithScreenOff() {
        return attemptNfcWithScreenOff;
    }

    /**
     * This may be null, since the constructor accepts any value; check it before asking it.
     */
    public AttemptNfcPredicate attemptNfcPredicate() {
        return attemptNfcPredicate;
    }
}
