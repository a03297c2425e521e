package com.galdalor.portal.orchestrator.domain;

import com.galdalor.portal.orchestrator.domain.configuration.NodeAddresses;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A Host defines another orchestrated server. Each Host has a type which is either a
 * PortalServer or a ContentServices. This is to enable chaining of PortalServer and
 * ContentServices once a WorkPackage is running.
 * 
 */

@XmlRootElement(name = "host")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Host implements Serializable {

    private static final long serialVersionUID = -7830633000432068655L;
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private static final String SCHEMA_DELIMITER = "://";
    private static final String DELIMITER = "/";
    private static final String HTTP_URL_PART = HTTP + SCHEMA_DELIMITER;
    private static final String HTTPS_URL_PART = HTTPS + SCHEMA_DELIMITER;

    private long hostId;

    private String name;

    private HostType hostType;

    // getAddress concatenates the scheme and the hostLocation to come to the address.
    /**
     * The scheme (e.g. http), without the '://'.
     */
    private String scheme;
    
    /**
     * The host name or IP of the host.
     */
    private String hostLocation;

    private int port;

    /**
     * The context path, always stored with a trailing slash {@code /}
     */
    private String contextPath;

    /**
     * Credentials are excluded from persistence and from the XML.
     */
    @Transient
    private String user;

    @Transient
    private String password;

    /** The external url of the Portal Server */
    private String externalUrl;

    /**
     * Starts empty so getNodes works without a setter call.
     */
    private NodeAddresses nodeAddresses = new NodeAddresses();

    /**
     * For JPA
     */
    public Host() {}

    public Host(String pName, HostType pHostType) {
        this.name = pName;
        this.hostType = pHostType;
    }

    @XmlTransient
    public long getHostId() {
        return hostId;
    }

    public void setHostId(final long pHostId) {
        this.hostId = pHostId;
    }

    @XmlElement
    public String getName() {
        return name;
    }

    public void setName(final String pName) {
        this.name = pName;
    }

    @XmlElement
    public HostType getHostType() {
        return hostType;
    }

    public void setHostType(final HostType pType) {
        this.hostType = pType;
    }

    @XmlElement
    public String getAddress() {
        return this.scheme + SCHEMA_DELIMITER + this.hostLocation;
    }

    public void setAddress(final String pAddress) {
        if (pAddress == null) {
            return;
        }
        if (pAddress.startsWith(HTTP_URL_PART)) {
            this.scheme = HTTP;
            this.hostLocation = pAddress.substring(HTTP_URL_PART.length());
        } else if (pAddress.startsWith(HTTPS_URL_PART)) {
            this.scheme = HTTPS;
            this.hostLocation = pAddress.substring(HTTPS_URL_PART.length());
        } else {
            // Without a known prefix, the whole string becomes the location and the scheme
            // defaults to http.
            this.scheme = HTTP;
            this.hostLocation = pAddress;
        }
    }

    @XmlTransient
    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    @XmlTransient
    public String getHostLocation() {
        return hostLocation;
    }

    public void setHostLocation(String hostLocation) {
        this.hostLocation = hostLocation;
    }

    @XmlElement
    public int getPort() {
        return port;
    }

    public void setPort(final int pPort) {
        this.port = pPort;
    }

    @XmlElement
    public String getContextPath() {
        return contextPath;
    }

    /**
     * A trailing slash is appended, so "portal" is stored as "portal/"; null stays null.
     */
    public void setContextPath(final String pContextPath) {
        this.contextPath = pContextPath;
        if (this.contextPath != null && !this.contextPath.endsWith(DELIMITER)) {
            this.contextPath = this.contextPath + DELIMITER;
        }
    }

    @XmlTransient
    public String getUser() {
        return user;
    }

    public void setUser(final String pUser) {
        this.user = pUser;
    }

    @XmlTransient
    public String getPassword() {
        return password;
    }

    public void setPassword(final String pPassword) {
        this.password = pPassword;
    }

    @XmlElementWrapper(name = "nodeAddresses")
    @XmlElement(name = "nodeAddress")
    public NodeAddresses getNodeAddresses() {
        return nodeAddresses;
    }

    public void setNodeAddresses(final NodeAddresses nodes) {
        this.nodeAddresses = nodes;
    }


    /**
     * Shorthand for computing the url of this host.
     * 
     * @return the url, concats scheme, hostLocation, port and contextPath
     */
    public String getUrl() {
        // Throws NullPointerException if no context path was set.
        String tempContextPath = getContextPath();
        if (tempContextPath.startsWith(DELIMITER)) {
            tempContextPath = tempContextPath.substring(1);
        }
        return getScheme() + SCHEMA_DELIMITER + getHostLocation() + ':' + getPort() + '/' + tempContextPath;
    }

    /**
     * Method that returns a list of hosts, one for each node address of this Host. Each node
     * gets the type, credentials and context path of this Host.
     * 
     * @return a list of hosts built from the node addresses of this host object.
     */
    @XmlTransient
    public List<Host> getNodes() {
        final List<Host> nodes = new ArrayList<Host>();

        // Each node URL becomes its own host; a malformed address throws IllegalArgumentException.
        for (String nodeAddress : getNodeAddresses()) {
            Host node = fromUrl(nodeAddress, getHostType(), getUser(), getPassword());
            // The node path from the URL is overwritten by this host's context path.
            node.setContextPath(getContextPath());
            nodes.add(node);
        }

        return nodes;
    }

    /**
     * Shorthand method that creates a host from an url.
     * 
     * @param pUrl
     * @param type
     * @param username
     * @param password
     * @return the created host
     */
    public static Host fromUrl(String pUrl, HostType type, String username, String password) {

        final URL url;
        try {
            url = new URL(pUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Could not parse url: " + pUrl, e);
        }

        String path = url.getPath();

        if (url.getPath().startsWith(DELIMITER)) {
            path = url.getPath().substring(1);
        }

        final Host host = new Host(path.replaceAll(DELIMITER, "_"), type);

        host.setScheme(url.getProtocol());
        host.setHostLocation(url.getHost());
        host.setContextPath(path);
        // A URL without an explicit port falls back to the scheme's default port.
        host.setPort(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
        host.setUser(username);
        host.setPassword(password);

        return host;
    }

    /**
     * 
     * @return externalUrl of the Portal Server
     */
    @XmlElement
    public String getExternalUrl() {
        return externalUrl;
    }

    /**
     * Sets external URL of the PortalServer
     * @param pExternalUrl
     */
    public void setExternalUrl(final String pExternalUrl) {
        this.externalUrl = pExternalUrl;
    }

}
