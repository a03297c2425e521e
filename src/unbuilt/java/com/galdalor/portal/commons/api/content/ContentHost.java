/*
 * Holds the connection details of a content services host, namely scheme, host name, port, context
 * path, credentials and repository, and builds the base URL that the REST clients put in front of
 * their endpoint paths. One constructor parses a full destination URL; the other takes the port
 * and path separately and only splits the scheme off the address. getUrl() joins the parts and
 * ends the result with a slash.
 */
package com.galdalor.portal.commons.api.content;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;

import java.net.URI;
import java.net.URISyntaxException;

public class ContentHost {

    private static final StrictLogger LOGGER =
        LoggerFactory.CM.logger( ContentHost.class );

    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private static final String SCHEMA_DELIMITER = "://";
    private static final String HTTP_URL_PART = HTTP + SCHEMA_DELIMITER;
    private static final String HTTPS_URL_PART = HTTPS + SCHEMA_DELIMITER;

    /** The host name. */
    private String hostName;

    /** The scheme. */
    private String scheme;

    /** The context path. */
    private String contextPath;

    /** The port. */
    private int port;

    /** The user. */
    private String user;

    /** The password. */
    private String password;

    private String repository;

    public ContentHost( String destination, String pUsername, String pPassword, String pRepository ) throws URISyntaxException {
        LOGGER.debug( "Creating content host for destination: {}", destination );
        if ( destination != null ) {
            if ( !destination.startsWith( HTTP_URL_PART ) && !destination.startsWith( HTTPS_URL_PART ) ) {
                destination = HTTP_URL_PART + destination;
            }
            URI uri = new URI( destination );
            this.scheme = uri.getScheme();
            this.hostName = uri.getHost();
            this.port = uri.getPort();
            // URI returns -1 when no port is given; the default port of the scheme is used.
            if ( this.port < 0 ) {
                this.port = HTTPS.equals( this.scheme ) ? 443 : 80;
            }
            this.contextPath = uri.getPath();
        }
        // With a null destination only the credentials and repository are set, and the scheme and
        // host stay null while the port stays 0.
        user = pUsername;
        password = pPassword;
        repository = pRepository;
    }

    public ContentHost( String pAddress, int pPort, String pContextPath, String pUser, String pPassword, String pRepository ) {
        setAddress( pAddress );
        port = pPort;
        contextPath = pContextPath;
        user = pUser;
        password = pPassword;
        repository = pRepository;
    }

    public String getAddress() {
        // Gives only scheme and host, without the port or context path.
        return scheme + SCHEMA_DELIMITER + hostName;
    }

    public void setAddress( String pAddress ) {
        // A null address leaves the current scheme and host as they are.
        if ( pAddress != null ) {
            if ( pAddress.startsWith( HTTP_URL_PART ) ) {
                scheme = HTTP;
                hostName = pAddress.substring( HTTP_URL_PART.length() );
            } else if ( pAddress.startsWith( HTTPS_URL_PART ) ) {
                scheme = HTTPS;
                hostName = pAddress.substring( HTTPS_URL_PART.length() );
            } else {
                // Assume HTTP when no scheme is found and we use the full string as host name
                scheme = HTTP;
                hostName = pAddress;
            }
        }
    }

    public String getScheme() { return scheme; }

    public String getHostName() { return hostName; }

    public int getPort() { return port; }

    public void setPort( int pPort ) { port = pPort; }

    public String getContextPath() { return contextPath; }

    public void setContextPath( String pContextPath ) { contextPath = pContextPath; }

    public String getUser() { return user; }

    public void setUser( String pUser ) { user = pUser; }

    public String getPassword() { return password; }

    public void setPassword( String pPassword ) { password = pPassword; }

    public String getRepository() { return repository; }

    public void setRepository( String pRepository ) { repository = pRepository; }

    public String getUrl() {
        String tempContextPath = getContextPath();
        if ( tempContextPath.startsWith( "/" ) ) {
            tempContextPath = tempContextPath.substring( 1 );
        }

        String url = getScheme() + SCHEMA_DELIMITER + getHostName() + ":" + getPort() + "/" + tempContextPath;
        if ( !url.endsWith( "/" ) ) {
            url += "/";
        }
        return url;

    }

}
