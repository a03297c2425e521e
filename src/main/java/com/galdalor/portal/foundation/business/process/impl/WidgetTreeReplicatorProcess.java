package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.foundation.business.process.ItemTreeReplicatorProcess;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Process for duplicating widget.
 *
 */
@Component("widgetTreeReplicatorProcess")
public class WidgetTreeReplicatorProcess implements
		ItemTreeReplicatorProcess<Widget> {

	/**
	 * Helper bound to the widget service for this process.
	 */
	private ReplicationHelper<Widget> replicationHelper;

	@Autowired
	public WidgetTreeReplicatorProcess(@Qualifier("widgetBusinessService") ItemBusinessService<Widget> widgetBusinessService,
			@Qualifier("rootResourceReader") ResourceReader resourceReader,
			@Qualifier("resourceWriter") ResourceWriter resourceWriter) {

		// Same root resource reader and writer as the page process, so widget resources are copied
		// the same way.
		replicationHelper = new ReplicationHelper<Widget>(widgetBusinessService, resourceReader, resourceWriter);
	}

	/**
	 * duplicate a Widget.
	 *
	 * @param source the parent item to clone
	 * @param target the target container, to clone the source into.
	 * @param includeSource should clone from source item?
	 *
	 * @return the duplicated item; else null.
	 * @throws FoundationException thrown by the service layer
	 */
	@Override
	public Widget duplicateItem(Widget source, BaseContainer target, Boolean includeSource)
			throws FoundationException {
		// A widget is never cloned without itself, so false gives null and nothing is written.
		if (!includeSource) {
			return null;
		}
        // don't clone children
        Widget cloned = replicationHelper.cloneItem(source, target);
		// Only the widget's own properties and any children already on the clone are rewritten;
		// the source's children are not duplicated.
		replicationHelper.replaceSourceUuidAndNameInProperties(source, cloned);
		return cloned;
	}

}
