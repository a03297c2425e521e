package com.galdalor.portal.foundation.business.exceptions;

import com.galdalor.portal.foundation.domain.conceptual.Item;

/**
 * Indicates that an operation could not be performed due to a missing
 * dependency.
 * 
 * Note that we do not want to add multiple details to this Exception,
 * @see MissingDependenciesException for more...
 */
public class MissingDependencyException extends PublishingException
{
    private static final String MESSAGE = "Publishing failed since there was some missing dependency!";

    /**
     * Package-private so MissingDependenciesException can read it directly when merging.
     */
    MissingDependency missingDependency;

    public MissingDependencyException(
            Item pDependentItem,
            Class<? extends Item> pMissingItemClass, 
            String pMissingItemContextName,
            String pMissingItemIdentifier)
    {
        super(MESSAGE);
        missingDependency = new MissingDependency(pDependentItem, pMissingItemClass, pMissingItemContextName, pMissingItemIdentifier);        
    }
    
    public MissingDependencyException(
        Item pDependentItem, 
        String pMissingItemContextName,
        String pMissingItemIdentifier)
    {
        // Item.class is used when the exact missing type is unknown.
        this(pDependentItem, Item.class, pMissingItemContextName, pMissingItemIdentifier);
    }

    public MissingDependency getMissingDependency()
    {
        return missingDependency;
    }

    @Override
    public String toString()
    {
        // Overrides Throwable.toString, so the message is left out of this text.
        return "MissingDependencyException{" + "missingDependency=" + missingDependency + '}';
    }
}
