package com.assaabloy.mobilekeys.api.session;

/**
 * A session in which a reader sends commands to the endpoint.
 */
public interface ReaderSession extends SessionBase {
}
