package com.galdalor.portal.contentservices.util;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.commons.collections.comparators.ComparatorChain;

public final class FilterUtil {

    private FilterUtil() {

    }

    /**
     * Split filter on comma. Will add basic properties if requested. If filter is null, empty or "*" then null is
     * returned which means everything passes the filter.
     * 
     * @param filter
     *            the original filter
     * @param includeBasicProps
     *            indicate if basic properties should be added to the filter
     * @return a set of filters split on comma or <code>null</code>
     */
    public static Set<String> splitFilter(String filter, boolean includeBasicProps) {
        if (filter == null) {
            return null;
        }

        // A blank filter or the "*" wildcard means no filtering, and callers treat null as
        // "everything passes".
        if (filter.trim().length() == 0 || "*".equals(filter)) {
            return null;
        }

        Set<String> filters = new HashSet<String>();
        // Basic identity properties are always kept when requested, so callers can still identify
        // and type every object even with a narrow filter.
        if (includeBasicProps) {
            filters.add("cmis:objectId");
            filters.add("cmis:objectTypeId");
            filters.add("cmis:baseTypeId");
        }

        // Empty entries are dropped, so "a,,b, " yields {a, b} (plus the basic properties if
        // requested).
        for (String flt : filter.split(",")) {
            flt = flt.trim();
            if (flt.length() > 0) {
                filters.add(flt);
            }
        }

        return filters;
    }

    public static boolean isRenditionIncluded(Set<String> filters, RenditionData renditionData) {
        if ((filters == null) || filters.contains(renditionData.getKind())) {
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

    /**
     * Check if filter is valid by checking that filter is a valid {@link PropertyDefinition#getQueryName() query name}
     * of a property definition of this type.
     * 
     * @param typeDefinition
     *            the type to check against
     * @param filters
     *            the filter to be checked
     * @return <code>null</code> if none of the filters are invalid otherwise the first invalid filter is returned
     */
    public static String isFilterValid(TypeDefinition typeDefinition, Set<String> filters) {
        // Null means no filter, which is never invalid.
        if (filters == null) {
            return null;
        }

        Map<String, PropertyDefinition<?>> propertyDefinitionMap = typeDefinition.getPropertyDefinitions();

        // Filters are matched against query names, not property ids; the set is unordered, so
        // "first invalid" is whichever the iteration reaches first.
        for (String filter : filters) {
            boolean filterIsValid = false;
            for (PropertyDefinition propertyDefinition : propertyDefinitionMap.values()) {
                if (filter.equals(propertyDefinition.getQueryName())) {
                    filterIsValid = true;
                    break;
                }
            }

            if (!filterIsValid) {
                return filter;
            }
        }

        return null;
    }

    /**
     * Calculate maximum items of result set.
     * 
     * @param maxItems
     *            The requested number of items.
     * @return the requested number of items if set and greater than zero otherwise 10000 is used
     */
    public static int maxItems(BigInteger maxItems) {
        // intValue keeps only the low 32 bits, so a very large request can turn negative and fall
        // back to 10000.
        return (maxItems != null && maxItems.intValue() > 0) ? maxItems.intValue() : 10000;
    }

    /**
     * Calculate starting item of result set.
     * 
     * @param skipCount
     *            The number of items to skip
     * @return the number of items to skip if set and greater than zero otherwise skip nothing
     */
    public static int skipCount(BigInteger skipCount) {
        // Zero, negative or null all mean skip nothing.
        return (skipCount != null && skipCount.intValue() > 0) ? skipCount.intValue() : 0;
    }

    /**
     * Function sorts an unsorted List of ObjectData objects. Sorting is based on the list {@code orderBy} which could
     * contain multiple clauses for double/triple sorting. <br/>
     * The default sorting of the list is ascending: {@code SELECT * FROM Document ORDER BY A} or {@code SELECT * FROM
     * Document ORDER BY A ASC}, but descending order may be explicitly requested: {@code SELECT * FROM Document ORDER
     * BY A DESC}, {@code SELECT * FROM Document ORDER BY A DESC, B} or {@code SELECT * FROM Document ORDER BY A DESC, B
     * DESC} <br/>
     * The example:
     * <p>
     * {@code SELECT * FROM Document ORDER BY count, versionLabel, title}
     * </p>
     * <p>
     * We need to sort tempList by 3 elements: A(count), B(versionLabel), C(title). First, we get (A, B, C) triplet from
     * SQL query string, then: - Read the value of A parameter a1 from ofLeft Object, the value of A parameter a2 - from
     * right Object - compare a1 and a2. Depending on comparison implementations result the order of Objects will be
     * changed. - If a1 and a2 am equal we are moving to the next parameter (i.e. to B) and try to change the order of
     * Objects in group. - If a1 and a2 am not equal we stops to consumer next elements of triplet (i.e.
     * don't consumer B and C) and have the last order for tempList <br/>
     * 
     * @param tempList
     *            the unsorted list
     * @param orderBy
     *            part of SQL query
     * @return the given list, sorted in place
     */
    public static List<ObjectData> sort(List<ObjectData> tempList, String orderBy) {
        if (orderBy == null) {
            return tempList;
        }
        ComparatorChain comparatorChain = new ComparatorChain();
        // Each comma-separated clause becomes one link of the chain; earlier clauses take priority
        // and later ones only break ties.
        String[] orders = orderBy.split(",");
        if (orders != null && orders.length > 0) {
            for (String order : orders) {
                // Clauses are split on single spaces, so "A DESC" sorts descending while "A  DESC"
                // with two spaces has three parts and sorts ascending.
                String[] args = order.trim().split(" ");
                if (args != null && args.length >= 1) {
                    // Anything other than exactly "name desc" (any case) sorts ascending.
                    boolean isReverse = args.length == 2 && args[1].equalsIgnoreCase("desc");
                    comparatorChain.addComparator(createComparator(args[0]), isReverse);
                }
            }
        }
        // The chain refuses to compare with no comparators, so sorting is skipped when there are
        // none.
        if (comparatorChain.size() > 0) {
            Collections.sort(tempList, comparatorChain);
        }
        return tempList;
    }

    /**
     * The function is used to create a functional interface with ObjectData. The comparator can compare objects by
     * the specified query name.
     * 
     * @param queryName
     *            the property to compare by
     * @return a comparator on the values of the given property
     */
    private static Comparator<ObjectData> createComparator(final String queryName) {
        Comparator<ObjectData> comparator = new Comparator<ObjectData>() {
            @Override
            public int compare(ObjectData cod1, ObjectData cod2) {
                // Property values are cast to Comparable and compared directly, so both objects
                // must hold a non-null value of mutually comparable types for the named property.
                Comparable<Object> value1 =
                        (Comparable) ObjectDataHelper.getPropertyValue(queryName, cod1.getProperties());
                Comparable<Object> value2 =
                        (Comparable) ObjectDataHelper.getPropertyValue(queryName, cod2.getProperties());
                return value1.compareTo(value2);
            }
        };
        return comparator;
    }
}
