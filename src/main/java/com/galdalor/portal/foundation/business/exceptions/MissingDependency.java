/*
 * Immutable description of one missing dependency: the item that depends, plus the class, context
 * name and identifier of what it needs. The constructor is package-private, so records are made
 * only by code in this package, such as the two missing-dependency exceptions.
 */
package com.galdalor.portal.foundation.business.exceptions;

import com.galdalor.portal.foundation.domain.conceptual.Item;

public class MissingDependency
{
    private final Item dependentItem;
    private final Class<? extends Item> missingItemClass;
    private final String missingItemContextName;
    private final String missingItemIdentifier;
    
    MissingDependency(
            Item pDependentItem,
            Class<? extends Item> pMissingItemClass, 
            String pMissingItemContextName,
            String pMissingItemIdentifier)
    {
        super();
        
        this.dependentItem = pDependentItem;
        this.missingItemClass = pMissingItemClass;
        this.missingItemContextName = pMissingItemContextName;
        this.missingItemIdentifier = pMissingItemIdentifier;
    }
    
    public Item getDependentItem()
    {
        return dependentItem;
    }

    public Class<? extends Item> getMissingItemClass()
    {
        return missingItemClass;
    }

    public String getMissingItemContextName()
    {
        return missingItemContextName;
    }

    public String getMissingItemIdentifier()
    {
        return missingItemIdentifier;
    }

    @Override
    public String toString()
    {
        // A null class prints as "null" rather than failing; dependentItem has no such guard and
        // must be non-null. For class Item, context "ctx" and identifier "42" the text ends with
        // missingItemClassName=Item, missingItemContextName='ctx', missingItemIdentifier='42'}.
        String missingItemClassName = null;
        if (missingItemClass != null)
        {
            missingItemClassName = missingItemClass.getSimpleName();
        }
        return new StringBuilder()
            .append("MissingDependency{dependentItem=").append(dependentItem.toShortString())
            .append(", missingItemClassName=").append(missingItemClassName)
            .append(", missingItemContextName='").append(missingItemContextName)
            .append('\'')
            .append(", missingItemIdentifier='").append(missingItemIdentifier).append('\'')
            .append('}').toString();
    }
}
