package com.assaabloy.mobilekeys.common.invitation;

/**
 * An invitation code names, in its first character, the code (0 to F) of the server environment
 * that issued it.
 */
public final class InvitationCode {
    private InvitationCode() {
    }

    /**
     * @throws IllegalArgumentException when the code names no environment
     */
    public static int environmentFromCode(String invitationCode) {
        // Only the first character counts: "A" or "a" gives 10, while a non-hex character, an
        // empty string or null gives -1.
        int code = invitationCode == null || invitationCode.isEmpty() ? -1 : Character.digit(invitationCode.charAt(0), 16);
        if (code < 0) {
            throw new IllegalArgumentException("Invitation code names no environment");
        }
        return code;
    }
}
