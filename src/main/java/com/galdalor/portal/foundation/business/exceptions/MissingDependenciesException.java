/*
 * Collects any number of missing-dependency records into one publishing exception, so many gaps
 * are reported together. Records arrive singly, from a MissingDependencyException, or merged from
 * another instance, and all paths funnel into one private add.
 */
package com.galdalor.portal.foundation.business.exceptions;

import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Indicates that an operation could not be performed due to one or more
 * missing dependencies.
 * We can thus add multiple details about missing dependencies..
 */
public class MissingDependenciesException extends PublishingException
{
    private static String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Kept in insertion order with duplicates allowed; it starts empty with room for five entries
     * before growing.
     */
    List<MissingDependency> missingDependencies = new ArrayList<MissingDependency> (5);

    public MissingDependenciesException()
    {
        super("Publishing failed due to some missing dependencies, see exception details for more details.");
    }

    public void addAllMissingDependencies(MissingDependenciesException exception)
    {
        // Reads the other exception's list directly and appends its records after this one's, in
        // their original order.
        for (MissingDependency missingDependency : exception.missingDependencies)
        {
            addMissingDependency(missingDependency);
        }
    }

    public void addMissingDependency(MissingDependencyException mde)
    {
        this.addMissingDependency(mde.missingDependency);
    }
    
    public void addMissingDependency(
        Item dependentItem, 
        String missingItemContextName, 
        String missingItemIdentifier)
    {
        // Defaults the missing item's class to Item itself.
        this.addMissingDependency(dependentItem, Item.class, missingItemContextName, missingItemIdentifier);
    }

    public void addMissingDependency(
        Item dependentItem, 
        Class<? extends Item> missingItemClass,
        String missingItemContextName, 
        String missingItemIdentifier)
    {
        this.addMissingDependency(new MissingDependency(
            dependentItem, 
            missingItemClass, 
            missingItemContextName, 
            missingItemIdentifier)
        );
    }
    
    private void addMissingDependency(MissingDependency missingDependency)
    {
        missingDependencies.add(missingDependency);
    }

    @Override
    public String toString()
    {
        // Reserves about 200 characters per record; with none the builder starts at zero and
        // grows. Two records give the header line, then "0. MissingDependency{...}" and "1.
        // MissingDependency{...}" on their own lines, then "}".
        StringBuilder stringBuilder = new StringBuilder(200 * missingDependencies.size());
        stringBuilder.append("MissingDependenciesException{").append(LINE_SEPARATOR);
        int index = 0;
        for (MissingDependency missingDependency : missingDependencies)
        {
            stringBuilder.append(index++).append(". ").append(missingDependency).append(LINE_SEPARATOR);
        }
        stringBuilder.append("}");
        
        return stringBuilder.toString();
    }

    public boolean hasMissingDependencies()
    {
        // A new instance starts empty, so this tells whether any record was added.
        return !missingDependencies.isEmpty();
    }

    
    /**
     * Returns the live list, so changes made through it affect this exception.
     */
    public List<MissingDependency> getMissingDependencies()
    {
        return missingDependencies;
    }
    
}
