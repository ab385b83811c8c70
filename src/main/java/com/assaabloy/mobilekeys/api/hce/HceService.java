package com.assaabloy.mobilekeys.api.hce;

import app.crypto.NfcHostService;

/**
 * The card-emulation service NFC readers talk to; all its work is in {@link NfcHostService}.
 */
public class HceService extends NfcHostService {
}
