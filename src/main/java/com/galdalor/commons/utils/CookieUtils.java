package com.galdalor.commons.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Static helpers for reading and writing cookies on servlet requests and responses, all with path
 * "/".
 */
public class CookieUtils
{
    public static final String REDIRECT_PORTAL = "redirectPortal";
    public static final String REDIRECT_URL = "redirectUrl";
    /**
     * Mutable and shared by every thread and caller in the class loader; a change affects all
     * cookies created afterwards, not only the current request.
     */
    public static boolean COOKIE_SECURE = false;

    /**
     * Adds a cookie to the HTTP response
     * Cookie will be set to expire in 24 hours
     * @param pResponse the http response
     * @param pCookieName cookie name
     * @param pCookieValue cookie value
     */
    public static void addCookie(HttpServletResponse pResponse,
                                 String pCookieName, String pCookieValue)
    {
        // 86400 seconds is 24 hours (24 * 60 * 60).
        addCookie(pResponse, pCookieName, pCookieValue, 86400);
    }

    /**
     * Sets if the cookies should be marked as secure when they are generated.
     * Note: Defaults to false
     * @param pSecureCookie True to mark the next cookies as secure.
     */
    public static void setSecureCookie(boolean pSecureCookie)
    {
        COOKIE_SECURE = pSecureCookie;
    }

    /**
     * Adds a cookie to the HTTP response
     *
     * @param pResponse the http response
     * @param pCookieName cookie name
     * @param pCookieValue cookie value
     * @param pMaxAge cookie life time in seconds. -1 means the cookie will vanish
     * onexit of browser session.
     */
    public static void addCookie(HttpServletResponse pResponse,
                                 String pCookieName,
                                 String pCookieValue,
                                 int pMaxAge)
    {
        // An expiring cookie with the same name and path is sent first, so the response carries
        // both a removal and the new value; the new one follows it in header order.
        deleteCookie(pResponse, pCookieName, pCookieValue);
        Cookie cookie = createCookie(pCookieName, pCookieValue, "/", pMaxAge);
        pResponse.addCookie(cookie);
    }

    /**
     * Creates a cookie. Use this instead of the constructor.
     * Note: Uses the values from the {@link #setSecureCookie(boolean)}.
     * @param pCookieName The name of the cookie.
     * @param pCookieValue The value of the cookie.
     * @param pPath The path for this cookie,
     * @param pMaxAge the max age of this cookie.
     * @return The created cookie.
     */
    public static Cookie createCookie(String pCookieName, String pCookieValue, String pPath, int pMaxAge)
    {
        // The servlet Cookie constructor rejects names that are reserved or not valid tokens, so a
        // bad name fails here with an exception.
        Cookie cookie = new Cookie(pCookieName, pCookieValue );
        cookie.setSecure(COOKIE_SECURE);
        cookie.setMaxAge(pMaxAge);
        cookie.setPath(pPath);
        return cookie;
    }

    /**
     * Deletes a cookie by name
     *
     * @param pResponse the http response
     * @param pCookieName cookie name
     * @param pCookieValue cookie value
     */
    private static void deleteCookie(HttpServletResponse pResponse, String pCookieName,
                                     String pCookieValue)
    {
        // Max age 0 asks the browser to drop the cookie; the path must match "/" or a cookie set
        // under another path stays.
        Cookie cookie = createCookie( pCookieName, pCookieValue, "/", 0);
        pResponse.addCookie(cookie);
    }

    /**
     * Returns a cookie value by name
     *
     * @param pRequest the http request
     * @param pCookieName cookie name
     *
     * @return cookie value
     */
    public static String getCookieValue(HttpServletRequest pRequest,
                                        String pCookieName)
    {
        Cookie[] cookies = pRequest.getCookies();
        // A request with no cookies yields null from getCookies, and a null name can match
        // nothing, so both return null.
        if (cookies != null && pCookieName != null)
        {
            for (int i = 0; i < cookies.length; ++i)
            {
                // If several cookies share the name, the first one in request order wins.
                if (cookies[i].getName().equals(pCookieName))
                {
                    return cookies[i].getValue();
                }
            }
        }
        return null;
    }
}
