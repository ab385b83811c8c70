package com.assaabloy.mobilekeys.api.tsm;

/**
 * A server environment (trusted service manager) that issues keys, known by its code.
 */
public abstract class Environment {
    /**
     * Code of an environment that is given by its address rather than by a code.
     */
    public static final int NO_CODE = -1;

    /** The production and integration servers; their addresses are not part of these files. */
    public static final Environment PROD = new Environment("PROD", "", 0, "") {
    };
    /**
     * Code 5 is what an invitation code whose first character is 5 names.
     */
    public static final Environment INTEGRATION = new Environment("INTEGRATION", "", 5, "") {
    };
    /**
     * NO_CODE never equals a code from InvitationCode.environmentFromCode, which only returns 0 to
     * 15.
     */
    public static final Environment NONE = new Environment("NONE", "", NO_CODE, "") {
    };

    private final String displayName;
    private final String url;
    private final int code;
    private final String tenantId;

    protected Environment(String displayName, String url, int code, String tenantId) {
        this.displayName = displayName;
        this.url = url;
        this.code = code;
        this.tenantId = tenantId;
    }

    /**
     * Environments given by address all get NO_CODE, so code() alone cannot tell them apart from
     * NONE or from each other.
     */
    protected Environment(String displayName, String url, String tenantId) {
        this(displayName, url, NO_CODE, tenantId);
    }

    public String displayName() {
        return displayName;
    }

    public String url() {
        return url;
    }

    public int code() {
        return code;
    }
}
