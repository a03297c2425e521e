/*
 * Turns publishing problems into entries on publish results and into application log lines. A
 * missing-dependency failure is reported as one ERROR entry on the result item, naming the topmost
 * parent of the failing item, which is found by walking parent links through the item service. Log
 * entries are written at a logger level that matches their own level. logAndSetError also copies
 * the first error or fatal message into the result's error list.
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

@Service(value = "publishingBusinessProcessLogger")
public class PublishingBusinessProcessLogger {

    private static final StrictLogger LOGGER =
        LoggerFactory.PS.logger(PublishingBusinessProcessLogger.class);

    public static final String SERVER_ERROR = "server error";

    /**
     * Filled with type, name and missing identifier; for example "widget", "News" and "feed" give
     * "widget News missing dependency: feed".
     */
    public static final String MISSING_DEPENDENCY_TEMPLATE =
        "%s %s missing dependency: %s";

    /**
     * Takes the same three arguments; used when the failing item is a Page.
     */
    public static final String MISSING_MASTER_PAGE_TEMPLATE =
        "%s %s missing Master Page: %s";

    /**
     * Arguments are log type, context name, item name and message; for example context "site" and
     * item "home" put "{contextName: site, itemName: home}" between the type and the text.
     */
    public static final String LOG_MESSAGE_TEMPLATE = "%s {contextName: %s, itemName: %s} %s";

    public static final char NEW_LINE = '\n';

    /**
     * The five {} placeholders are filled in order by getLogParameters.
     */
    public static final String LOGGER_MESSAGE_TEMPLATE =
        "{} with uuid: {} could not be published "
        + "since dependency {} within context: {} and identifier {} was missing";

    private final ItemBusinessService<Item> itemBusinessService;

    @Autowired
    public PublishingBusinessProcessLogger(
        @Qualifier("itemBusinessService") ItemBusinessService<Item> itemBusinessService) {
        this.itemBusinessService = itemBusinessService;
    }

    <T extends Item> void logMissingDependency(T item,
        PublishResultItem resultItem,
        MissingDependenciesException dependencyException) {
        // The report names the top parent when it can be found. If the lookup fails,
        // getTopParentItem returns null and the item's own type and title or name are used
        // instead.
        Item parentItem = getTopParentItem(item.getContextItemName(), item.getName());
        String type = parentItem == null ? item.getType() : parentItem.getType();
        String name = getItemTitleOrName(parentItem == null ? item : parentItem);
        StringBuilder message = new StringBuilder();
        // Each missing dependency adds one newline-terminated line. The template is chosen from
        // the failing item, not its parent, so a Page yields master-page wording. An empty
        // dependency list still adds an ERROR entry with an empty message.
        for (MissingDependency missingDependency :
            dependencyException.getMissingDependencies()) {
            message.append(String.format(resolveTemplate(item), type, name,
                missingDependency.getMissingItemIdentifier()));
            message.append(NEW_LINE);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(LOGGER_MESSAGE_TEMPLATE, getLogParameters(missingDependency));
            }
        }

        resultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.ERROR,
            PublishResultItemLogType.DEPENDENCY_VALIDATION_MISSING_DEPENDENCY_ERROR,
            message.toString()));
    }

    /**
     * Records a result entry for an item that has no publish action and marks the whole result as
     * having errors.
     */
    void logNoPublishAction(Item item, PublishResult publishResult) {
        PublishResultItem resultItem = PublishResultItem.create(item);
        resultItem.addLog(new PublishResultItemLog(PublishResultItemLogLevel.ERROR,
            PublishResultItemLogType.UNPUBLISH_ERROR,
            "No publish action set on " + getItemTitleOrName(item)));
        publishResult.add(resultItem);
        publishResult.setHasErrors(true);
    }

    void log(String contextName, String itemName, PublishResultItemLog log) {
        final String message =
            String.format(LOG_MESSAGE_TEMPLATE, log.getType(), contextName, itemName, log.getMessage());
        // FATAL and ERROR share the error call with the result-error event; a level outside these
        // five cases writes nothing.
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
        }
    }

    void logAndSetError(PublishResult publishResult, String contextName, String itemName,
        PublishResultItemLog log) {
        log(contextName, itemName, log);
        // Only the first ERROR or FATAL message reaches the error list. Once the list holds
        // anything, later errors are still logged but not added; for example, two errors in a row
        // leave only the first message.
        if (isErrorOrFatalWithNoErrorLogs(publishResult, log)) {
            publishResult.getPublishResultErrorLogs().add(log.getMessage());
        }
    }

    private <T extends Item> String resolveTemplate(T item) {
        return item instanceof Page ?
            MISSING_MASTER_PAGE_TEMPLATE :
            MISSING_DEPENDENCY_TEMPLATE;
    }

    private String getItemTitleOrName(Item pItem) {
        String title = pItem.getTitle();
        // Only a null title falls back to the name; an empty title is returned as is.
        if (title != null) {
            return title;
        }
        return pItem.getName();
    }

    private Item getTopParentItem(String contextItemName, String pItemName) {
        try {
            Item parentItem = itemBusinessService.getItem(contextItemName, pItemName, false);
            // Climbs until an item's parent name equals its context name, which marks the top of
            // the chain; each step issues one more lookup.
            while (!parentItem.getParentItemName()
                .contentEquals(parentItem.getContextItemName())) {
                parentItem = itemBusinessService
                    .getItem(parentItem.getContextItemName(), parentItem.getParentItemName(), false);
            }
            return parentItem;
        } catch (Exception exception) {
            LOGGER.info("Item not found or any other exception raised return null");
            return null;
        }
    }

    private boolean isErrorOrFatalWithNoErrorLogs(PublishResult pPublishResult,
        PublishResultItemLog log) {
        // True only when the result has no error logs yet and the level is ERROR or FATAL.
        return pPublishResult.getPublishResultErrorLogs().size() == 0 && (
            log.getLevel().equals(PublishResultItemLogLevel.ERROR) ||
                log.getLevel().equals(PublishResultItemLogLevel.FATAL));
    }

    private Object[] getLogParameters(MissingDependency dependency) {
        Item dependentItem = dependency.getDependentItem();
        // Order matches the placeholders of LOGGER_MESSAGE_TEMPLATE: the dependent item's type and
        // uuid, then the missing item's class, context and identifier.
        return new Object[]{
            dependentItem.getType(),
            dependentItem.getUuid(),
            dependency.getMissingItemClass().getName(),
            dependency.getMissingItemContextName(),
            dependency.getMissingItemIdentifier()
        };
    }
}
