package com.galdalor.portal.orchestrator.presentation.controller;

import java.security.Principal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.CompositeHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * A controller serving Online & OTAP server-side health check statuses.
 */
@Controller
public class HealthController {

    /**
     * Does not extend BaseController, so exceptions here skip its error mapping.
     */
    private final CompositeHealthIndicator compositeHealthIndicator;

    /**
     * Constructor.
     *
     * @param compositeHealthIndicator A CompositeHealthIndicator
     */
    @Autowired
    public HealthController(
            final CompositeHealthIndicator compositeHealthIndicator) {
        this.compositeHealthIndicator = compositeHealthIndicator;
    }

    /**
     * Returns the health of the Orchestrator.
     * Publicly only provides up/down/etc. Securely provides aggregated details.
     *
     * @return the aggregated health
     */
    @RequestMapping(value = "/health", produces = "application/json", method = RequestMethod.GET)
    @ResponseBody
    public Health health(final Principal principal) {

        // Only callers who pass isSecure see the details the indicators report.
        if (isSecure(principal)) {
            return compositeHealthIndicator.health();
        } else {
            // Other callers get the aggregate status alone, with no details.
            return Health.status(compositeHealthIndicator.health().getStatus()).build();
        }
    }

    private boolean isSecure(final Principal principal) {
        // Decided by the class name of the principal: any principal whose class name contains
        // "Anonymous" counts as not authenticated, as does null.
        return principal != null && !principal.getClass().getName().contains("Anonymous");
    }
}
