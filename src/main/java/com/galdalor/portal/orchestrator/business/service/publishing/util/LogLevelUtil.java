package com.galdalor.portal.orchestrator.business.service.publishing.util;

import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.portalserver.PublishResult;
import com.galdalor.portal.orchestrator.domain.portalserver.PublishResultItem;
import com.galdalor.portal.orchestrator.domain.portalserver.PublishResultItemLog;
import com.galdalor.portal.orchestrator.domain.portalserver.PublishResultItemLogLevel;

import java.util.Iterator;
import java.util.List;

/**
 * Utility class for filtering logging output based on a log level.
 */
public class LogLevelUtil {
    /**
     * Filter log messages in the workpackage, removing those whose level compares greater than the given level.
     *
     * @param workpackage The workpackage to filter log messages on
     * @param level       The level to filter log messages by, defaults to ERROR when null.
     */
    public static void filterLogLevels(WorkPackage workpackage, PublishResultItemLogLevel level) {
        // A null level means ERROR, so only ERROR and anything ordering before it survive the
        // filter.
        if (level == null) {
            level = PublishResultItemLogLevel.ERROR;
        }
        PublishResult publishResult = workpackage.getPublishResult();
        if (publishResult != null) {
            for (PublishResultItem publishResultItem : publishResult.getPublishResultItems()) {
                List<PublishResultItemLog> logs = publishResultItem.getLogs();
                // The explicit iterator lets entries be removed while walking the list; removing
                // through the list inside a for-each loop would throw
                // ConcurrentModificationException.
                for (Iterator<PublishResultItemLog> iterator = logs.iterator(); iterator.hasNext(); ) {
                    PublishResultItemLog logItem = iterator.next();
                    // Filtering follows the enum's declaration order, so reordering the constants
                    // in PublishResultItemLogLevel changes what is kept.
                    if (logItem.getLevel().compareTo(level) > 0) {
                        iterator.remove();
                    }
                }
            }
        }
    }
}
