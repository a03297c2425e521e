package com.galdalor.portal.foundation.domain.model;

/**
 * Defines the enumeration of special page types.
 * 
 *
 */
public enum SpecialPageType {
	/**
	 * Default landing page reference within a specific portal
	 */
	DefaultLandingPage,
	/**
	 * A default landing page used by security when an access to an object is denied (only in web applications)
	 */
	AccessDeniedPage,
	/**
	 * A default landing page used by security when an authentication fails (only in web applications)
	 */
	AuthenticationFailurePage,
	/**
	 * A page that will be displayed after a user has logged out (only in web applications)
	 */
	LogoutPage,
	/**
	 * The login page that is used to render the login form (only in web applications)
	 */
	LoginPage,
	/**
	 * A special page to be rendered when an error occurred (only in web applications)
	 */
	ErrorPage;
}
