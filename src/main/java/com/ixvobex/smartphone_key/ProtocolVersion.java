package com.ixvobex.smartphone_key;

/**
 * Wire protocol versions. INVALID uses -1, so getValue cannot be used as an array index.
 */
public enum ProtocolVersion {
	/** Invalid protocol. */
	INVALID(-1),
	/** Protocol version 1. */
	VERSION_1(1),
	/** Protocol version 2. */
	VERSION_2(2),
	/** Protocol version 3. */
	VERSION_3(3);

	private int value;

	ProtocolVersion(int value) {
		this.value = value;
	}

	/**
	 * Get integer value of the protocol version.
	 * 
	 * @return Integer value of the protocol version.
	 */
	public int getValue() {
		return value;
	}
}
