/*
 * Immutable pair of what a session selects and the keyset it authenticates with, put together by
 * the nested Builder.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.auth.PrivacyKeyset;

/**
 * How a session opens: what it selects and the keyset it authenticates with.
 */
public final class SessionParameters {
    private final Select selection;
    private final PrivacyKeyset privacyKeyset;

    private SessionParameters(Select selection, PrivacyKeyset privacyKeyset) {
        this.selection = selection;
        this.privacyKeyset = privacyKeyset;
    }

    public Select selection() {
        return selection;
    }

    public PrivacyKeyset privacyKeyset() {
        return privacyKeyset;
    }

    /**
     * Each setter returns the builder for chaining, and a later call to the same setter replaces
     * the earlier value. build does no checks, so an unset field becomes null; OpenSession reads
     * both the selection and the keyset, so both must be set before opening.
     */
    public static final class Builder {
        private Select selection;
        private PrivacyKeyset privacyKeyset;

        public Builder setSelection(Select selection) {
            this.selection = selection;
            return this;
        }

        public Builder setPrivacyKeyset(PrivacyKeyset privacyKeyset) {
            this.privacyKeyset = privacyKeyset;
            return this;
        }

        public SessionParameters build() {
            return new SessionParameters(selection, privacyKeyset);
        }
    }
}
