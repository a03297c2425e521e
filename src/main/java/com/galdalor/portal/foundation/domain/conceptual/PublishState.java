package com.galdalor.portal.foundation.domain.conceptual;

import java.util.Locale;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

import org.springframework.util.StringUtils;

/**
 * The possible publish states of an item.
 *
 */
@XmlType
@XmlEnum(String.class)
public enum PublishState {

    /**
     * The item has not been published.
     */
    NOT_PUBLISHED,

    /**
     * The item has been published.
     */
    PUBLISHED,

    /**
     * The item has been unpublished.
     */
    UNPUBLISHED,

    /**
     * The item has been modifications compared with the copy in the target database.
     */
    HAS_MODIFICATIONS,

    /**
     * This (folder) item has items which have been modified.
     */
    HAS_MODIFIED_ITEMS;

    /**
     * Text is upper-cased in the default locale, so "published" gives PUBLISHED. Blank or unknown
     * text gives null instead of an exception.
     */
    public static PublishState getInstance(final String pValue) {
        PublishState state = null;
        if (StringUtils.hasText(pValue)) {
            try {
                state = PublishState.valueOf(pValue.toUpperCase(Locale.getDefault()));
            } catch (IllegalArgumentException e) {
                // Ignore exception, return null
                state = null;
            }
        }
        return state;
    }
}
