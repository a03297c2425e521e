package com.galdalor.portal.foundation.domain.publishing;

/**
 * {@link ResolvingStrategy} tells whether linked items are resolved along with an item.
 */
public enum ResolvingStrategy {
    /**
     * SourceItemRef falls back to WITH_LINKED_ITEMS when built through its no-argument
     * constructor.
     */
    NO_LINKED_ITEMS, WITH_LINKED_ITEMS
}
