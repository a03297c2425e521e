/*
 * Gives every command one shared entry point: execute runs the subclass's executeInternal only
 * after the arguments pass validation, and otherwise prints a reason and throws UsageException.
 * Validation checks authentication first, then each name from getMandatoryParameters, and stops at
 * the first failure.
 */
package com.galdalor.portal.tools.importer.cli;

import com.galdalor.portal.tools.importer.UsageException;

import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public abstract class AbstractCli implements BaseCli {

    private String name;

    AbstractCli(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void execute(Map<String, String> argValuesMap) throws ExecuteException {
        if (validate(argValuesMap)) {
            executeInternal(argValuesMap);
        } else {
            System.out.println("Invalid arguments.");
            throw new UsageException("Invalid arguments.");
        }
    }

    private boolean validate(Map<String, String> argValuesMap) {
        if (!hasValidAuthentication(argValuesMap)) {
            System.out.println("Please specify either -u and -p for userid/password, or -h for SSO header");
            return false;
        }

        // hasText rejects null, empty and whitespace-only values, so -i "  " fails just like a
        // missing -i.
        for (String param : getMandatoryParameters()) {
            if (!StringUtils.hasText(argValuesMap.get(param))) {
                System.out.println("Mandatory parameter '" + param + "' missing or empty");
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts two shapes: a non-blank user id with a non-empty password, in which case any -h is
     * ignored, or an -h header with neither -u nor -p. A password given without a user id falls
     * through to the SSO check and fails there.
     */
    private boolean hasValidAuthentication(Map<String, String> argumentsMap) {
        String userid = argumentsMap.get("u");
        String password = argumentsMap.get("p");
        String ssoHeader = argumentsMap.get("h");

        if (userid == null && password == null && ssoHeader == null)
            return false;

        if (userid != null)
            return StringUtils.hasText(userid) && StringUtils.hasLength(password);

        return hasValidSsoAuthentication(userid, password, ssoHeader);
    }

    private boolean hasValidSsoAuthentication(String userid, String password, String ssoHeader) {
        if (userid == null && password == null) {
            // split drops trailing empty pieces. So "X-User:alice" gives two parts and passes,
            // while "X-User", "X-User:" and "a:b:c" give one, one and three parts and fail.
            String[] namevalue = ssoHeader.split(":");
            return namevalue.length == 2;
        }

        return false;
    }

    /**
     * Execute the internal logic of the CLI
     */
    protected abstract void executeInternal(Map<String, String> argValuesMap) throws ExecuteException;

    /**
     * Get the list of mandatory parameters
     */
    protected abstract List<String> getMandatoryParameters();


}
