package com.assaabloy.mobilekeys.api;

import app.crypto.SyncState;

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

    public EndpointInfo(String seosId, String server, String directDownloadUrl, String allocatedFileSystemSize,
                        String endpointAppVersion, String toolsVersion, String fileSystemVersion, String username,
                        boolean personalized, int environmentCode) {
        this.seosId = seosId;
        this.server = server;
        this.directDownloadUrl = directDownloadUrl;
        this.allocatedFileSystemSize = allocatedFileSystemSize;
        this.endpointAppVersion = endpointAppVersion;
        this.toolsVersion = toolsVersion;
        this.fileSystemVersion = fileSystemVersion;
        this.username = username;
        this.personalized = personalized;
        this.environmentCode = environmentCode;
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
    public int bЪ042A042AЪЪЪ() {
        return environmentCode;
    }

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
        return Objects.hash(seosId, server, environmentCode);
    }
}
