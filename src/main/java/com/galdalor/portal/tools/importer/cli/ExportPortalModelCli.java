/*
 * Downloads the portal model as XML from the portal server and saves it as text in the file named
 * by -f. It sends a single GET to /export/portal.xml with the portal name and group flag as query
 * parameters, always excluding content. The request goes through a RestTemplate authenticated with
 * -u/-p or the -h header.
 */
package com.galdalor.portal.tools.importer.cli;

import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.HostType;
import com.galdalor.portal.tools.importer.RestClientHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.web.client.RestTemplate;

public class ExportPortalModelCli extends AbstractCli {
    private final static List<String> MANDATORY_PARAMETERS = Arrays.asList("s", "f", "i");

    ExportPortalModelCli() {
        super("export-portal-model");
    }

    @Override
    public String getParameterDescription() {
        return "-s portalserverurl -i portalname -f exportFilename [-u username -p password | -h headername:headervalue] [-g]";
    }

    @Override
    protected List<String> getMandatoryParameters() {
        return MANDATORY_PARAMETERS;
    }

    @Override
    protected void executeInternal(Map<String, String> argValuesMap) throws ExecuteException {
        String username = argValuesMap.get("u");
        String password = argValuesMap.get("p");
        String serverUrl = argValuesMap.get("s");
        String filename = argValuesMap.get("f");
        String portalName = argValuesMap.get("i");
        String ssoHeader = argValuesMap.get("h");
        // -g is a presence flag; any value given with it is ignored.
        boolean includeGroups = argValuesMap.containsKey("g");

        try {
            exportPortal(username, password, serverUrl, portalName, includeGroups, filename, ssoHeader);
        } catch (IOException e) {
            // Only write failures are wrapped here; errors raised by the request itself are not
            // IOExceptions and are not caught in this method.
            throw new ExecuteException("Error importing archive", e);
        }
    }

    private void exportPortal(String username, String password, String serverUrl, String portalName,
                              boolean includeGroups, String filename, String ssoHeader) throws IOException {
        String exportUrl = serverUrl + "/export/portal.xml";
        Host host = Host.fromUrl(serverUrl, HostType.PORTAL_SERVER, username, password);
        RestTemplate rest = RestClientHelper.createRestAuthenticationTemplate(host, ssoHeader);

        String response =
                rest.getForObject(exportUrl + "?portalName=" + portalName + "&includeContent=false&includeGroups=" + includeGroups,
                        String.class);
        FileUtils.writeStringToFile(new File(filename), response);
    }
}
