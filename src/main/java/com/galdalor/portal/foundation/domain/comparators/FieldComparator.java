/*
 * Compares two items by a bean property named in the sorter, read through Commons BeanUtils
 * reflection. Any of the three reflection failures is rethrown as
 * FoundationIllegalArgumentException. A value that is not Comparable fails the cast with
 * ClassCastException. Before comparing, a Date paired with a Timestamp is converted to Timestamp,
 * and the final comparison treats null as smaller than any value.
 */
package com.galdalor.portal.foundation.domain.comparators;

import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.SorterDefinition;

import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.ObjectUtils;

public class FieldComparator extends AbstractCompositeItemComparator {

    public FieldComparator(final AbstractCompositeItemComparator nextComparator, final SorterDefinition sorter) {
        super(nextComparator, sorter);
    }

    @Override
    protected int compareInternal(final Item first, final Item second) {
        Comparable<?> firstValue;
        Comparable<?> secondValue;
        try {
            // The field name is used as a bean property name, so the item needs a matching
            // readable getter or NoSuchMethodException follows.
            firstValue = (Comparable) PropertyUtils.getProperty(first, sorter.getFieldName());
            secondValue = (Comparable) PropertyUtils.getProperty(second, sorter.getFieldName());
        } catch (IllegalAccessException e) {
            throw new FoundationIllegalArgumentException("Invalid item field", e);
        } catch (InvocationTargetException e) {
            throw new FoundationIllegalArgumentException("Invalid item field", e);
        } catch (NoSuchMethodException e) {
            throw new FoundationIllegalArgumentException("Invalid item field", e);
        }
        // Turns the plain Date side into a Timestamp holding the same milliseconds. Both values
        // are then compared as Timestamps, whichever side held the Timestamp originally.
        if (firstValue instanceof Date && secondValue instanceof Timestamp) {
            Date date = (Date) firstValue;
            firstValue = new Timestamp(date.getTime());
        } else if (firstValue instanceof Timestamp && secondValue instanceof Date) {
            Date date = (Date) secondValue;
            secondValue = new Timestamp(date.getTime());
        }
        // ObjectUtils.compare handles nulls: with one null value, that item sorts first, and two
        // nulls compare as 0.
        return ObjectUtils.compare((Comparable) firstValue, (Comparable) secondValue);
    }

}
