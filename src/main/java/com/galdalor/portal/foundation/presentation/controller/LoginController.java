/*
 * Answers the security outcome URLs under bb-public-api/security with a response body and a fixed
 * HTTP status for each outcome. Login success, login failure, not-logged-in and logout success
 * each build an AuthenticationResult from a success flag, a message code and the optional redirect
 * parameter. Access-denied returns a plain ErrorMessage instead. No method holds state, so they
 * can be called in any order.
 */
package com.galdalor.portal.foundation.presentation.controller;

import com.galdalor.portal.foundation.commons.security.AuthenticationResult;
import com.galdalor.portal.foundation.domain.model.ErrorMessage;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "bb-public-api/security")
public class LoginController {
    @RequestMapping(value = "success")
    @ResponseBody
    @ResponseStatus(value = HttpStatus.OK)
    public AuthenticationResult success(@RequestParam(value = "redirect", required = false) String redirect) {
        return new AuthenticationResult(true, "LOGIN.SUCCESS", redirect);
    }

    @RequestMapping(value = "failure")
    @ResponseBody
    @ResponseStatus(value = HttpStatus.UNAUTHORIZED)
    public AuthenticationResult failure(@RequestParam(value = "redirect", required = false) String redirect, @RequestParam(value = "errorCode", required = false) String errorCode) {
        // Unlike the other outcomes, the message code comes from the caller's errorCode parameter,
        // so it is null when that parameter is absent.
        return new AuthenticationResult(false, errorCode, redirect);
    }

    @RequestMapping(value = "not-logged-in")
    @ResponseBody
    @ResponseStatus(value = HttpStatus.UNAUTHORIZED)
    public AuthenticationResult notLoggedIn(@RequestParam(value = "redirect", required = false) String redirect) {
        return new AuthenticationResult(false, "LOGIN.NOT_LOGGED_IN", redirect);
    }

    @RequestMapping(value = "access-denied")
    @ResponseBody
    @ResponseStatus(value = HttpStatus.FORBIDDEN)
    public ErrorMessage accessDenied() {
        // Returns 403 with a fixed text only, carrying no redirect and no message code.
        return new ErrorMessage("Access denied");
    }

    @RequestMapping(value = "logout-success")
    @ResponseBody
    @ResponseStatus(value = HttpStatus.OK)
    public AuthenticationResult logoutSuccess(@RequestParam(value = "redirect", required = false) String redirect) {
        return new AuthenticationResult(true, "LOGOUT.SUCCESS", redirect);
    }
}
