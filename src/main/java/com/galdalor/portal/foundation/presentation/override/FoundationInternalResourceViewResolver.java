/*
 * Builds views like Spring's internal resource resolver but turns off dispatch-loop prevention, so
 * a view may forward to the same path as the current request without Spring throwing.
 */
package com.galdalor.portal.foundation.presentation.override;

import org.springframework.web.servlet.view.AbstractUrlBasedView;
import org.springframework.web.servlet.view.InternalResourceView;
import org.springframework.web.servlet.view.InternalResourceViewResolver;

public class FoundationInternalResourceViewResolver extends InternalResourceViewResolver {

    @Override
    protected AbstractUrlBasedView buildView(String pViewName) throws Exception {
        InternalResourceView view = (InternalResourceView) super.buildView(pViewName);
        view.setPreventDispatchLoop(false);
        return view;
    }
}
