/*
 * Caches item model entities and content items in one Spring cache named globalModelCache, keyed
 * by a GlobalModelCacheKey built from a uuid or content reference, a depth and a type marker. Each
 * item put also updates the AccessMapHandler: name-to-uuid, uuid-to-key, link and content
 * references. Invalidation reads those maps back to find the keys to evict. Lookups by type, by
 * extension or by portal go through the handler's maps first and then read entries from the cache.
 * Evicting an item entry also evicts the content items it references, which only works for entries
 * stored through addElementToCache.
 */
package com.galdalor.portal.foundation.business.caching.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.business.caching.GlobalModelCacheManager;
import com.galdalor.portal.foundation.commons.exceptions.FoundationIllegalArgumentException;
import com.galdalor.portal.foundation.domain.caching.GlobalModelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.ContentItem;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.ItemRefs;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Manager that handles all caching operations for the model caching
 * 'GlobalModelCache'.
 *
 */
@Service( "globalModelCacheManager" )
public class GlobalModelCacheManagerImpl implements GlobalModelCacheManager {

	/**
	 * Marks keys of item entities; evictFromCache checks it to decide whether referenced content
	 * items must be evicted as well.
	 */
	public static final String ITEM_TYPE = "_item_";

	/**
	 * Marks keys of content items, which hold the content reference in place of a uuid and a depth
	 * of -1.
	 */
	public static final String CONTENT_TYPE = "_content_";

	public static final String GLOBAL_MODEL_CACHE_NAME = "globalModelCache";

	private static final StrictLogger LOGGER = LoggerFactory.PS.logger( GlobalModelCacheManagerImpl.class );

	/**
	 * One cache holds both item entities and content items; the type marker in each key keeps
	 * their entries apart.
	 */
	private final Cache cache;

	/**
	 * Side index of names, uuids, cache keys and link, content and extension references, kept in
	 * step with the cache by the add and invalidate methods.
	 */
	private final AccessMapHandler accessMapHandler;


	/**
	 * Instantiates a new global model cache manager impl.
	 *
	 * @param foundationCacheProvider The Foundation Cache Provider
	 * @param pAccessMapHandler The Access Map Handler
	 */
	@Autowired
	public GlobalModelCacheManagerImpl( @Qualifier( "foundationCacheProvider" ) final FoundationCacheProvider foundationCacheProvider, @Qualifier( "accessMapHandler" ) final AccessMapHandler pAccessMapHandler ) {
		cache = foundationCacheProvider.getOrCreateCache( GLOBAL_MODEL_CACHE_NAME );
		accessMapHandler = pAccessMapHandler;
	}


	@Override
	public GlobalModelCacheEntity getGlobalModelCacheEntity( final Item item, final int depth ) {
		if ( item == null ) {
			throw new FoundationIllegalArgumentException( "item cannot be null" );
		}
		// The key may take its uuid from the handler when the item has none, and throws if neither
		// source gives one.
		final GlobalModelCacheKey key = generateKeyForItem( item, depth );
		// A normal, non-quiet read, so the lookup counts as an access of the entry.
		return getByKey( key, false );
	}


	@Override
	public Set<GlobalModelCacheEntity> getGlobalModelCacheEntitiesForType( final String contextName, final ItemType itemType ) {
		final Set<GlobalModelCacheEntity> result = new HashSet<GlobalModelCacheEntity>();
		// Every uuid known for the context is visited; getByUuidAndType keeps only entities whose
		// cached item has the requested type.
		final Map<String, String> namesToUuids = accessMapHandler.getItemNameToUuidMap( contextName );
		for ( final String uuid : namesToUuids.values() ) {
			final Set<GlobalModelCacheEntity> entities = getByUuidAndType( uuid, itemType );
			for ( final GlobalModelCacheEntity entity : entities ) {
				if ( entity != null ) {
					result.add( entity );
				}
			}
		}
		return result;
	}


	@Override
	public Set<GlobalModelCacheEntity> getGlobalModelCacheEntitiesOfExtendingItems( final Item item ) {
		final Set<GlobalModelCacheEntity> result = new HashSet<GlobalModelCacheEntity>();
		// Uuids of items registered as extending this item under its context and name; null when
		// none are known, which is skipped below.
		final Set<String> uuids = accessMapHandler.getKeysForExtensions( item.getContextItemName(), item.getName() );
		if ( uuids != null ) {
			for ( final String uuid : uuids ) {
				final Set<GlobalModelCacheEntity> entities = getByUuid( uuid );
				for ( final GlobalModelCacheEntity entity : entities ) {
					// getByUuid can hold a null for a key whose entry is no longer in the cache,
					// so nulls are dropped here.
					if ( entity != null ) {
						result.add( entity );
					}
				}
			}
		}
		return result;
	}


	@Override
	public void addExtensionToCache( final Item item ) {
		// Files the extending item's uuid under the name of the item it extends, which is what the
		// extension lookup and invalidation of that extended item read back.
		accessMapHandler.addExtensionForContextItemNameAndItemName( item.getContextItemName(), item.getExtendedItem().getName(), item.getUuid() );
	}


	@Override
	public void invalidateCacheForExtensions( final Item item ) {
		final String itemName = item.getName();
		final String contextItemName = item.getContextItemName();
		final Map<String, Set<String>> extensionsMap = accessMapHandler.getExtensionsMap( contextItemName );
		// Null when nothing was registered as extending this item name, in which case nothing is
		// evicted.
		final Set<String> extensions = extensionsMap.get( itemName );
		if ( extensions != null ) {
			invalidateCachesByUuids( extensions );
		}
	}


	@Override
	public void updateGlobalModelCacheEntity( final Item item, final int depth, final GlobalModelCacheEntity entityToCache ) {

		if ( item == null ) {
			throw new FoundationIllegalArgumentException( "Item that should contain the cache key can not be null!" );
		}

		if ( entityToCache == null ) {
			throw new FoundationIllegalArgumentException( "entityToCache cannot be null" );
		}

		LOGGER.debug( "updateGlobalModelCacheEntity({}({}),{},entityToCache)", new Object[] { item.getUuid(), item.getType(), depth } );

		final GlobalModelCacheKey key = generateKeyForItem( item, depth );
		// An entry already cached under this key is left unchanged; addElementToCache is the path
		// that overwrites.
		addElementToCacheIfNotExists( item, key, entityToCache );
	}


	private void addElementToCacheIfNotExists( final Item item, final GlobalModelCacheKey key, final GlobalModelCacheEntity entityToCache ) {
		LOGGER.debug( "addElementToCacheIfNotExists({},{},entityToCache)", item.getType(), key );
		synchronized ( key ) {
			final Object nativeCache = cache.getNativeCache();
			boolean itemExistsInCache;
			// On Ehcache the existence check uses getQuiet so it is not counted as an access; any
			// other provider falls back to a normal get.
			if ( nativeCache instanceof Ehcache ) {
				itemExistsInCache = ( (Ehcache) nativeCache ).getQuiet( key ) != null;
			}
			else {
				itemExistsInCache = cache.get( key ) != null;
			}
			if ( !itemExistsInCache ) {
				LOGGER.debug( "not in cache, adding" );
				addElementToCache( item, key, entityToCache );
			}
		}
	}


	@Override
	public void addElementToCache( final Item item, final int depth, final GlobalModelCacheEntity globalModelCacheEntity ) {
		final GlobalModelCacheKey key = generateKeyForItem( item, depth );
		addElementToCache( item, key, globalModelCacheEntity );
	}


	private void addElementToCache( final Item item, final GlobalModelCacheKey key, final GlobalModelCacheEntity entityToCache ) {
		LOGGER.debug( "addElementToCache({},{},entityToCache)", item.getItemType(), key );
		synchronized ( key ) {
			// The entry is stored first and the handler's maps are then updated for the same key,
			// so later invalidation by name or uuid can find it.
			cache.put( key, entityToCache );
			// Records key.getUuid(), which may have come from the handler's name lookup rather
			// than the item itself.
			accessMapHandler.updateUuidForContextItemNameAndItemName( item.getContextItemName(), item.getName(), key.getUuid() );
			accessMapHandler.updateUuidToCacheKeyMap( key );
			if ( item instanceof Link ) {
				// Link items are recorded in the link references that invalidateCachesByItem reads
				// back for the target uuid.
				accessMapHandler.updateLinkReferences( (Link) item );
			}
			// Content references of the cached item are what evictFromCache later uses to evict
			// those content entries with the item.
			accessMapHandler.updateContentReferences( entityToCache.getCachedItem() );
		}
	}


	@Override
	public void invalidateCachesByItem( final Item item ) {
		if ( item == null ) {
			throw new FoundationIllegalArgumentException( "item cannot be null" );
		}
		// The item's own entries go first, then the entries of each link recorded for its uuid; a
		// null or empty set is skipped.
		invalidateCacheByUuid( item.getUuid() );
		final Set<String> linkUuids = accessMapHandler.getLinkReferences( item.getUuid() );
		if ( !CollectionUtils.isEmpty( linkUuids ) ) {
			for ( final String linkUuid : linkUuids ) {
				invalidateCacheByUuid( linkUuid );
			}
		}
	}


	@Override
	public void invalidateCachesByUuids( final Collection<String> uuids ) {
		if ( uuids == null ) {
			throw new FoundationIllegalArgumentException( "uuids to invalidate can not be null!" );
		}
		for ( final String key : uuids ) {
			invalidateCacheByUuid( key );
		}
	}


	@Override
	public void invalidateCachesByItemRefs( final ItemRefs itemRefs ) {
		if ( itemRefs == null ) {
			throw new FoundationIllegalArgumentException( "itemRefs to invalidate can not be null!" );
		}
		for ( final ItemRef itemRef : itemRefs ) {
			// Refs carry a context name and item name, not a uuid, so the handler's name map turns
			// each into a uuid.
			final String uuid = accessMapHandler.getUuidForContextItemNameAndItemName( itemRef.getContextItemName(), itemRef.getItemName() );
			invalidateCacheByUuid( uuid );
		}
	}


	@Override
	public void invalidateCachesForPortal( final String portalName ) {
		final Map<String, String> secondLevelMap = accessMapHandler.getItemNameToUuidMap( portalName );
		// The map is locked while its entries are evicted, and each entry is removed through the
		// iterator, so names of the portal are dropped from the returned map once their entries
		// are gone.
		synchronized ( secondLevelMap ) {
			final Iterator<Map.Entry<String, String>> entryIterator = secondLevelMap.entrySet().iterator();
			while ( entryIterator.hasNext() ) {
				final Map.Entry<String, String> entry = entryIterator.next();
				invalidateCacheByUuid( entry.getValue() );
				entryIterator.remove();
			}
		}
	}


	@Override
	public ContentItem getContentItem( final String pReference ) {
		ContentItem contentItem = null;
		final GlobalModelCacheKey key = generateKeyForContentItem( pReference );
		// Content items are stored directly, not wrapped in a GlobalModelCacheEntity, hence the
		// cast to ContentItem.
		final Cache.ValueWrapper element = cache.get( key );
		if ( element == null ) {
			LOGGER.debug( "Global Model cache entity was not found in cache for key {}", key );
		}
		else {
			LOGGER.debug( "Global Model cache entity found in cache for key {}", key );
			contentItem = (ContentItem) element.get();
		}
		return contentItem;
	}


	@Override
	public void invalidateContentItem( final String pReference ) {
		final GlobalModelCacheKey key = generateKeyForContentItem( pReference );
		// For a content key evictFromCache only evicts that single key.
		evictFromCache( key );
	}


	@Override
	public void updateContentItem( final ContentItem pContentItem ) {
		if ( pContentItem != null ) {
			LOGGER.debug( "Updating cache for ContentItem: {}", pContentItem.getReference() );
			// Unlike item puts this updates no access map; the entry is reachable only by its
			// reference and is evicted directly or when an item listing it in its content
			// references is evicted.
			cache.put( generateKeyForContentItem( pContentItem ), pContentItem );
		}
		else {
			LOGGER.debug( "Null ContentItem passed, not updating cache" );
		}
	}


	private GlobalModelCacheKey generateKeyForItem( final Item item, final int depth ) {
		String itemUuid = item.getUuid();
		LOGGER.debug( "generateKeyForItem({}({}), {}", new Object[] { itemUuid, item.getType(), depth } );
		// hasText is false for null, empty or whitespace-only uuids; in those cases the uuid is
		// looked up by context item name and item name.
		if ( !StringUtils.hasText( itemUuid ) ) {
			itemUuid = accessMapHandler.getUuidForContextItemNameAndItemName( item.getContextItemName(), item.getName() );
		}
		if ( itemUuid == null ) {
			throw new FoundationIllegalArgumentException( "GlobalModelCache key could not be determined for the given item: " + item );
		}
		// Example: uuid "a1" at depth 2 gives key (a1, 2, _item_); depth 3 of the same item is a
		// separate entry, and both are found through getCacheKeys("a1") on invalidation.
		return new GlobalModelCacheKey( itemUuid, depth, ITEM_TYPE );
	}


	/**
	 * Generates a {@link GlobalModelCacheKey} for a given contentItem
	 *
	 * @param pContentItem The given ContentItem
	 * @return The given {@link GlobalModelCacheKey}
	 */
	private GlobalModelCacheKey generateKeyForContentItem( final ContentItem pContentItem ) {
		return new GlobalModelCacheKey( pContentItem.getReference(), -1, CONTENT_TYPE );
	}


	/**
	 * Generates a {@link GlobalModelCacheKey} for a given contentItem
	 *
	 * @param pReference The reference to the given ContentItem
	 * @return The given {@link GlobalModelCacheKey}
	 */
	private GlobalModelCacheKey generateKeyForContentItem( final String pReference ) {
		return new GlobalModelCacheKey( pReference, -1, CONTENT_TYPE );
	}


	/**
	 * Looks up a cached entity; a quiet lookup only works on an Ehcache native cache and does not touch its statistics.
	 */
	private GlobalModelCacheEntity getByKey( final GlobalModelCacheKey pGlobalModelCacheKey, final boolean pQuiet ) {
		GlobalModelCacheEntity result = null;
		// When the native cache is not Ehcache a quiet read always returns null, even if the entry
		// exists.
		if ( pQuiet ) {
			final Object nativeCache = cache.getNativeCache();
			if ( nativeCache instanceof Ehcache ) {
				final Element element = ( (Ehcache) nativeCache ).getQuiet( pGlobalModelCacheKey );
				if ( element != null ) {
					result = (GlobalModelCacheEntity) element.getObjectValue();
				}
			}
		}
		else {
			final Cache.ValueWrapper element = cache.get( pGlobalModelCacheKey );
			if ( element == null ) {
				LOGGER.debug( "Global Model cache entity was not found in cache for key {}", pGlobalModelCacheKey );
			}
			else {
				LOGGER.debug( "Global Model cache entity found in cache for key {}", pGlobalModelCacheKey );
				result = (GlobalModelCacheEntity) element.get();
			}
		}
		return result;
	}


	private Set<GlobalModelCacheEntity> getByUuid( final String pUuid ) {
		final Set<GlobalModelCacheKey> cacheKeys = accessMapHandler.getCacheKeys( pUuid );
		final Set<GlobalModelCacheEntity> entities = new HashSet<GlobalModelCacheEntity>();
		for ( final GlobalModelCacheKey cacheKey : cacheKeys ) {
			// getByKey returns null for a missing entry; the HashSet then holds at most one null.
			entities.add( getByKey( cacheKey, false ) );
		}
		return entities;
	}


	private Set<GlobalModelCacheEntity> getByUuidAndType( final String pUuid, final ItemType pType ) {
		final Set<GlobalModelCacheKey> cacheKeys = accessMapHandler.getCacheKeys( pUuid );
		final Set<GlobalModelCacheEntity> entities = new HashSet<GlobalModelCacheEntity>();
		for ( final GlobalModelCacheKey cacheKey : cacheKeys ) {
			final GlobalModelCacheEntity entity = getByKey( cacheKey, false );
			// Entries that are missing or whose cached item has another type are left out, so this
			// set holds no null.
			if ( ( entity != null ) && entity.getCachedItem().getItemType().equals( pType ) ) {
				entities.add( entity );
			}
		}
		return entities;
	}


	private void invalidateCacheByUuid( final String pUuid ) {

		final Set<GlobalModelCacheKey> cacheKeys = accessMapHandler.getCacheKeys( pUuid );
		for ( final GlobalModelCacheKey cacheKey : cacheKeys ) {
			// Each key is evicted before its uuid mapping is removed, so the eviction can still
			// read content references for that uuid.
			evictFromCache( cacheKey );
			accessMapHandler.removeFromUuidToCacheKeysMap( cacheKey.getUuid() );
		}
	}


	/**
	 * Evicts a given element from the cache.
	 *
	 * @param pCacheKey The given element cache key
	 */
	private void evictFromCache( final GlobalModelCacheKey pCacheKey ) {
		LOGGER.debug( "Evicting element from cache for key: {}", pCacheKey );
		// Only item keys can own content references; content keys go straight to the final evict.
		if ( pCacheKey.getEntityType().equals( ITEM_TYPE ) ) {
			// Quiet read so the eviction is not counted as an access; if it returns null, content
			// references are left as they are and only the key itself is evicted.
			final GlobalModelCacheEntity entity = getByKey( pCacheKey, true );
			if ( entity != null ) {

				final String uuid = entity.getCachedItem().getUuid();

				final Collection<String> contentReferences = accessMapHandler.getContentReferences( uuid );
				if ( contentReferences != null ) {

					LOGGER.debug( "Evicting any content references for item {}, total amount: {}", entity.getCachedItem().getName(), contentReferences.size() );

					for ( final String contentReference : contentReferences ) {
						// Content keys carry CONTENT_TYPE, so this recursive call evicts the key
						// and recurses no further.
						evictFromCache( generateKeyForContentItem( contentReference ) );
					}

					// References are cleared only after every listed content entry has been
					// evicted.
					accessMapHandler.removeContentReferences( uuid );
				}
			}
		}
		// The key is evicted in every case, whether or not an entity or content references were
		// found for it.
		cache.evict( pCacheKey );
	}

}
