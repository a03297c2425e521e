/*
 * Maps command names to the objects that run them. Each constant wraps one BaseCli instance
 * created when the enum is initialised, and execute, getMethod and getParameterDescription
 * delegate to it.
 */
package com.galdalor.portal.tools.importer.cli;

import com.galdalor.portal.tools.importer.UsageException;

import java.util.Map;

/**
 * Enumeration of supported commands
 */
public enum CliType {
    EXPORT_PORTAL(new ExportPortalCli()),
    IMPORT_PORTAL_MODEL(new ImportPortalModelCli()),
    EXPORT_PORTAL_MODEL(new ExportPortalModelCli()),
    IMPORT_ARCHIVE(new ImportArchiveCli()),
    EXPORT_PACKAGE(new ExportPackageCli()),
    IMPORT_PACKAGE(new ImportPackageCli()),
    IMPORT_PORTAL_PACKAGE(new ImportPortalPackageCli());

    private final BaseCli command;

    CliType(final BaseCli command) {
        this.command = command;
    }

    public void execute(final Map<String, String> argValuesMap) throws ExecuteException {
        command.execute(argValuesMap);
    }

    /**
     * Searches the constants in order by command name, so "import-archive" returns IMPORT_ARCHIVE;
     * a null or unknown name matches nothing and ends in UsageException.
     */
    public static CliType get(final String method) {
        for(CliType type : CliType.values()) {
            if (type.getMethod().equals(method))
                return type;
        }

        throw new UsageException("Could not parse command: " + method);
    }

    public String getMethod() {
        return command.getName();
    }

    public String getParameterDescription() {
        return command.getParameterDescription();
    }
}
