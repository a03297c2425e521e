package com.galdalor.portal.contentservices.repository.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.stream.Stream;

public class CollectionBatch {

    private CollectionBatch() {
    }

    /**
     * Splits a collection in equal sub-collections of the given batch size {@code queryBatchSize}.
     * The result is a stream of multiple collections with a maximum size of {@code queryBatchSize}
     * each.
     * <p>
     * Collection of size 8 with a queryBatchSize of 4 splits into a stream of 2 collections with 4
     * items each.
     *
     * @param source collection that needs to be split
     * @param queryBatchSize the size of the split collections
     * @param <R> generic type of collection
     * @return a stream of collections the size of {@code queryBatchSize} each
     */
    public static <R> Stream<Collection<R>> split(final Collection<R> source,
        final int queryBatchSize) {
        final int size = source.size();

        // An empty source yields an empty stream, not one empty batch.
        if (size <= 0) {
            return Stream.empty();
        }

        // The source itself is returned as the single batch, not a copy.
        if (queryBatchSize >= size) {
            return Stream.of(source);
        }

        // This is only a capacity hint. For example, size 10 with batch size 4 gives 3, and the
        // chunks hold 4, 4 and 2 items. A batch size of zero throws ArithmeticException here.
        final int splitListSize = (size / queryBatchSize) + 1;
        Collection<Collection<R>> splitCollection = new HashSet<>(splitListSize);
        // Chunks are hash sets, so items equal to each other end up as one. The order of chunks
        // and of their items is unspecified.
        Collection<R> currentChunk = new HashSet<>(queryBatchSize);

        for (R item : source) {
            if (currentChunk.size() == queryBatchSize) {
                splitCollection.add(currentChunk);
                currentChunk = new HashSet<>(queryBatchSize);
            }
            currentChunk.add(item);
        }

        // The last chunk is added even when it is only partly full.
        splitCollection.add(currentChunk);

        return splitCollection.stream();
    }

}
