/*
 * Turns CMIS request parameters (property filters, rendition filters, paging counts and an orderBy
 * clause) into values used to trim and order object lists. splitFilter yields the set that
 * isRenditionIncluded tests against, with null standing for no restriction. sort builds a chain of
 * property comparators, one per orderBy clause, which read values through RepositoryObjectUtils.
 */
package com.galdalor.portal.contentservices.util;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.RenditionData;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.comparators.ComparatorChain;

public final class FilterUtil {

    private FilterUtil() {
    }

    public static Set<String> splitFilter(String filter, boolean includeBasicProps) {
        // Null, blank or "*" all mean every property, signalled by returning null rather than an
        // empty set.
        if (filter == null || filter.trim().length() == 0 || "*".equals(filter)) {
            return null;
        }
        Set<String> filters = new HashSet<>();
        // The three basic identity properties are added so they are in the result even when the
        // filter omits them.
        if (includeBasicProps) {
            filters.add("cmis:objectId");
            filters.add("cmis:objectTypeId");
            filters.add("cmis:baseTypeId");
        }
        // Example: "cmis:name, cmis:path" with includeBasicProps gives the three basic ids plus
        // cmis:name and cmis:path; empty pieces such as those from ",," are dropped.
        for (String flt : filter.split(",")) {
            flt = flt.trim();
            if (flt.length() > 0) {
                filters.add(flt);
            }
        }
        return filters;
    }

    public static boolean isRenditionIncluded(Set<String> filters, RenditionData renditionData) {
        if (filters == null || filters.contains(renditionData.getKind())) {
            return true;
        }
        for (String filter : filters) {
            if (filter.endsWith("/*")) {
                String str = filter.substring(0, filter.lastIndexOf("*"));
                if (renditionData.getKind().startsWith(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int maxItems(BigInteger maxItems) {
        // A null, zero or negative value falls back to a page size of 10000.
        return (maxItems != null && maxItems.intValue() > 0) ? maxItems.intValue() : 10000;
    }

    public static int skipCount(BigInteger skipCount) {
        return (skipCount != null && skipCount.intValue() > 0) ? skipCount.intValue() : 0;
    }

    public static List<ObjectData> sort(List<ObjectData> tempList, String orderBy) {
        if (orderBy == null) {
            return tempList;
        }

        ComparatorChain comparatorChain = new ComparatorChain();
        String[] orders = orderBy.split(",");
        if (orders.length > 0) {
            for (String order : orders) {
                // Each clause is "queryName [direction]"; only a second token of "desc", in any
                // case, reverses, so "cmis:name desc,cmis:creationDate" sorts by name descending
                // and breaks ties by creation date ascending.
                String[] args = order.split(" ");
                if (args.length >= 1) {
                    boolean isReverse = args.length == 2 && args[1].equalsIgnoreCase("desc");
                    comparatorChain.addComparator(createComparator(args[0]), isReverse);
                }
            }
        }

        if (comparatorChain.size() > 0) {
            // Sorts the given list in place and returns that same list.
            tempList.sort(comparatorChain);
        }
        return tempList;
    }

    private static Comparator<ObjectData> createComparator(final String queryName) {

        return (cod1, cod2) -> {
            Comparable<Object> value1 = RepositoryObjectUtils.getPropertyValue(queryName, cod1.getProperties());
            Comparable<Object> value2 = RepositoryObjectUtils.getPropertyValue(queryName, cod2.getProperties());
            // Values are compared by their own natural order, so both values must be comparable
            // with each other.
            return value1.compareTo(value2);
        };

    }

}
