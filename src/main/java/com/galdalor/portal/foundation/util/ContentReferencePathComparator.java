/*
 * Orders path strings by natural String order, with null sorting before any non-null value.
 */
package com.galdalor.portal.foundation.util;

import java.util.Comparator;

/**
 * <code>ContentReferencePathComparator</code> compares based on content path.
 * 
 */
public class ContentReferencePathComparator implements Comparator<String> {
	
	@Override
	public int compare(String contentPath1, String contentPath2) {
		// Identity check returns 0 for two nulls or the same instance before the one-sided null
		// checks run.
		if (contentPath1 == contentPath2) {
			return 0;
		}
		
		if (contentPath1 == null) {
			return -1;
		}
		
		if (contentPath2 == null) {
			return 1;
		}
		
		return contentPath1.compareTo(contentPath2);
	}

}
