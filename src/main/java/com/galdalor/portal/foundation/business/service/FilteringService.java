package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Filter;

import java.util.List;

/**
 * Service responsible for filtering the list of items based on the filter
 */
public interface FilteringService {
    /**
     * Returns a list of filtered items given a filter criteria.
     *
     * @param items a list of items
     * @param filter the filter
     * @return the filtered items
     */
    List<Item> filter(List<Item> items, Filter filter);
}
