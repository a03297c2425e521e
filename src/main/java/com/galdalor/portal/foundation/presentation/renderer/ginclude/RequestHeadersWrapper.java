/*
 * Holds a list of header names lowercased at construction, so lookups can compare against
 * lowercase names.
 */
package com.galdalor.portal.foundation.presentation.renderer.ginclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RequestHeadersWrapper {
    
	private List<String> underlyingBean = new ArrayList<>();

    /**
     * Locale.ENGLISH keeps lowercasing independent of the default locale.
     */
    public RequestHeadersWrapper(List<String> underlyingBean) {
        for (String header : underlyingBean) {
            this.underlyingBean.add(header.toLowerCase(Locale.ENGLISH));
        }
    }

    public List<String> getList() {
        return underlyingBean;
    }

}
