package com.galdalor.portal.foundation.domain.versioning;

import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Since Content References override the equals method we need a collection that can support content references with the same content item id
 * but different values for e.g. title of sitemap.
 * All content references are stored and compared using the Type + internal value (a media instance will have several internal values for several
 * promotions but all with the same type)
 * 
 * 
 */
public class ContentReferencesSet extends AbstractSet<BasePropertyValue> implements Set<BasePropertyValue> {

	/**
	 * Keyed by type concatenated with internal value, not by equals(), so two references equal by
	 * equals() can both be stored when their keys differ.
	 */
	private HashMap<String, BasePropertyValue> map;
	
	public ContentReferencesSet() {
		map = new HashMap<String, BasePropertyValue>();
	}

    public ContentReferencesSet(Collection<? extends BasePropertyValue> coll) {
        // Sizes the map so the collection fits under the default 0.75 load factor without
        // rehashing; 30 items give 30/0.75+1 = 41, and anything below 12 uses the minimum of 16.
        map = new HashMap<String, BasePropertyValue>(Math.max(
            (int)(coll.size()/.75f) + 1, 16));
        addAll(coll);
    }

    public ContentReferencesSet(int initialCapacity, float loadFactor) {
        map = new HashMap<String, BasePropertyValue>(initialCapacity, loadFactor);
    }

    public ContentReferencesSet(int initialCapacity) {
        map = new HashMap<String, BasePropertyValue>(initialCapacity);
    }
    
	@Override
	public Iterator<BasePropertyValue> iterator() {
		return map.values().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return o instanceof BasePropertyValue && contains((BasePropertyValue) o);
	}

	public boolean contains(BasePropertyValue o) {
		// Looks up by key; contains(Object) delegates here, so a call through a Set or Object
		// reference uses the same key-based lookup.
		return map.get(o.getType() + o.getInternalValue()) != null;
	}

	@Override
	public boolean add(BasePropertyValue o) {
		// A reference with the same type and internal value replaces the stored one and returns
		// false, so the newest duplicate wins.
		return map.put(o.getType() + o.getInternalValue(), o) == null;
	}

	@Override
	public boolean remove(Object o) {
		return o instanceof BasePropertyValue && remove((BasePropertyValue) o);
	}

	/**
	 * Like contains, this removes by key; remove(Object) delegates here instead of using equals().
	 */
	public boolean remove(BasePropertyValue o) {
		return map.remove(o.getType() + o.getInternalValue()) != null;
	}

	@Override
	public void clear() {
		map.clear();
	}
	
}
