/*
 * Lists the applications on the secure element and wraps each one as a MobileKey. A public getter
 * opens an admin session through the shared SeosSessionManager and runs a single list command. It
 * turns the returned Oid-to-Metadata map into a list and closes the session on every exit path.
 * The two getters differ only in the includeAll flag passed to the command.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MobileKeyLoader {

    private final SeosSessionManager provider;

    public MobileKeyLoader(SeosSessionManager provider) {
        this.provider = provider;
    }
    


    /**
     * Sends a listAdf command with its first flag set to true, then casts the response data to the
     * map. A SeosException becomes a SecureElementException. Any other failure, including one
     * raised by CommandResultChecker, becomes an ApiException with UNKNOWN_ERROR.
     */
    private Map<Oid, Metadata> listAdfs(Session session, boolean includeAll) {

        try {

            CommandResult response = session.execute(Commands.listAdf(true, includeAll));

            CommandResultChecker.checkSuccess(response, StringDecoder.decodeChars("",'4', '\2'));

            return (Map<Oid, Metadata>) response.responseData();


        } catch (SeosException e) {
            throw new SecureElementException(StringDecoder.decodeChars("",'\u00c9', '\3'), e);
        } catch (Exception ex) {
            throw new ApiException(InternalErrorCode.UNKNOWN_ERROR, ex);
        }
    }

    /**
     * Stays null if establishSession throws, so the finally block only closes a session that was
     * actually opened.
     */
    private List<MobileKey> fetchMobileKeys(boolean includeAll) throws SessionException {

        Session session = null;

        try {
            session = provider.establishSession(MobileKeys.ADMIN_SESSION_PARAMS);
            // The session closes only after listAdfs and toMobileKeys have both finished, so the
            // conversion runs while the session is still open.
            return toMobileKeys(listAdfs(session, includeAll));
        } finally {
            if (null != session) {
                session.close();
            }

        }

    }

    /**
     * Builds one key per map entry in the map's iteration order; an empty map yields an empty
     * list.
     */
    private List<MobileKey> toMobileKeys(Map<Oid, Metadata> adfs) {
        List<MobileKey> mobileKeys = new LinkedList<>();
        for (Map.Entry<Oid, Metadata> entry : adfs.entrySet()) {
            mobileKeys.add(new MobileKey(entry.getKey(), entry.getValue()));
        }
        return mobileKeys;
    }

    /**
     * With includeAll false, the listing may leave out entries that the admin variant returns.
     */
    public List<MobileKey> getMobileKeys() throws SessionException {

        return fetchMobileKeys(false);
    }

    public List<MobileKey> getAdminMobileKeys() throws SessionException {

        return fetchMobileKeys(true);

    }
}
