/*
 * Downloads one exported package from the portal server and writes the returned bytes to the file
 * given by -f. The URL is built from -s, an optional -c context and -i, and is requested through
 * an authenticated RestTemplate. Non-2xx answers are turned into exceptions by
 * ExportPackageErrorHandler before anything is written.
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
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Export a package from the portal
 */
public class ExportPackageCli extends AbstractCli {

    public ExportPackageCli() {
        super("export-package");
    }

    @Override
    protected List<String> getMandatoryParameters() {
        // Authentication is not listed here because AbstractCli already requires either -u with
        // -p, or -h.
        return Arrays.asList("i", "f", "s");
    }

    @Override
    public String getParameterDescription() {
        return "-i itemName -f archivefile -s serverurl [-c context-item-name] [-u username -p password | -h headername:headervalue]";
    }

    @Override
    protected void executeInternal(Map<String, String> argValuesMap) throws ExecuteException {
        String username = argValuesMap.get("u");
        String password = argValuesMap.get("p");
        String serverUrl = argValuesMap.get("s");
        String itemName = argValuesMap.get("i");
        String filename = argValuesMap.get("f");
        String portalName = argValuesMap.get("c");
        String ssoHeader = argValuesMap.get("h");

        byte[] exportData = getExport(serverUrl, portalName, itemName, username, password, ssoHeader);

        // Only reached when the request succeeded; a failed download throws from the error
        // handler, so no file is written for it.
        try {
            FileUtils.writeByteArrayToFile(new File(filename), exportData);
        } catch (IOException e) {
            throw new ExecuteException("Error writing export file: " + e.getMessage());
        }
    }

    private byte[] getExport(String serverUrl, String portalName, String itemName, String username,
                             String password, String ssoHeader) {
        String exportUrl = serverUrl + "/export/package/";

        if (StringUtils.hasText(portalName)) {
            exportUrl += portalName + "/";
        }

        exportUrl += itemName;

        Host host = Host.fromUrl(exportUrl, HostType.PORTAL_SERVER, username, password);

        RestTemplate rest = RestClientHelper.createRestAuthenticationTemplate(host, ssoHeader);
        rest.setErrorHandler(new ExportPackageErrorHandler());

        return rest.getForObject(exportUrl, byte[].class);
    }
}
