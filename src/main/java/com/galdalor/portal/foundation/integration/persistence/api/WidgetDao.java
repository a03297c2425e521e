package com.galdalor.portal.foundation.integration.persistence.api;

import com.galdalor.portal.foundation.domain.model.Widget;

/**
 * Widget Data Access Object
 */
public interface WidgetDao extends ItemDao<Widget> {

}
