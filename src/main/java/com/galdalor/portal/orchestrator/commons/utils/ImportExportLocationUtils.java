package com.galdalor.portal.orchestrator.commons.utils;

import java.io.File;

/**
 * Builds the folders of import and export under the configured locations: uploads wait in
 * {@code <import>/import}, are extracted into {@code <import>/extract/<package>}, and end in the
 * failed, suspicious or completed folder (the configured one, else a folder of that name under the
 * import location). Exports are assembled in {@code <export>/assembly/<package>} and zipped into
 * {@code <export>/export/<package>/<package>.zip}.
 */
public final class ImportExportLocationUtils {

    private static final String IMPORT_FOLDER = "import";
    private static final String EXTRACTION_FOLDER = "extract";
    private static final String FAILED_FOLDER = "failed";
    private static final String SUSPICIOUS_FOLDER = "suspicious";
    private static final String COMPLETED_FOLDER = "completed";
    private static final String EXPORT_FOLDER = "export";
    private static final String ASSEMBLY_FOLDER = "assembly";
    private static final String ZIP_EXTENSION = ".zip";

    private ImportExportLocationUtils() {
    }

    public static String importFolder(final String pBaseLocation) {
        return join(pBaseLocation, IMPORT_FOLDER);
    }

    public static String extractionFolder(final String pBaseLocation) {
        return join(pBaseLocation, EXTRACTION_FOLDER);
    }

    public static String extractionFolderForPackage(final String pBaseLocation, final String pPackageId) {
        return join(extractionFolder(pBaseLocation), pPackageId);
    }

    public static String failedFolder(final String pFailedLocation, final String pBaseLocation) {
        return configuredOrDefault(pFailedLocation, pBaseLocation, FAILED_FOLDER);
    }

    public static String suspiciousFolder(final String pSuspiciousLocation, final String pBaseLocation) {
        return configuredOrDefault(pSuspiciousLocation, pBaseLocation, SUSPICIOUS_FOLDER);
    }

    public static String completedFolder(final String pCompletedLocation, final String pBaseLocation) {
        return configuredOrDefault(pCompletedLocation, pBaseLocation, COMPLETED_FOLDER);
    }

    public static String exportFolder(final String pExportLocation) {
        return join(pExportLocation, EXPORT_FOLDER);
    }

    public static String assemblyFolder(final String pExportLocation) {
        return join(pExportLocation, ASSEMBLY_FOLDER);
    }

    public static String exportFolderForPackage(final String pExportLocation, final String pPackageId) {
        return join(exportFolder(pExportLocation), pPackageId);
    }

    public static String assemblyFolderForPackage(final String pExportLocation, final String pPackageId) {
        return join(assemblyFolder(pExportLocation), pPackageId);
    }

    /**
     * The path of the archive named {@code <package>.zip} in the export folder of its package.
     */
    public static String exportFileNameForPackage(final String pExportLocation, final String pFileName) {
        // Only a trailing lower-case ".zip" is stripped. "pkg.zip" and "pkg" both give
        // <export>/export/pkg/pkg.zip, while "pkg.ZIP" gives <export>/export/pkg.ZIP/pkg.ZIP.zip.
        String packageId = pFileName.endsWith(ZIP_EXTENSION)
                ? pFileName.substring(0, pFileName.length() - ZIP_EXTENSION.length()) : pFileName;
        return join(exportFolderForPackage(pExportLocation, packageId), packageId + ZIP_EXTENSION);
    }

    /**
     * A size in bytes as text, e.g. "1.5 KiB" (binary units) or "1.5 kB" (SI units).
     */
    public static String bytesToReadableString(final long pBytes, final boolean pSi) {
        int unit = pSi ? 1000 : 1024;
        // Negative sizes are below the unit too and print as plain bytes, e.g. "-5 B".
        if (pBytes < unit) {
            return pBytes + " B";
        }
        // exp is the largest power of the unit not above the size. For example, 1536 bytes in
        // binary gives log(1536)/log(1024) ≈ 1.06, so exp is 1 and the result is "1.5 KiB". A long
        // stays below 1024^7 and 1000^7, so exp never passes 6 and the prefix index stays in
        // range.
        int exp = (int) (Math.log(pBytes) / Math.log(unit));
        String prefix = (pSi ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (pSi ? "" : "i");
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %sB", pBytes / Math.pow(unit, exp), prefix);
    }

    private static String configuredOrDefault(final String pConfigured, final String pBaseLocation,
            final String pFolder) {
        // A blank configured value counts as unset. A non-blank one is returned as is, untrimmed
        // and not joined with the base.
        if (pConfigured != null && !pConfigured.trim().isEmpty()) {
            return pConfigured;
        }
        return join(pBaseLocation, pFolder);
    }

    private static String join(final String pParent, final String pChild) {
        // A null parent leaves the child as a relative path on its own; a null child throws
        // NullPointerException.
        return new File(pParent, pChild).getPath();
    }
}
