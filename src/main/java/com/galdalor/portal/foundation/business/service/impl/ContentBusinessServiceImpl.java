/*
 * Clones generated CMIS content referenced by an item property, and manages content repositories
 * through a repository client. cloneGeneratedContent resolves the property's content reference to
 * a repository id and an object id, then opens a CMIS session through the content DAO. When the
 * object is a document under the configured generated-content directory, it creates a renamed copy
 * in the same folder and points the property at the copy. While copying, structured content has
 * its relationship references rewritten into direct content references. createRepository,
 * deleteRepository and copyRepository each build a content host from the content configuration and
 * pass the work to the repository client.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.content.ContentHost;
import com.galdalor.portal.commons.api.content.RepositoryClient;
import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoryType;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.commons.configuration.exceptions.BackbaseConfigurationException;
import com.galdalor.portal.foundation.business.integration.ContentDao;
import com.galdalor.portal.foundation.business.service.ContentBusinessService;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.ContentRefPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.configuration.ContentConfiguration;
import com.galdalor.portal.foundation.domain.model.ContentRepository;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.manager.business.pmlogging.LogEvents;
import com.galdalor.portal.manager.versioning.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.api.Relationship;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository("contentBusinessService")
public class ContentBusinessServiceImpl implements ContentBusinessService {

	private static final StrictLogger LOGGER = LoggerFactory.PM.logger(ContentBusinessServiceImpl.class);
	/**
	 * SEPARATOR splits and joins the parts of a content reference such as "cs:repo:objectId". The
	 * two prefixes mark content references and relationship references inside properties and
	 * structured content.
	 */
	private static final String SEPARATOR = ":";
	private static final String CONTENT_REFERENCE_URI_PREFIX = "cs:";
	private static final String RELATIONSHIP_REFERENCE_URI_PREFIX = "rel:";
	private final ContentDao contentDao;
	private final ContentConfiguration contentConfiguration;
	private final RepositoryClient repositoryClient;
	private final BackbaseConfiguration backbaseConfiguration;
	private final ItemBusinessService<ContentRepository> contentRepositoryBusinessService;

	@Autowired
	public ContentBusinessServiceImpl(@Qualifier("contentDao") final ContentDao contentDao,
			@Qualifier("contentRepositoryBusinessService") final ItemBusinessService<ContentRepository> pContentRepositoryBusinessService,
			final BackbaseConfiguration backbaseConfiguration,
			final ContentConfiguration pContentConfiguration,
			final RepositoryClient pRepositoryClient) {
		this.contentDao = contentDao;
		this.backbaseConfiguration = backbaseConfiguration;
		this.repositoryClient = pRepositoryClient;
		this.contentConfiguration = pContentConfiguration;
		this.contentRepositoryBusinessService = pContentRepositoryBusinessService;
	}

	/**
	 * @See {@link ContentBusinessService#cloneGeneratedContent(Item, PropertyDefinition, String)}
	 */
	@Override
	public void cloneGeneratedContent(final Item pItem, final PropertyDefinition contentRef, final String contextItemName) {
		try {
			final BasePropertyValue value = contentRef.getValue();

			if (!"contentRef".equals(value.getType())) {
				return;
			}

			// The first catalog item of the context supplies the repository id that replaces the
			// "@portalRepository" placeholder. An empty result makes get(0) throw, and the catch
			// below handles it.
			final Filter filter = new Filter(Integer.valueOf(0), Integer.valueOf(0));
			final String repositoryId = contentRepositoryBusinessService.getCatalogItems(contextItemName, Sorter.NULL, filter)
					.get(0).getRepositoryId();
			// After the split, index 1 holds the repository id and index 2 the object id. For
			// example, "cs:@portalRepository:abc" with repository "portal1" gives ["cs",
			// "portal1", "abc"].
			final String[] idComponents = transformContentRef(value, repositoryId);

			final Session session = contentDao.createSession(idComponents[1]);
			final OperationContext context = new OperationContextImpl(session.getDefaultContext());
			// Source relationships are loaded with the object because the copy step reads
			// document.getRelationships() to rewrite structured content.
			context.setIncludeRelationships(IncludeRelationships.SOURCE);
			final CmisObject object = session.getObject(idComponents[2], context);
			// The cast happens before the base type check. An object that is not a document
			// therefore throws here, and the catch removes the property.
			final Document document = (Document) object;

			// Only documents whose path lies in the generated-content directory are copied; any
			// other document leaves the property untouched.
			if (isInsideGeneratedFolder(document.getProperty("cmis:path").getValueAsString())
					&& BaseTypeId.CMIS_DOCUMENT.equals(object.getBaseTypeId())) {

				final Map<String, Object> props = clonePropertiesOverrides(document);

				final VersioningState versioningState = isVersionable(document);

				final Document copy = copyByClient(session, document, props, versioningState);
				updateContentRef(pItem, contentRef, idComponents[1], copy.getId());
			}
		} catch (final Exception e) {
			// if there's an exception
			// remove the property - we will
			// let the default configuration
			// take place
			pItem.getPropertyDefinitions().remove(contentRef.getName());
		}

	}

	/**
	 * Builds the property overrides for the copy. It sets only cmis:name: the original name plus
	 * "_copy_" and the current time in milliseconds, for example "banner.html_copy_1700000000000".
	 */
	private Map<String, Object> clonePropertiesOverrides(final Document document) {
		final Map<String, Object> props = new HashMap<String, Object>();
		final String random = Long.toString(System.currentTimeMillis(), 10);
		final String newNameString = String.format("%s_copy_%s", document.getName(), random);
		props.put("cmis:name", newNameString);
		return props;
	}

	private void updateContentRef(final Item pItem, final PropertyDefinition contentRef, String repositoryId,
			final String objectId) {
		final String name = contentRef.getName();
		if (!"contentRepository".equals(repositoryId)) {
			repositoryId = "@portalRepository";
		}
		final ContentRefPropertyValue value = new ContentRefPropertyValue(CONTENT_REFERENCE_URI_PREFIX
				+ repositoryId + SEPARATOR + objectId);
		final PropertyDefinition copiedProp = new PropertyDefinition(name, value);
		pItem.setProperty(copiedProp);
	}

	/**
	 * Chooses the versioning state for the new document: MAJOR when the source allows check-in or
	 * check-out, otherwise NONE.
	 */
	private VersioningState isVersionable(final Document document) {
		final Set<Action> allowableActions = document.getAllowableActions().getAllowableActions();
		final boolean isVersionable = allowableActions.contains(Action.CAN_CHECK_IN)
				|| allowableActions.contains(Action.CAN_CHECK_OUT);
		return isVersionable ? VersioningState.MAJOR : VersioningState.NONE;
	}

	/**
	 * Creates the copy in the document's first parent folder and returns it, fetched again by its
	 * new id.
	 */
	private Document copyByClient(final Session session,
			final Document document,
			final Map<String, Object> overrides,
			final VersioningState versioningState) {
		final List<Property<?>> origProps = document.getProperties();
		final Folder folder = document.getParents().get(0);

		final Map<String, Object> props = new HashMap<String, Object>(origProps.size());

		// Only READWRITE and ONCREATE properties are carried over, because read-only properties
		// cannot be supplied when a document is created.
		for (final Property<?> prop : origProps) {
			if ((prop.getDefinition().getUpdatability() == Updatability.READWRITE)
					|| (prop.getDefinition().getUpdatability() == Updatability.ONCREATE)) {
				final String propId = prop.getId();
				props.put(propId, prop.getValue());
			}
		}

		// Overrides are applied after the copied values, so the new name replaces the original
		// cmis:name. The object id is dropped so that the repository assigns a new one.
		props.putAll(overrides);
		props.remove(PropertyIds.OBJECT_ID);

		final ContentStream contentStream = replaceRelationshipReferencesWithContentReferences(document);
		final ObjectId objectId = session.createDocument(props, folder, contentStream, versioningState);
		return (Document) session.getObject(objectId);
	}

	/**
	 * Returns the content for the copy. A document that is not structured content with
	 * relationships, or that has no data, keeps its original stream. Otherwise the content is read
	 * as UTF-8 text, and each "rel:<relationshipId>" is replaced by
	 * "cs:<targetRepositoryId>:<targetId>" taken from that relationship. The result is wrapped in
	 * a new stream with the original file name and MIME type. Its length is recomputed from the
	 * UTF-8 bytes.
	 */
	private ContentStream replaceRelationshipReferencesWithContentReferences(final Document document) {
		final ContentStream originalContentStream = document.getContentStream();
		if (isNotStructuredContentWithRelationships(document) || isDocumentWithNoData(originalContentStream)) {
			return originalContentStream;
		} else {
			String instanceData;
			// The stream is fetched again rather than reusing originalContentStream, so that
			// originalContentStream stays unread and can be returned if reading fails.
			final ContentStream instanceContentStream = document.getContentStream();
			try {
				instanceData = IOUtils.toString(instanceContentStream.getStream(), "UTF-8");
			} catch (final IOException e) {
				LOGGER.debug("Cannot copy instance data from structured content stream");
				return originalContentStream;
			} finally {
				IOUtils.closeQuietly(instanceContentStream.getStream());
			}
			// The original stream is closed only after the text has been read, because from here
			// on the rewritten stream takes its place.
			IOUtils.closeQuietly(originalContentStream.getStream());
			for (final Relationship relationship : document.getRelationships()) {
				final String relationshipReference = RELATIONSHIP_REFERENCE_URI_PREFIX + relationship.getId();
				final String contentReference = CONTENT_REFERENCE_URI_PREFIX +
						relationship.getPropertyValue("bb:targetRepositoryId") +
						SEPARATOR + relationship.getTargetId().getId();
				instanceData = instanceData.replaceAll(relationshipReference, contentReference);
			}
			final byte[] data = instanceData.getBytes(StandardCharsets.UTF_8);
			final BigInteger length = BigInteger.valueOf(data.length);
			final InputStream resultStreamData = new ByteArrayInputStream(data);
			return new ContentStreamImpl(originalContentStream.getFileName(), length,
					originalContentStream.getMimeType(), resultStreamData);
		}
	}

	/**
	 * True when the object type is not "bb:structuredcontent" or the document has no
	 * relationships; a null list counts as none.
	 */
	private boolean isNotStructuredContentWithRelationships(final Document document) {
		return (!"bb:structuredcontent".equals(document
				.getPropertyValue(PropertyIds.OBJECT_TYPE_ID))
				|| document.getRelationships() == null
				|| document.getRelationships().size() == 0);
	}

	/**
	 * A stream counts as empty only when it is null or its length is zero; in OpenCMIS an unknown
	 * length is reported as -1, which does not count as empty.
	 */
	private boolean isDocumentWithNoData(final ContentStream contentStream) {
		return contentStream.getStream() == null
				|| contentStream.getLength() == 0;
	}

	/**
	 * @see {@link ContentBusinessService#createRepository(ContentRepository)}
	 */
	@Override
	public void createRepository(final ContentRepository contentRepository) {
		// Registers the repository on its host under the item's repository id. The item's "title"
		// property becomes the name and its "Description" property the description.
		final String repositoryId = contentRepository.getRepositoryId();
		final ContentHost contentHost = this.getContentHost(repositoryId);
		final CmisRepositoryType repository = new CmisRepositoryType();
		repository.setRepositoryId(repositoryId);
		repository.setName(contentRepository.getPropertyValue("title"));
		repository.setDescription(contentRepository.getPropertyValue("Description"));
		repositoryClient.createRepository(contentHost, repository);
	}

	/**
	 * @see {@link ContentBusinessService#deleteRepository(String)}
	 */
	@Override
	public void deleteRepository(final String repositoryId) {
		final ContentHost contentHost = this.getContentHost(repositoryId);
		repositoryClient.deleteRepository(contentHost, repositoryId);
	}

	/**
	 * @See {@link ContentBusinessService#copyRepository(String, String)}
	 */
	@Override
	public void copyRepository(final String srcRepositoryId, final String dstRepositoryId) {
		// Only the source repository's host is resolved; the destination id is passed to the
		// client as it is.
		final ContentHost srcHost = this.getContentHost(srcRepositoryId);
		repositoryClient.copyRepository(srcHost, srcRepositoryId, dstRepositoryId);
	}

	/**
	 * Builds a new host on every call, from the configured destination, username and password, for
	 * the given id. An invalid destination URI is logged and raised as a
	 * BackbaseConfigurationException.
	 */
	private ContentHost getContentHost(final String portalId) {
		try {
			ContentHost contentHost = new ContentHost(contentConfiguration.getDestination(), contentConfiguration
					.getUsername(), contentConfiguration.getPassword(), portalId);
			return contentHost;
		} catch (final URISyntaxException e) {
			LOGGER.error(LogEvents.ERROR.INVALID_CONTENT_HOST_URL, new Object[] { contentConfiguration.getDestination(),
					e.getMessage() });
			throw new BackbaseConfigurationException("ContentHost url was invalid.", e);
		}

	}

	/**
	 * Checks the document path against the single directory read from
	 * "backbase.generatedContent.dir".
	 */
	private boolean isInsideGeneratedFolder(final String value) {
		final String[] generatedFolders = new String[] {
				backbaseConfiguration.getString("backbase.generatedContent.dir") };
		final String contentRef = value;
		return isInsideFolders(contentRef, generatedFolders);

	}

	/**
	 * Compares the directory part of the path with each folder as a prefix. For example,
	 * "/generated/a/b.html" gives "/generated/a/", which matches a folder "/generated".
	 */
	private boolean isInsideFolders(final String contentRef, final String[] folders) {
		final String dirPath = dirname(contentRef);

		for (final String folder : folders) {
			if (dirPath.startsWith(folder)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Keeps everything up to and including the last slash.
	 */
	private String dirname(final String contentRef) {
		return contentRef.substring(0, contentRef.lastIndexOf("/") + 1);
	}

	private String[] transformContentRef(final BasePropertyValue value, final String repositoryId) {
		String contentRef = value.getInternalValue();
		if (contentRef.contains("@portalRepository")) {
			contentRef = contentRef.replace("@portalRepository", repositoryId);
		}
		return contentRef.split(SEPARATOR);
	}

}
