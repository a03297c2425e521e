/*
 * Wraps a CMIS service so that create, createDocument, setContentStream, the object lookups,
 * getAllVersions, getChildren and query each produce one debug record describing the call and its
 * outcome. Each overridden method creates a LogBuilder, records its arguments, delegates to the
 * CmisServiceWrapper superclass, appends the returned id or objects, and then writes the whole
 * text with a single debug call. A fresh builder is made per invocation and owns its buffer and
 * date formatter, so nothing is shared between concurrent calls. If the delegate throws, the
 * record for that call is never written.
 */
package com.galdalor.portal.contentservices.repository.protocol.cmis.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.RepositoryObject;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectListImpl;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.chemistry.opencmis.server.support.CmisServiceWrapper;
import org.apache.commons.lang3.StringUtils;

/**
 * Only the overridden operations are logged; every other CMIS operation is handled by the
 * CmisServiceWrapper base class unchanged.
 */
@SuppressWarnings("squid:S1192")
// Ignore warning to declare message string as a constant
public class LoggingCmisServiceWrapper extends CmisServiceWrapper<CmisService> {

    /**
     * The logger is obtained for the CmisServiceWrapper class, so that logger's debug setting
     * decides whether any record built here is formatted and written.
     */
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(CmisServiceWrapper.class);

    /**
     * Hands the wrapped service and the four BigInteger defaults to CmisServiceWrapper, which
     * applies them as listing limits and depths for types and objects when a request leaves them
     * unset.
     */
    public LoggingCmisServiceWrapper(CmisService service, BigInteger defaultTypesMaxItems,
            BigInteger defaultTypesDepth, BigInteger defaultMaxItems, BigInteger defaultDepth) {
        super(service, defaultTypesMaxItems, defaultTypesDepth, defaultMaxItems, defaultDepth);
    }

    @Override
    @SuppressWarnings("squid:S00107")//Suppressing sonarLint Warning :
              // Methods should not have too many parameters
              // As this is overriding cmis service function
              // this many parameters are not in our control
    public String create(String repositoryId, Properties properties, String folderId, ContentStream contentStream,
            VersioningState versioningState, List<String> policies, ExtensionsData extension) {
        final String cmisMethodName = "create()";
        // Arguments are recorded before delegating, so the Started timestamp marks the moment
        // before the wrapped service runs. Properties and the content stream are written at indent
        // level 0, flush left; policies and extension are passed on but not recorded.
        final LogBuilder logMessage = newLogBuilder(cmisMethodName)
                .logServiceInvocationParameters(
                        "repositoryId", repositoryId,
                        "folderId", folderId,
                        "versioningState", versioningState)
                .logProperties(properties, 0)
                .logContentStream(contentStream, 0);

        // If the delegate throws, the method leaves here and log() is never reached, so a failed
        // call produces no record.
        String objectId = super.create(repositoryId, properties, folderId, contentStream, versioningState,
                policies, extension);

        // create yields only the new id, so a null change token is passed and logObjectId leaves
        // out the ChangeToken line.
        logMessage.logObjectId(objectId, null).log();
        return objectId;
    }

    @SuppressWarnings("squid:S00107")//Suppressing SonarLint Warning :
              // Methods should not have too many parameters
              // As this is overriding cmis service function
              // this many parameters are not in our control
    public String createDocument(String repositoryId, Properties properties, String folderId,
            ContentStream contentStream, VersioningState versioningState, List<String> policies, Acl addAces,
            Acl removeAces, ExtensionsData extension) {
        // Follows the same record, delegate, log sequence as create; policies, addAces and
        // removeAces are not written to the record.
        final String cmisMethodName = "createDocument()";
        // The wrapped service is reached through super.createDocument with all arguments,
        // including addAces and removeAces.
        final LogBuilder logMessage = newLogBuilder(cmisMethodName)
                .logServiceInvocationParameters(
                        "repositoryId", repositoryId,
                        "folderId", folderId,
                        "versioningState", versioningState)
                .logProperties(properties, 0)
                .logContentStream(contentStream, 0);

        String objectId = super.createDocument(repositoryId, properties, folderId, contentStream, versioningState,
                policies, addAces, removeAces, extension);

        logMessage.logObjectId(objectId, null).log();
        return objectId;
    }

    @Override
    public void setContentStream(String repositoryId, Holder<String> objectId, Boolean overwriteFlag,
            Holder<String> changeToken, ContentStream contentStream, ExtensionsData extension) {
        final String cmisMethodName = "setContentStream()";
        // StringBuilder converts the Holder arguments to text when this line runs, so the record
        // shows their incoming contents. logObjectId after the call reads the values the delegate
        // may have replaced. The content stream block is indented one level, four spaces.
        final LogBuilder logMessage = newLogBuilder(cmisMethodName).logServiceInvocationParameters(
                "repositoryId", repositoryId,
                "objectId", objectId,
                "overwriteFlag", overwriteFlag,
                "changeToken", changeToken)
                .logContentStream(contentStream, 1);

        super.setContentStream(repositoryId, objectId, overwriteFlag, changeToken, contentStream,
                extension);

        // The Holder overload unwraps both holders, treating a null Holder as a null value, before
        // printing the id and any change token.
        logMessage.logObjectId(objectId, changeToken).log();
    }

    @Override
    public ObjectData getObject(String repositoryId, String objectId, String filter, Boolean includeAllowableActions,
            IncludeRelationships includeRelationships, String renditionFilter, Boolean includePolicyIds,
            Boolean includeAcl, ExtensionsData extension) {
        final String cmisMethodName = "getObject()";
        // Six of the arguments are recorded here; includePolicyIds, includeAcl and extension reach
        // the delegate but not the record.
        final LogBuilder logMessage = newLogBuilder(cmisMethodName)
                .logServiceInvocationParameters(
                        "repositoryId", repositoryId,
                        "objectId", objectId,
                        "filter", filter,
                        "includeAllowableActions", includeAllowableActions,
                        "includeRelationships", includeRelationships,
                        "renditionFilter", renditionFilter);
        ObjectData result = super.getObject(repositoryId, objectId, filter, includeAllowableActions, includeRelationships,
                renditionFilter, includePolicyIds, includeAcl, extension);

        // An ObjectData result selects the single-object overload, which prints one block at
        // indent level 1 with no numbered header.
        logMessage.logServiceInvocationResult(result).log();
        return result;
    }

    @Override
    public ObjectData getObjectByPath(String repositoryId, String path, String filter,
            Boolean includeAllowableActions, IncludeRelationships includeRelationships,
            String renditionFilter, Boolean includePolicyIds, Boolean includeAcl,
            ExtensionsData extension) {
        final String cmisMethodName = "getObjectByPath()";
        final LogBuilder logMessage = newLogBuilder(cmisMethodName)
                .logServiceInvocationParameters(
                        "repositoryId", repositoryId,
                        "path", path,
                        "filter", filter,
                        "includeAllowableActions", includeAllowableActions,
                        "includeRelationships", includeRelationships,
                        "renditionFilter", renditionFilter,
                        "includePolicyIds", includePolicyIds,
                        "includeAcl", includeAcl);

        ObjectData result = super.getObjectByPath(repositoryId, path, filter, includeAllowableActions,
                includeRelationships, renditionFilter, includePolicyIds, includeAcl, extension);

        // Same single-object output as getObject; a null result prints as [NULL] inside the result
        // block.
        logMessage.logServiceInvocationResult(result).log();
        return result;
    }

    @Override
    public ObjectData getObjectOfLatestVersion(String repositoryId, String objectId, String versionSeriesId,
            Boolean major, String filter, Boolean includeAllowableActions,
            IncludeRelationships includeRelationships, String renditionFilter,
            Boolean includePolicyIds, Boolean includeAcl, ExtensionsData extension) {

        final String cmisMethodName = "getObjectOfLatestVersion()";
        final LogBuilder logMessage = newLogBuilder(cmisMethodName)
                .logServiceInvocationParameters(
                        "repositoryId", repositoryId,
                        "objectId", objectId,
                        "versionSeriesId", versionSeriesId,
                        "major", major,
                        "filter", filter,
                        "includeAllowableActions", includeAllowableActions,
                        "includeRelationships", includeRelationships,
                        "renditionFilter", renditionFilter,
                        "includePolicyIds", includePolicyIds,
                        "includeAcl", includeAcl);
        ObjectData result = super.getObjectOfLatestVersion(repositoryId, objectId, versionSeriesId,
                major, filter, includeAllowableActions,
                includeRelationships, renditionFilter,
                includePolicyIds, includeAcl, extension);

        // objectId and versionSeriesId are both recorded, whichever of them the caller supplied,
        // and the returned version is printed as one block.
        logMessage.logServiceInvocationResult(result).log();
        return result;
    }

    @Override
    public List<ObjectData> getAllVersions(String repositoryId, String objectId,
                                           String versionSeriesId, String filter, Boolean includeAllowableActions,
                                           ExtensionsData extension) {
        final String cmisMethodName = "getAllVersions()";
        final LogBuilder logMessage = newLogBuilder(cmisMethodName)
                .logServiceInvocationParameters(
                        "repositoryId", repositoryId,
                        "objectId", objectId,
                        "versionSeriesId", versionSeriesId,
                        "filter", filter,
                        "includeAllowableActions",includeAllowableActions);
        List<ObjectData> results = super.getAllVersions(repositoryId, objectId,
                versionSeriesId, filter, includeAllowableActions, extension);

        // The List overload wraps the versions in an ObjectListImpl, with a null list treated as
        // empty, and then numbers each version from 1.
        logMessage.logServiceInvocationResult(results).log();

        return results;
    }

    @Override
    public ObjectInFolderList getChildren(String repositoryId, String folderId, String filter, String orderBy,
            Boolean includeAllowableActions, IncludeRelationships includeRelationships,
            String renditionFilter, Boolean includePathSegment,
            BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
        final String cmisMethodName = "getChildren()";
        final LogBuilder logMessage = newLogBuilder(cmisMethodName)
                .logServiceInvocationParameters(
                        "repositoryId", repositoryId,
                        "folderId", folderId,
                        "filter", filter,
                        "orderBy", orderBy,
                        "includeAllowableActions", includeAllowableActions,
                        "includeRelationships", includeRelationships,
                        "renditionFilter", renditionFilter,
                        "includePathSegment", includePathSegment,
                        "maxItems", maxItems,
                        "skipCount", skipCount);

        ObjectInFolderList results = super.getChildren(repositoryId, folderId, filter,
                orderBy, includeAllowableActions, includeRelationships,
                renditionFilter, includePathSegment, maxItems, skipCount, extension);

        // Each ObjectInFolderData entry is unwrapped with getObject(), so only the object itself
        // is printed, not the path segment requested by includePathSegment.
        logMessage.logServiceInvocationResult(results).log();

        return results;
    }

    @Override
    public ObjectList query(String repositoryId, String statement, Boolean searchAllVersions,
            Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
            BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
        final String cmisMethodName = "query()";
        final LogBuilder logMessage = newLogBuilder(cmisMethodName)
                .logServiceInvocationParameters(
                        "repositoryId", repositoryId,
                        "statement", statement,
                        "searchAllVersions", searchAllVersions,
                        "includeAllowableActions", includeAllowableActions,
                        "includeRelationships", includeRelationships,
                        "renditionFilter", renditionFilter,
                        "maxItems", maxItems,
                        "skipCount", skipCount);

        ObjectList results = super.query(repositoryId, statement, searchAllVersions,
                includeAllowableActions, includeRelationships, renditionFilter, maxItems,
                skipCount, extension);
        // Results are numbered in the order the ObjectList returns them; list-level values such as
        // item counts are not included.
        logMessage.logServiceInvocationResult(results).log();
        return results;
    }

    /**
     * One builder per service call, so each record contains only the text of its own call.
     */
    private LogBuilder newLogBuilder(final String cmisMethodName) {
        return new LogBuilder(cmisMethodName);
    }

    /**
     * Accumulates one multi-line record in logMsg. Callers chain a parameters step, optional
     * properties or content stream steps, one result step, and finally log(); each step appends to
     * the same buffer and returns this.
     */
    private class LogBuilder {

        private static final String NEWLINE = "\n";
        /**
         * Printed in place of a blank string value, so an empty property shows as two quote
         * characters instead of nothing after the colon.
         */
        private static final String EMPTYSTRING = "\"\"";

        /**
         * Each builder has its own SimpleDateFormat because that class keeps mutable state. The
         * pattern gives date, 24-hour time and a numeric zone offset such as +0100.
         */
        private final SimpleDateFormat datetimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

        private final String cmisMethodName;

        private final StringBuilder logMsg;

        public LogBuilder(final String cmisMethodName) {
            this.cmisMethodName = cmisMethodName;
            this.logMsg = new StringBuilder();
        }

        public LogBuilder logServiceInvocationParameters(Object... parameters) {
            // With debug off, the step returns without touching the buffer, so no formatting cost
            // is paid.
            if (!LOGGER.isDebugEnabled()) {
                return this;
            }
            logMsg.append(NEWLINE);
            logMsg.append(NEWLINE);
            logMsg.append("START== ")
                    .append(cmisMethodName)
                    .append(" ===============================================================")
                    .append(NEWLINE);
            logMsg.append(NEWLINE);
            logMsg.append("Started: ").append(datetimeFormatter.format(new Date())).append(NEWLINE);
            logMsg.append("Parameters:").append(NEWLINE);
            // Both a null array and an empty varargs list print a single [NONE] line.
            if (parameters == null || parameters.length == 0) {
                logMsg.append("    [NONE]").append(NEWLINE);
            } else {
                // parameters are given as name/value pairs
                for (int i = 0; i < parameters.length; i++) {
                    // Each pass consumes two entries: the name at i and, through ++i, the value at
                    // i+1; the loop header's i++ then moves on to the next name. For
                    // ("repositoryId", "r1", "folderId", "f1") this prints "repositoryId: r1" then
                    // "folderId: f1". Callers must pass an even count, because with an odd count
                    // the last ++i steps past the end and throws ArrayIndexOutOfBoundsException.
                    logMsg.append("    ")
                            .append(parameters[i])
                            .append(": ")
                            .append(parameters[++i])
                            .append(NEWLINE);
                }
            }
            logMsg.append(NEWLINE);
            return this;
        }

        public LogBuilder logServiceInvocationResult(ObjectInFolderList repositoryObjects) {
            if (!LOGGER.isDebugEnabled()) {
                return this;
            }
            logMsg.append(NEWLINE);
            logMsg.append("Result of ").append(cmisMethodName).append(NEWLINE);
            int index = 0;
            // index is pre-incremented, so entries are numbered 1, 2, 3 in the order getObjects()
            // returns them.
            for (ObjectInFolderData result : repositoryObjects.getObjects()) {
                logMsg.append(++index)
                        .append(" ]-------------------------")
                        .append(NEWLINE);
                // Each child object is printed at indent level 1, four spaces, under its numbered
                // header.
                logServiceInvocationSingleResult(result.getObject(), 1);
            }
            // The END footer closes the result section opened by "Result of", so each result step
            // writes exactly one footer.
            logMsg.append("END==").append(cmisMethodName)
                    .append("===================================================================")
                    .append(NEWLINE);
            logMsg.append(NEWLINE);
            return this;
        }

        public LogBuilder logServiceInvocationResult(ObjectList repositoryObjects) {
            if (!LOGGER.isDebugEnabled()) {
                return this;
            }

            logMsg.append(NEWLINE);
            logMsg.append("Result of ").append(cmisMethodName).append(NEWLINE);
            int index = 0;
            for (ObjectData result : repositoryObjects.getObjects()) {
                logMsg.append(++index)
                        .append(" ]-------------------------")
                        .append(NEWLINE);

                logServiceInvocationSingleResult(result, 1);

            }
            logMsg.append("END==").append(cmisMethodName)
                    .append("===================================================================")
                    .append(NEWLINE);
            logMsg.append(NEWLINE);
            return this;
        }

        public LogBuilder logServiceInvocationResult(List<ObjectData> repositoryObjects) {
            if (!LOGGER.isDebugEnabled()) {
                return this;
            }

            // Reuses the ObjectList overload instead of repeating its loop, so list and ObjectList
            // results look identical in the record.
            ObjectListImpl objectList = new ObjectListImpl();
            objectList.setObjects(repositoryObjects == null
                    ? Collections.<ObjectData>emptyList() : repositoryObjects);
            return logServiceInvocationResult(objectList);
        }

        public LogBuilder logServiceInvocationResult(ObjectData repositoryObject) {
            if (!LOGGER.isDebugEnabled()) {
                return this;
            }
            logMsg.append(NEWLINE);
            logMsg.append("Result of ").append(cmisMethodName).append(NEWLINE);

            logServiceInvocationSingleResult(repositoryObject, 1);

            logMsg.append("END==").append(cmisMethodName)
                    .append("===================================================================")
                    .append(NEWLINE);
            logMsg.append(NEWLINE);
            return this;
        }

        /**
         * Prints one object. For RepositoryObject instances it first prints seven identity fields;
         * for any ObjectData it then prints the properties at the same indent, relationships one
         * level deeper, and each relationship's properties two levels deeper. With indent 1 the
         * Properties line starts at 4 spaces, its values at 8, relationship headers at 8 and
         * relationship property values at 16.
         */
        private void logServiceInvocationSingleResult(ObjectData repositoryObject, int indent) {
            if (!LOGGER.isDebugEnabled()) {
                return;
            }
            if (repositoryObject == null) {
                // A null object still produces a line, so a numbered header is never left empty.
                logMsg.append(indent(indent)).append("[NULL]").append(NEWLINE);
                return;
            }

            // The extra fields come from RepositoryObject getters rather than from the CMIS
            // properties; TypeId is read from the object's type definition.
            if (repositoryObject instanceof RepositoryObject) {
                logMsg.append(indent(indent))
                        .append("ObjectId: ")
                        .append(((RepositoryObject) repositoryObject).getId())
                        .append(NEWLINE);
                logMsg.append(indent(indent))
                        .append("Name: ")
                        .append(((RepositoryObject) repositoryObject).getName())
                        .append(NEWLINE);
                logMsg.append(indent(indent))
                        .append("Path: ")
                        .append(((RepositoryObject) repositoryObject).getPath())
                        .append(NEWLINE);
                logMsg.append(indent(indent))
                        .append("VersionLabel: ")
                        .append(((RepositoryObject) repositoryObject).getVersionLabel())
                        .append(NEWLINE);
                logMsg.append(indent(indent))
                        .append("VersionSeriesId: ")
                        .append(((RepositoryObject) repositoryObject).getVersionSeriesId())
                        .append(NEWLINE);
                logMsg.append(indent(indent))
                        .append("IsVersionable: ")
                        .append(((RepositoryObject) repositoryObject).isVersionable())
                        .append(NEWLINE);
                logMsg.append(indent(indent))
                        .append("TypeId: ")
                        .append(((RepositoryObject) repositoryObject).getObjectTypeDefinition().getId())
                        .append(NEWLINE);
            }

            logProperties(repositoryObject.getProperties(), indent);

            logMsg.append(indent(indent)).append("Relationships: ").append(NEWLINE);
            // A null relationship list and an empty one both print [NONE].
            if (repositoryObject.getRelationships() == null
                    || repositoryObject.getRelationships().size() == 0) {
                logMsg.append(indent(indent + 1)).append("[NONE]").append(NEWLINE);
            } else {
                for (ObjectData relationship : repositoryObject.getRelationships()) {
                    logMsg.append(indent(indent + 1))
                            .append("[Relationship: ")
                            .append(relationship.getId())
                            .append("]:")
                            .append(NEWLINE);
                    logProperties(relationship.getProperties(), indent + 2);
                }
            }

            // The trailing blank line separates consecutive objects in list results.
            logMsg.append(NEWLINE);
        }

        /**
         * Only the first value of each property is shown, so a multi-valued property prints one
         * entry. Values pass through getPropertyValue for dates and blank strings, and lines
         * follow the iteration order of the properties map.
         */
        public LogBuilder logProperties(Properties properties, int indent) {
            if (!LOGGER.isDebugEnabled()) {
                return this;
            }
            logMsg.append(indent(indent)).append("Properties: ").append(NEWLINE);
            // A null Properties object, a null map and an empty map all print [NONE].
            if (properties == null || properties.getProperties() == null
                    || properties.getProperties().size() <= 0) {
                logMsg.append(indent(indent + 1)).append("[NONE]").append(NEWLINE);
            } else {
                Collection<PropertyData<?>> props = properties.getProperties().values();
                for (PropertyData<?> property : props) {
                    logMsg.append(indent(indent + 1))
                            .append(property.getId())
                            .append(": ")
                            .append(getPropertyValue(property.getFirstValue()))
                            .append(NEWLINE);
                }
            }
            return this;
        }

        /**
         * Prints file name, MIME type and length only; the stream itself is never read here, so
         * its content is left for the delegate to consume.
         */
        public LogBuilder logContentStream(ContentStream contentStream, int indent) {
            if (!LOGGER.isDebugEnabled()) {
                return this;
            }
            logMsg.append(NEWLINE);
            logMsg.append(indent(indent)).append("ContentStream: ").append(NEWLINE);
            if (contentStream == null) {
                logMsg.append(indent(indent + 1)).append("[NONE]").append(NEWLINE);
            } else {
                logMsg.append(indent(indent + 1))
                        .append("fileName: ")
                        .append(contentStream.getFileName())
                        .append(NEWLINE);
                logMsg.append(indent(indent + 1))
                        .append("mimeType: ")
                        .append(contentStream.getMimeType())
                        .append(NEWLINE);
                logMsg.append(indent(indent + 1))
                        .append("length: ")
                        .append(contentStream.getLength())
                        .append(NEWLINE);
            }
            return this;
        }

        public LogBuilder logObjectId(Holder<String> objectIdHolder, Holder<String> changeTokenHolder) {
            // A null Holder counts as a null value rather than an error.
            String objectId = objectIdHolder == null ? null : objectIdHolder.getValue();
            String changeTokenId = changeTokenHolder == null ? null : changeTokenHolder.getValue();
            return logObjectId(objectId, changeTokenId);
        }

        /**
         * This step has no debug check, so the id block is appended whether or not debug is on;
         * log() then passes the text to LOGGER.debug, which decides if it is written.
         */
        public LogBuilder logObjectId(String objectId, String changeToken) {
            logMsg.append(NEWLINE);
            logMsg.append("Result of ").append(cmisMethodName).append(NEWLINE);
            logMsg.append("    ObjectId: ").append(objectId).append(NEWLINE);
            // The ChangeToken line appears only for a non-null token, which is the case only when
            // a setContentStream holder carries one.
            if (changeToken != null) {
                logMsg.append("    ChangeToken: ").append(changeToken).append(NEWLINE);
            }
            logMsg.append(NEWLINE);
            logMsg.append("END==").append(cmisMethodName)
                    .append("===================================================================")
                    .append(NEWLINE);
            logMsg.append(NEWLINE);
            return this;
        }

        /**
         * GregorianCalendar values are formatted with the builder's pattern, and an empty or
         * whitespace-only CharSequence becomes the two-character "" marker. Everything else,
         * including null, is returned unchanged and appended in its default string form, so null
         * prints as null.
         */
        private Object getPropertyValue(Object value) {
            if (value instanceof GregorianCalendar) {
                return datetimeFormatter.format(((GregorianCalendar) value).getTime());
            } else if ((value instanceof CharSequence) && (StringUtils.isWhitespace((CharSequence) value))) {
                return EMPTYSTRING;
            }
            return value;
        }

        private String indent(int tabCount) {
            // Four spaces per level: indent(0) is empty and indent(2) is eight spaces.
            return StringUtils.repeat(" ", tabCount * 4);
        }

        /**
         * Emits the whole record as one debug message; it is the last call in each chain and runs
         * only after the delegate has returned.
         */
        public void log() {
            LOGGER.debug(logMsg.toString());
        }
    }
}
