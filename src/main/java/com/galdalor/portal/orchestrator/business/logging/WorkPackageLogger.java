/*
 * Declares addLog, which takes a uuid string and a WorkPackageLog entry.
 */
package com.galdalor.portal.orchestrator.business.logging;

import com.galdalor.portal.orchestrator.domain.WorkPackageLog;

public interface WorkPackageLogger {

	void addLog(String uuid , WorkPackageLog wpLog);
}
