package com.galdalor.portal.commons.api.content;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * ContentHost represent a csk content host.
 *
 */
public class ContentHost {

    /**
     * All logging for this class goes through the logger obtained from the CM factory constant.
     */
    private static final StrictLogger LOGGER = LoggerFactory.CM.logger(ContentHost.class);

    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private static final String SCHEMA_DELIMITER = "://";

    private static final String HTTP_URL_PART = HTTP + SCHEMA_DELIMITER;
    private static final String HTTPS_URL_PART = HTTPS + SCHEMA_DELIMITER;

    /**
     * Holds -1 only if the port constructor or setPort is given -1; the URI constructor replaces a
     * missing port with 80 or 443.
     */
    private int port;
    /**
     * May be null if no context path was given, and getUrl then throws a NullPointerException.
     */
    private String contextPath;
    private String scheme;
    private String hostName;
    private String user;
    private String password;
    private String repository;

    /**
     * Instantiates a new content host.
     *
     * @param destination the destination
     * @param pUsername the username
     * @param pPassword the password
     * @param pRepository the repository
     * @throws URISyntaxException
     */
    public ContentHost(String destination, String pUsername, String pPassword, String pRepository) throws URISyntaxException {
        LOGGER.debug("Creating content host for destination: {}", destination);
        // A null destination leaves scheme, host, port and context path unset; only the
        // credentials and repository are stored.
        if (destination != null) {
            if (!(destination.startsWith(HTTP_URL_PART) || destination.startsWith(HTTPS_URL_PART))) {
                // Default to the HTTP scheme when the destination has none.
                destination = HTTP_URL_PART + destination;
            }

            // Throws URISyntaxException for malformed input such as spaces in the host.
            URI uri = new URI(destination);
            scheme = uri.getScheme();
            // URI.getHost returns null when the authority cannot be parsed as a server-based host.
            hostName = uri.getHost();
            port = uri.getPort();
            if (port < 0) {
                if (scheme != null && scheme.equalsIgnoreCase(HTTPS)) {
                    port = 443;
                } else {
                    port = 80;
                }
            }
            // For "localhost:8041/csp" the HTTP prefix is added first, giving host "localhost",
            // port 8041 and path "/csp".
            contextPath = uri.getPath();
        }
        user = pUsername;
        password = pPassword;
        repository = pRepository;
    }

    /**
     * Instantiates a new content host.
     *
     * @param pAddress the address
     * @param pPort the port
     * @param pContextPath the context path
     * @param pUser the user
     * @param pPassword the password
     * @param pRepository the repository
     */
    public ContentHost(String pAddress, int pPort, String pContextPath, String pUser, String pPassword, String pRepository) {
        // Unlike the URI constructor, this one does no URI parsing, so a path or port inside
        // pAddress ends up in hostName.
        setAddress(pAddress);
        port = pPort;
        contextPath = pContextPath;
        user = pUser;
        password = pPassword;
        repository = pRepository;
    }

    /**
     * Gets the address.
     *
     * @return the address
     */
    public String getAddress() {
        return scheme + SCHEMA_DELIMITER + hostName;
    }

    /**
     * Sets the address.
     *
     * @param pAddress the new address
     */
    public void setAddress(String pAddress) {
        // A null address leaves the current scheme and host unchanged.
        if (pAddress != null) {
            if (pAddress.startsWith(HTTP_URL_PART)) {
                scheme = HTTP;
                hostName = pAddress.substring(HTTP_URL_PART.length());
            } else if (pAddress.startsWith(HTTPS_URL_PART)) {
                scheme = HTTPS;
                hostName = pAddress.substring(HTTPS_URL_PART.length());
            } else {
                scheme = HTTP;
                // Any text without an http or https prefix is taken as a host name under the HTTP
                // scheme.
                hostName = pAddress;
            }
        }
    }

    /**
     * Gets the scheme.
     *
     * @return the scheme
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * Gets the host name.
     *
     * @return the host name
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * Gets the port.
     *
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets the port.
     *
     * @param pPort the new port
     */
    public void setPort(int pPort) {
        port = pPort;
    }

    /**
     * Gets the context path.
     *
     * @return the context path
     */
    public String getContextPath() {
        return contextPath;
    }

    /**
     * Sets the context path.
     *
     * @param pContextPath the new context path
     */
    public void setContextPath(String pContextPath) {
        contextPath = pContextPath;
    }

    /**
     * Gets the user.
     *
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * Sets the user.
     *
     * @param pUser the new user
     */
    public void setUser(String pUser) {
        user = pUser;
    }

    /**
     * Gets the password.
     *
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the password.
     *
     * @param pPassword the new password
     */
    public void setPassword(String pPassword) {
        password = pPassword;
    }

    /**
     * Gets the repository.
     *
     * @return the repository
     */
    public String getRepository() {
        return repository;
    }

    /**
     * Sets the repository.
     *
     * @param pRepository the new repository
     */
    public void setRepository(String pRepository) {
        repository = pRepository;
    }

    /**
     * Remove leading and trailing slashes and construct url with scheme, host, port and context path e.g. http://localhost:8041/csp/
     *
     * @return the URL up to the repository
     */
    public String getUrl() {
        String tempContextPath = getContextPath();

        // Only one leading slash is removed, so "//csp" becomes "/csp" and the URL gets a double
        // slash.
        if (tempContextPath.startsWith("/")) {
            tempContextPath = tempContextPath.substring(1);
        }

        String url = getScheme() + "://" + getHostName() + ":" + getPort() + "/" + tempContextPath;

        if (!url.endsWith("/")) {
            url += "/";
        }

        return url;
    }
}
