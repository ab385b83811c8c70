/*
 * Holds a fixed snapshot of the endpoint, built in the constructor from four SDK results.
 * EndpointParameters give the id, versions, file-system size and username, and Environment gives
 * the server name and download URL. ParsedCredentialInfo gives the personalised flag and
 * environment code, and SelectionResult gives the hash and encryption algorithms. The last server
 * sync time is read from StoredSettings under the Seos id and kept by the inherited SyncState.
 * Every field is final, and each getter returns it unchanged.
 */
package com.assaabloy.mobilekeys.api;

import app.crypto.ParsedCredentialInfo;
import app.crypto.StoredSettings;
import app.crypto.SyncState;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.SelectionResult;

import java.util.Objects;

/**
 * What the endpoint (the secure element with its Seos application) tells of itself.
 */
public class EndpointInfo extends SyncState {
    private final String seosId;
    private final String server;
    private final String directDownloadUrl;
    private final String allocatedFileSystemSize;
    private final String endpointAppVersion;
    private final String toolsVersion;
    private final String fileSystemVersion;
    private final String username;
    private final boolean personalized;
    private final int environmentCode;
    private final HashAlgorithm hashAlgorithm;
    private final EncryptionAlgorithm encryptionAlgorithm;

    /**
     * From what the endpoint's Seos application answered; the last server sync time is the one stored for its id.
     */
    public EndpointInfo(ParsedCredentialInfo credentialInfo, Environment environment, EndpointParameters parameters,
                        SelectionResult selection, String description, StoredSettings storage) {
        this.seosId = parameters.seosId();
        // A null environment leaves both server and download URL null. Every other argument is
        // dereferenced without a check, so a null one throws NullPointerException.
        this.server = environment != null ? environment.displayName() : null;
        this.directDownloadUrl = environment != null ? environment.url() : null;
        this.allocatedFileSystemSize = parameters.allocatedFileSystemSize();
        this.endpointAppVersion = parameters.seosVersion();
        this.toolsVersion = parameters.toolsVersion();
        this.fileSystemVersion = parameters.fileSystemVersion();
        this.username = parameters.snmpUsername();
        this.personalized = credentialInfo.isPresent();
        this.environmentCode = credentialInfo.getEnvironmentCode();
        this.hashAlgorithm = selection.hashAlgorithm();
        this.encryptionAlgorithm = selection.encryptionAlgorithm();
        // Must come after the seosId assignment, since the stored value is looked up by that id;
        // it sets the inherited SyncState value rather than a field of this class.
        setLastServerSyncTime(storage.getLongValue(seosId));
    }

    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public EncryptionAlgorithm getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public String getSeosId() {
        return seosId;
    }

    public String getServer() {
        return server;
    }

    public String getDirectDownloadURL() {
        return directDownloadUrl;
    }

    public String getAllocatedFileSystemSize() {
        return allocatedFileSystemSize;
    }

    public String getEndpointAppVersion() {
        return endpointAppVersion;
    }

    public String getToolsVersion() {
        return toolsVersion;
    }

    public String getFileSystemVersion() {
        return fileSystemVersion;
    }

    public String getUsername() {
        return username;
    }

    public boolean isPersonalized() {
        return personalized;
    }

    /**
     * @return the code of the environment the endpoint was personalised in
     */
    public int getEnvironmentCode() {
        return environmentCode;
    }

    /**
     * Compares only the ten string, boolean and int fields. The algorithms and the sync time are
     * left out, so infos that differ only in those compare equal. Null and objects of other types
     * give false.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EndpointInfo)) {
            return false;
        }
        EndpointInfo other = (EndpointInfo) o;
        return personalized == other.personalized && environmentCode == other.environmentCode
                && Objects.equals(seosId, other.seosId) && Objects.equals(server, other.server)
                && Objects.equals(directDownloadUrl, other.directDownloadUrl)
                && Objects.equals(allocatedFileSystemSize, other.allocatedFileSystemSize)
                && Objects.equals(endpointAppVersion, other.endpointAppVersion)
                && Objects.equals(toolsVersion, other.toolsVersion)
                && Objects.equals(fileSystemVersion, other.fileSystemVersion)
                && Objects.equals(username, other.username);
    }

    @Override
    public int hashCode() {
        // Hashes only seosId, server and environmentCode, all of which equals also compares, so
        // equal infos always hash alike.
        return Objects.hash(seosId, server, environmentCode);
    }
}
