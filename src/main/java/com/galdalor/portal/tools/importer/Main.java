/*
 * Command-line entry point for the importer. It turns the arguments into a map and takes the
 * command name from the map's null key. It resolves that name to a CliType and runs it with the
 * whole map. A usage error prints the message and one example invocation per CliType. Execution
 * errors, unexpected HTTP response codes and unsupported operations print their message. Each of
 * these four failures ends the JVM with exit status 1; any other exception propagates out of main.
 */
package com.galdalor.portal.tools.importer;

import com.galdalor.portal.tools.importer.cli.CliType;
import com.galdalor.portal.tools.importer.cli.ExecuteException;
import com.galdalor.portal.tools.importer.util.CliUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Map;

public class Main {

    /**
     * @param pArgs
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     */
    public static void main(final String[] pArgs)
            throws UnsupportedEncodingException,
            MalformedURLException, UsageException {

        String method;
        try {
            final Map<String, String> argValuesMap =
                CliUtil.getArgValuesMap(pArgs);
            // The command name is stored under the null key of the argument map, apart from the
            // named options.
            method = argValuesMap.get(null);
            final CliType cliType = CliType.get(method);
            cliType.execute(argValuesMap);
        } catch (final UsageException ue) {
            printUsage(ue);
            System.exit(1);
        } catch (final ExecuteException e) {
            System.out.println("Error during command execution: "
                    + e.getMessage());
            System.exit(1);
        } catch (final HttpResponseException hre) {
            System.out.println(hre.getMessage());
            System.exit(1);
        } catch (final UnsupportedOperationException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }

    }

    /**
     * Prints usage
     * 
     * @param ue
     */
    private static void printUsage(final UsageException ue) {
        // Derives the jar name from where this class was loaded. For example, running from
        // /opt/tools/importer.jar gives "importer.jar", so the printed examples match the actual
        // invocation.
        final String jarName =
            new File(Main.class.getProtectionDomain().getCodeSource()
                    .getLocation().getPath()).getName();
        System.out.println(ue.getMessage());
        System.out.println("Usage examples:");
        // Prints one example line per CliType constant, in declaration order.
        for (final CliType cliType : CliType.values()) {
            System.out.println("java -jar " + jarName + " "
                    + cliType.getMethod() + " "
                    + cliType.getParameterDescription());
        }
        System.out.println();
        System.out.println("Parameters in square brackets [] are optional; "
                + "for authentication either -u and -p for user/password");
        System.out.println("or -h name:value for SSO header name and value "
                + "should be specified.\n");
        System.out.println("Commands communicating with orchestrator always "
                + "need a userid and password.");
        System.out.println("All boolean parameters are optional and will be "
                + "true if you include them in the parameters list");
        System.out.println("[-C] - include content");
        System.out.println("[-g] - include group");
    }

}
