/*
 * Turns publishing problems into logger output and entries on publish results. A
 * missing-dependency failure becomes one ERROR log on a result item, with one line for each
 * missing dependency. Each line is headed by the type and title of the item's topmost ancestor,
 * found by walking parent links through the item business service. Item logs go to the class
 * logger at a matching level, and logAndSetError also keeps the first ERROR or FATAL message on
 * the publish result. The only state is the injected service, so the methods can be called in any
 * order.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.exceptions.MissingDependenciesException;
import com.galdalor.portal.foundation.business.exceptions.MissingDependency;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.publishing.PublishResult;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItem;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItemLog;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItemLogLevel;
import com.galdalor.portal.foundation.domain.publishing.PublishResultItemLogType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("publishingBusinessProcessLogger")
public class PublishingBusinessProcessLogger {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PublishingBusinessProcessLogger.class);

    public static final String SERVER_ERROR = "server error";
    public static final String MISSING_DEPENDENCY_TEMPLATE = "%s %s missing dependency: %s";
    public static final String MISSING_MASTER_PAGE_TEMPLATE = "%s %s missing Master Page: %s";
    /**
     * Filled by log with the log type, context name, item name and log message, in that order.
     */
    public static final String LOG_MESSAGE_TEMPLATE = "%s {contextName: %s, itemName: %s} %s";
    public static final char NEW_LINE = '\n';
    /**
     * Its five placeholders are filled in order by the array from getLogParameters: dependent item
     * type, its uuid, the missing item's class name, the missing item's context name and its
     * identifier.
     */
    public static final String LOGGER_MESSAGE_TEMPLATE =
        "{} with uuid: {} could not be published since dependency {} " +
            "within context: {} and identifier {} was missing";

    private final ItemBusinessService<Item> itemBusinessService;

    @Autowired
    public PublishingBusinessProcessLogger(@Qualifier("itemBusinessService")
                                           final ItemBusinessService<Item> itemBusinessService) {
        this.itemBusinessService = itemBusinessService;
    }

    <T extends Item> void logMissingDependency(final T item,
                                               final PublishResultItem resultItem,
                                               final MissingDependenciesException dependencyException) {

        // If the ancestor lookup fails, parentItem is null and the item's own type and title or
        // name are used instead.
        final Item parentItem = getTopParentItem(item.getContextItemName(), item.getName());
        final String type = parentItem == null ? item.getType() : parentItem.getType();
        final String name = getItemTitleOrName(parentItem == null ? item : parentItem);
        final StringBuilder message = new StringBuilder();

        // Each missing dependency adds one line ending in a newline, so the message has a trailing
        // newline. With no missing dependencies, the ERROR log is still added with an empty
        // message.
        for (final MissingDependency missingDependency : dependencyException.getMissingDependencies()) {
            // The template depends on whether the item itself, not its top ancestor, is a Page.
            // For example, type T, name N and identifier X give "T N missing Master Page: X" for a
            // Page and "T N missing dependency: X" otherwise.
            message.append(String.format(this.resolveTemplate(item), type, name,
                                            missingDependency.getMissingItemIdentifier()));
            message.append(NEW_LINE);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(LOGGER_MESSAGE_TEMPLATE, getLogParameters(missingDependency));
            }
        }

        // All lines go into a single log entry rather than one entry per dependency.
        resultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.ERROR,
            PublishResultItemLogType.DEPENDENCY_VALIDATION_MISSING_DEPENDENCY_ERROR, message.toString()));
    }

    /**
     * Unlike the other methods, this creates its own result item, adds it to publishResult and
     * marks the whole result as having errors.
     */
    void logNoPublishAction(final Item item, final PublishResult publishResult) {
        final PublishResultItem resultItem = PublishResultItem.create(item);
        resultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.ERROR,
            PublishResultItemLogType.UNPUBLISH_ERROR, "No publish action set on " + getItemTitleOrName(item)));
        publishResult.add(resultItem);
        publishResult.setHasErrors(true);
    }

    void log(final String contextName, final String itemName, final PublishResultItemLog log) {

        final String message = String.format(LOG_MESSAGE_TEMPLATE,
                                                log.getType(),
                                                contextName,
                                                itemName,
                                                log.getMessage());

        // FATAL shares the ERROR branch; a level outside the five listed is not written.
        switch (log.getLevel()) {
            case FATAL:
            case ERROR:
                LOGGER.error(LogEvents.ERROR.PUBLISHING_RESULT_ERROR, message);
                break;
            case WARN:
                LOGGER.warn(LogEvents.WARN.PUBLISHING_RESULT_WARN, message);
                break;
            case INFO:
                LOGGER.info(message);
                break;
            case DEBUG:
                LOGGER.debug(message);
                break;
            default:
                break;
        }

    }

    void logAndSetError(final PublishResult publishResult,
                        final String contextName,
                        final String itemName,
                        final PublishResultItemLog log) {

        log(contextName, itemName, log);

        // Only the first ERROR or FATAL message is kept, because the check requires the error list
        // to be empty. Later errors are still written to the logger but are not added.
        if (isErrorOrFatalWithNoErrorLogs(publishResult, log)) {
            publishResult.getPublishResultErrorLogs().add(log.getMessage());
        }
    }

    private <T extends Item> String resolveTemplate(final T item) {
        return item instanceof Page ? MISSING_MASTER_PAGE_TEMPLATE : MISSING_DEPENDENCY_TEMPLATE;
    }

    private String getItemTitleOrName(final Item item) {

        final String title = item.getTitle();
        // An empty title is returned as it is; only a null title falls back to the name.
        if (title != null) {
            return title;
        }

        return item.getName();
    }

    private Item getTopParentItem(final String contextItemName, final String itemName) {
        try {
            Item parentItem = itemBusinessService.getItem(contextItemName, itemName, false);
            // Climbs one parent at a time until an item's parent name equals its context name,
            // which marks a top-level item. A null parent name or a failed lookup throws, and the
            // catch below handles it.
            while (!parentItem.getParentItemName().contentEquals(parentItem.getContextItemName())) {
                parentItem = itemBusinessService
                        .getItem(parentItem.getContextItemName(), parentItem.getParentItemName(), false);
            }
            return parentItem;
        } catch (final Exception exception) {
            LOGGER.info("Item not found or any other exception raised return null");
            return null;
        }
    }

    private boolean isErrorOrFatalWithNoErrorLogs(final PublishResult publishResult,
                                                  final PublishResultItemLog log) {

        return publishResult.getPublishResultErrorLogs().size() == 0 &&
            (log.getLevel().equals(PublishResultItemLogLevel.ERROR)
                || log.getLevel().equals(PublishResultItemLogLevel.FATAL));
    }

    private Object[] getLogParameters(final MissingDependency dependency) {
        final Item dependentItem = dependency.getDependentItem();
        return new Object[] {dependentItem.getType(), dependentItem.getUuid(),
            dependency.getMissingItemClass().getName(), dependency.getMissingItemContextName(),
            dependency.getMissingItemIdentifier()};
    }
}
