/*
 * Accumulates the results of one stream processing run. The processing strategy writes the source
 * object, the modes and every parsed reference, and other writers add relationships, deleted
 * relationship ids, errors, the processed count and the success flag. Readers then query the same
 * object through the StreamProcessingReport view or print it with toString. References and
 * relationships are grouped by SynchronizationState in multimaps, so the NEW and EXISTING subsets
 * can be read by key. Nothing here is synchronized, and several getters hand out the internal
 * collections themselves rather than copies.
 */
package com.galdalor.portal.contentservices.structuredcontent.stream.processor.impl;

import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.structuredcontent.reference.ObjectReference;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceSynchronizable;
import com.galdalor.portal.contentservices.structuredcontent.reference.ReferenceSynchronizable.SynchronizationState;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceConversionMode;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceParseResult;
import com.galdalor.portal.contentservices.structuredcontent.reference.parser.ReferenceSynchronizationMode;
import com.galdalor.portal.contentservices.structuredcontent.stream.processor.StreamProcessingReport;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

public final class StreamProcessingReportImpl implements StreamProcessingReport, WritableStreamProcessingReport{

    /**
     * Stays null until setSourceObject is called; toString prints "null" for the source id in that
     * case.
     */
    private RepositoryObject sourceObject = null;
    
    //All references/relationships being processed (new and existing)
    private final Multimap<SynchronizationState, ObjectReference> allReferences = ArrayListMultimap.create();
    /**
     * Replaced wholesale by setRelationships, so after that call it is the caller's multimap and
     * not a fresh one; the relationship getters copy its values on each read.
     */
    private Multimap<SynchronizationState, RepositoryRelationship> allRelationships = ArrayListMultimap.create();
    /**
     * Maps each original reference to its replacement and is filled only for results whose
     * isConverted is true; convertedReferences returns it live, and toString uses it to pair
     * originals with their conversions.
     */
    private Map<ObjectReference,ObjectReference> convertedReferences = Maps.newHashMap();
    
    //Deleted relationship Ids
    private List<String> deletedRelationshipIds = Lists.<String>newArrayList();
    
    //Processing errors
    private final List<RuntimeException> processingErrors = Lists.<RuntimeException>newArrayList();
    
    /**
     * The modes start at NONE, the success flag at false and the count at 0 until they are set;
     * referencesProcessed is stored exactly as given and is not derived from the number of
     * recorded references.
     */
    private ReferenceSynchronizationMode referenceSynchronizationMode = ReferenceSynchronizationMode.NONE;
    private ReferenceConversionMode referenceConversionMode = ReferenceConversionMode.NONE;
    private int referencesProcessed = 0;
    private boolean processingSucceeded = false;
    
    /**
     * Files each result under the synchronization state of the original reference, but stores the
     * converted reference, which is the original itself when nothing changed; null is ignored, and
     * the cast makes any other ReferenceParseResult implementation fail with ClassCastException.
     * Example: a NEW content reference converted to a relationship reference adds the relationship
     * reference under NEW, plus the pair content to relationship in convertedReferences.
     */
    @Override
    public void updateParserStatus ( ReferenceParseResult<?> conversionResult ) {
        if(conversionResult != null) {
            ReferenceProcessingResult<?> result = (ReferenceProcessingResult<?>)conversionResult;
            allReferences.put(result.getOriginalReference().synchronizationState(), result.getConvertedReference());
            if (result.isConverted()) {
                convertedReferences.put(result.getOriginalReference(), result.getConvertedReference());
            }
        }
    }
    
    /**
     * A new list on each call, so callers may change it freely; ArrayListMultimap keeps
     * duplicates, so a reference parsed twice appears twice.
     */
    @Override
    public List<ObjectReference> allReferences () {
        return Lists.newArrayList(allReferences.values());
    }
    /**
     * A state with no entries yields an empty list, never null.
     */
    @Override
    public List<ObjectReference> referencesWithSynchronizationState ( SynchronizationState synchronizationState ) {
        return Lists.newArrayList(allReferences.get(synchronizationState));
    }
    
    /**
     * Returns the internal map itself, so changes made by a caller show up in this report and in
     * toString.
     */
    @Override
    public Map<ObjectReference,ObjectReference> convertedReferences(){
        return this.convertedReferences;
    }
    
    @Override
    public ReferenceSynchronizationMode synchronizationModeUsed () {
        return referenceSynchronizationMode;
    }
    @Override
    public ReferenceConversionMode conversionModeUsed () {
        return referenceConversionMode;
    }
    @Override
    public boolean processingSucceeded () {
        return processingSucceeded;
    }
    @Override
    public int referencesProcessed () {
        return referencesProcessed;
    }
    /**
     * The internal list is returned, so errors added later through addError also appear in a list
     * a caller already holds.
     */
    @Override
    public List<RuntimeException> processingErrors () {
        return processingErrors;
    }

    @Override
    public RepositoryObject sourceObject () {
        return sourceObject;
    }
    
    @Override
    public List<RepositoryRelationship> allRelationships() {
        return Lists.newArrayList(allRelationships.values());
    }

    @Override
    public List<RepositoryRelationship> existingRelationships() {
        return Lists.newArrayList(allRelationships.get(ReferenceSynchronizable.SynchronizationState.EXISTING));
    }

    @Override
    public List<RepositoryRelationship> newRelationships() {
        return Lists.newArrayList(allRelationships.get(ReferenceSynchronizable.SynchronizationState.NEW));
    }


    /**
     * Returns the live list, which setDeletedRelationshipIds may later replace with a different
     * list object.
     */
    @Override
    public List<String> deletedRelationshipIds () {
        return deletedRelationshipIds;
    }

    @Override
    public void setDeletedRelationshipIds ( List<String> deletedRelationships ) {
        if (deletedRelationships != null) {
            // The list is copied into a mutable list, so addDeletedRelationshipId can still add to
            // it. A null argument leaves the current list as it is.
            this.deletedRelationshipIds = Lists.<String>newArrayList(deletedRelationships);
        }
    }
    
    /**
     * Null, empty and whitespace-only ids are skipped; duplicates are not filtered, so an id added
     * twice is listed twice.
     */
    @Override
    public void addDeletedRelationshipId ( String deletedRelationshipId ) {
        if (StringUtils.isNotBlank(deletedRelationshipId)) {
            this.deletedRelationshipIds.add(deletedRelationshipId);
        }
    }

    @Override
    public void setSourceObject ( RepositoryObject sourceObject ) {
        this.sourceObject = sourceObject;
    }

    /**
     * Stores the given multimap without copying, so later changes made by the caller are reflected
     * in the relationship getters and in toString.
     */
    @Override
    public void setRelationships ( Multimap<SynchronizationState,RepositoryRelationship> relationships ) {
        this.allRelationships = relationships;
    }


    /**
     * Errors are kept in the order they arrive; null is not rejected here.
     */
    @Override
    public void addError ( RuntimeException error ) {
        this.processingErrors.add(error);
    }


    @Override
    public void setSynchronizationModeUsed ( ReferenceSynchronizationMode referenceSynchronizationMode ) {
        this.referenceSynchronizationMode = referenceSynchronizationMode;
    }


    @Override
    public void setConversionModeUsed ( ReferenceConversionMode referenceConversionMode ) {
        this.referenceConversionMode = referenceConversionMode;
    }


    @Override
    public void setReferencesProcessed ( int referencesProcessed ) {
        this.referencesProcessed = referencesProcessed;
    }


    @Override
    public void setProcessingSucceeded ( boolean processingSucceeded ) {
        this.processingSucceeded = processingSucceeded;
    }


    /**
     * Builds an indented multi-line text with a summary block followed by sections for references,
     * relationships and deleted ids, each section printing [NONE] when it is empty.
     */
    @Override
    public String toString () {
        StringBuilder reportText = new StringBuilder();
        reportText.append("\n\n");
        reportText.append("Stream processing results:\n");
        reportText.append("    ProcessingSucceeded:"+processingSucceeded()).append("\n");
        reportText.append("    SourceId:").append(sourceObject()==null?"null":sourceObject().getId()).append("\n");
        reportText.append("    ConversionModeUsed:").append(conversionModeUsed()).append("\n");
        reportText.append("    SynchronizationModeUsed:").append(synchronizationModeUsed()).append("\n");
        reportText.append("\n");
        reportText.append("    References processed (").append(referencesProcessed()).append("):\n");
        if (allReferences().size() == 0) {
            reportText.append("        [NONE]\n");
        }else{
            // Unconverted references are printed first; any reference that is a conversion target
            // is skipped here so that it appears once, as part of an Original/ConvertedTo pair in
            // the next loop, labelled with the original's state.
            for ( ObjectReference reference : allReferences()) {
                // contains on the map's values view is a linear scan, run once for every recorded
                // reference.
                if (!convertedReferences().values().contains(reference)) {
                    reportText.append("        Reference: ").append(reference).append(" (").append(reference.synchronizationState()).append(")\n");
                }
            }
            for (Entry<ObjectReference,ObjectReference> entry : convertedReferences().entrySet() ) {
                reportText.append("        Original: ").append(entry.getKey()).append("--> ConvertedTo: ").append(entry.getValue()).append(" (").append(entry.getKey().synchronizationState()).append(")\n");
            }
        }
        reportText.append("\n");
        reportText.append("    Relationships processed:\n");
        if (allRelationships().size() == 0) {
            reportText.append("        [NONE]\n");
        }else{
            for ( RepositoryRelationship relationship : allRelationships() ) {
                String targetId = relationship.getTargetObjectId();
                reportText.append("        RelationshipId: ").append(relationship.getId()).append(" (TargetId: ").append(targetId).append(", RelationshipType: ").append(relationship.getRelationshipType()).append(")\n");
            }
        }
        reportText.append("\n");
        reportText.append("    Relationships deleted:\n");
        if (deletedRelationshipIds().size() == 0) {
            reportText.append("        [NONE]\n");
        }else{
            for ( String relationshipId : deletedRelationshipIds() ) {
                reportText.append("        ").append(relationshipId).append("\n");
            }
        }
        reportText.append("\n");
        return reportText.toString();
    }
}
