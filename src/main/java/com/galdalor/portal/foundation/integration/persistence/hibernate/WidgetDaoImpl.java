/*
 * Spring repository bean named widgetDao that inherits its behavior from ItemDaoImpl for Widget
 * and supplies only the entity class.
 */
package com.galdalor.portal.foundation.integration.persistence.hibernate;

import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.persistence.api.WidgetDao;

import org.springframework.stereotype.Repository;

/**
 * A {@link WidgetDao} implementation.
 */
@Repository("widgetDao")
public class WidgetDaoImpl extends ItemDaoImpl<Widget> implements WidgetDao {

    @Override
    public Class getItemClass() {
        // Must match the Widget type argument given to ItemDaoImpl.
        return Widget.class;
    }

}
