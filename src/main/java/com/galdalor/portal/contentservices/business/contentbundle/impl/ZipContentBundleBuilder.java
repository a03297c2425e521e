/*
 * Collects repository objects and packs them into a ZIP bundle returned as bytes. Each
 * addContentDataFor call fetches one object, has the item factory write its content to a file
 * under a per-builder working folder, and keeps the resulting item in itemsToZip. validate then
 * checks that relationship targets resolve and records a message for each one that does not.
 * createBundle writes format.txt, package.xml, an optional repository.xml, each item's file and,
 * if there are messages, messages.xml, and finally deletes the working folder. Items must
 * therefore be added before validate, and validate and setRepositoryDefinition must run before
 * createBundle.
 */
package com.galdalor.portal.contentservices.business.contentbundle.impl;

import com.galdalor.portal.commons.api.content.impl.ValidationMessages;
import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoriesType;
import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoryType;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.exception.ExportException;
import com.galdalor.portal.contentservices.business.logging.LogEvents;
import com.galdalor.portal.contentservices.importexport.domain.impl.RelationshipTarget;
import com.galdalor.portal.contentservices.importexport.domain.impl.ZipContentItem;
import com.galdalor.portal.contentservices.importexport.domain.impl.ZipContentItemProperty;
import com.galdalor.portal.contentservices.importexport.domain.impl.ZipContentItems;
import com.galdalor.portal.contentservices.model.RepositoryDefinition;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.repository.exception.ContentNotFoundException;
import com.galdalor.portal.contentservices.repository.service.ContentServiceException;
import com.galdalor.portal.contentservices.repository.service.RepositoryService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.stream.StreamResult;

import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;

/**
 * Builds a Zip content bundle from repository objects.
 */
public class ZipContentBundleBuilder {
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ZipContentBundleBuilder.class);
    /**
     * Content of the format.txt entry, which ZipContentBundleFactoryImpl.extractFormat reads back
     * on import; getBytes() with no argument uses the platform default charset.
     */
    private static final byte[]       BUNDLE_FORMAT_BYTES = "5.6".getBytes();
    
    private final   RepositoryService   repositoryService;
    private final   String              exportLocation;
    private final   Jaxb2Marshaller     marshaller;


    private final   ZipContentItemFactory   contentItemFactory;
   
    /**
     * Filled by addContentDataFor, marshalled as package.xml, scanned by validate and iterated by
     * createBundle to stream each item's file.
     */
    private final   ZipContentItems         itemsToZip = new ZipContentItems();
    
    /**
     * Working folder where the item factory writes content files before they are zipped;
     * createBundle removes it through cleanupFolder.
     */
    private final File  bundleLocation;
    /**
     * Filled only by validate; createBundle writes it as messages.xml only when it holds at least
     * one message.
     */
    private final ValidationMessages validationMessages = new ValidationMessages();

	/**
	 * Stays null unless setRepositoryDefinition is called, and while null createBundle writes no
	 * repository.xml.
	 */
	private RepositoryDefinition repositoryDefinition = null;

    /**
     * @param contentService service to query the repository
     */
    public ZipContentBundleBuilder(RepositoryService contentService, 
    							   Jaxb2Marshaller marshaller,  
                                   String exportLoc,
                                   ZipContentItemFactory factory) {
        LOGGER.debug("new ZipContentBundleBuilder(exportLoc={})", exportLoc);
        this.repositoryService = contentService;
        this.marshaller = marshaller;
        // cleanup ensures a trailing separator, so that plain concatenation on the next lines
        // gives a child path: "/tmp/export" becomes "/tmp/export/" and the folder is
        // "/tmp/export/<uuid>".
        this.exportLocation = cleanup(exportLoc);
        this.contentItemFactory = factory;
        
        // A random folder name gives each builder its own working folder, even when several
        // builders share the same export location.
        String bundleLocationName = UUID.randomUUID().toString();
        this.bundleLocation = new File(exportLocation + bundleLocationName);
        LOGGER.debug("Start creation of bundle [{}] in [{}]", bundleLocationName,bundleLocation.getAbsolutePath());  
    }

    /**
     * Adds the content object with the given id to the list of items to be added to the bundle
     * @param objectId id of the content object
     * @param optionalMeta names of optional properties to include, or null to include all
     * @param getContentRefs unused
     * @throws ContentNotFoundException
     * @throws IOException
     * @throws ExportException
     * @throws SQLException
     */
    public void addContentDataFor(String objectId, String[] optionalMeta, boolean getContentRefs) throws ExportException, IOException,
            SQLException {
        LOGGER.debug("addContentDataFor({})", objectId);
        // query the contentobject as stored in the repository
        RepositoryObject contentObjectData;
        
        try {
            // An empty filter set is passed, and IncludeRelationships.SOURCE asks CMIS for the
            // relationships in which this object is the source; the item factory turns those into
            // relationship targets.
            Set<String> filters = new HashSet<String>();
            IncludeRelationships includeRelations = IncludeRelationships.SOURCE;
            
            contentObjectData = repositoryService.getObjectByObjectId(objectId, filters, includeRelations, true);
        } catch (ContentServiceException e1) {
            LOGGER.error(LogEvents.ERROR.CONTENT_NOT_FOUND, objectId, e1);
            throw new ContentNotFoundException("Exception retrieving " + objectId, e1);
        }

        if (contentObjectData == null) {
            LOGGER.error(LogEvents.ERROR.CONTENT_NOT_FOUND, objectId);
            throw new ContentNotFoundException(String.format("Repository returned null for path %s", objectId));
        }
        // The factory writes the object's content to disk under bundleLocation at this point. The
        // file is read back and deleted later, in addItemContents. The builder's repository id is
        // passed so the factory can tell local relationship targets from foreign ones.
        ZipContentItem contentItem = contentItemFactory.createZipContentItem(repositoryService.getRepositoryId(),bundleLocation.getAbsolutePath(), contentObjectData, optionalMeta);
        itemsToZip.add(contentItem);
    }

    /**
     * Must be called before createBundle for repository.xml to be included.
     */
    public void setRepositoryDefinition(RepositoryDefinition definition) {
		this.repositoryDefinition = definition;
	}



    /**
     * Builds a ZIP bundle from the given content objects and arguments and returns the bundle as a byte array
     * or throws an exception
     * @return content bundle as byte[]
     * @throws IOException
     */
    public byte[] createBundle() throws IOException {
        LOGGER.debug("createBundle()");
        // The whole bundle is built in memory, so its size is bounded by heap.
        ByteArrayOutputStream   bundleBytes =   new ByteArrayOutputStream();
        ZipOutputStream         bundleZip   =   new ZipOutputStream(bundleBytes);
        
   
        // format.txt is written as the first entry, before package.xml.
        writeVersion(bundleZip);
        
        ZipEntry        xmlItems  =   new ZipEntry("package.xml");
        bundleZip.putNextEntry(xmlItems);
        // The marshaller writes into the currently open entry; closeEntry ends it before the next
        // putNextEntry.
        marshaller.marshal(itemsToZip, new StreamResult(bundleZip));
        bundleZip.closeEntry();


        
        if (repositoryDefinition != null){
        	// Create repositories xml
            CmisRepositoryType cmisRepositoryType = createCmisRepositoryType(repositoryDefinition);
            CmisRepositoriesType types = new CmisRepositoriesType();
            types.addRepository(cmisRepositoryType);
        	    
		    ZipEntry repositoryXml = new ZipEntry("repository.xml");
		    bundleZip.putNextEntry(repositoryXml);
		    marshaller.marshal(types, new StreamResult(bundleZip));
		    bundleZip.closeEntry();
        }
        
        // Each item's file is streamed into its own entry and deleted from disk straight after.
        for (ZipContentItem zipContentItem : itemsToZip) {
            addItemContents(bundleZip, zipContentItem);
		}

        // Messages exist only if validate ran beforehand and found unresolved relationship
        // targets.
        if (CollectionUtils.isNotEmpty(validationMessages.getMessages())) {
            LOGGER.debug("Adding validation messages to content bundle");
            LOGGER.trace(validationMessages.getMessages().toString());
            ZipEntry xmlMessages = new ZipEntry("messages.xml");
            bundleZip.putNextEntry(xmlMessages);
            marshaller.marshal(validationMessages, new StreamResult(bundleZip));
            bundleZip.closeEntry();
        }

        // Closing the ZipOutputStream writes the central directory, so it has to happen before
        // toByteArray or the returned bytes would not be a complete archive.
        bundleZip.close();
        byte[]  result  =   bundleBytes.toByteArray();
        bundleBytes.close();
        bundleBytes = null;
        // Removes the working folder, including anything not already deleted per item.
        cleanupFolder();
        return result;
    }

    /**
     * Cleanup after creating bundle
     */
    private void cleanupFolder() {
        // A failed deletion is only logged as a warning; createBundle still returns the bundle.
        try {
            FileUtils.deleteDirectory(bundleLocation);
            LOGGER.debug("Removed folder {} during export", bundleLocation.getAbsoluteFile());
        } catch (IOException e) {
            LOGGER.warn(LogEvents.WARN.REMOVE_FILE_EXPORT, bundleLocation.getAbsoluteFile());
        }

    }


	/**
	 * Copies seven descriptive fields of the definition into the JAXB type that is marshalled as
	 * repository.xml.
	 */
	private CmisRepositoryType createCmisRepositoryType(
			RepositoryDefinition repoDefinition) { 
		
		CmisRepositoryType cmisRepositoryType = new CmisRepositoryType();
		cmisRepositoryType.setCmisVersionSupported(repoDefinition.getCmisVersionSupported());
		cmisRepositoryType.setDescription(repoDefinition.getDescription());
		cmisRepositoryType.setName(repoDefinition.getName());
		cmisRepositoryType.setProductName(repoDefinition.getProductName());
		cmisRepositoryType.setProductVersion(repoDefinition.getProductVersion());
		cmisRepositoryType.setRepositoryId(repoDefinition.getRepositoryId());
		cmisRepositoryType.setVendorName(repoDefinition.getVendorName());
		return cmisRepositoryType;
	}


	private void writeVersion(ZipOutputStream bundleZip) throws IOException {
        ZipEntry bundleVersion = new ZipEntry("format.txt");
        bundleZip.putNextEntry(bundleVersion);
        bundleZip.write(BUNDLE_FORMAT_BYTES);
        bundleZip.closeEntry();
	}


    
    /**
     * The bundle path comes from the factory as "content" plus the platform separator plus the
     * object's path segment. The entry name swaps the separator for "/", so "content\s" on Windows
     * becomes "content/s". The disk file is resolved against bundleLocation, where the factory
     * wrote it.
     */
    private void addItemContents(ZipOutputStream bundle, ZipContentItem zipContentItem) throws IOException {
        LOGGER.debug("addItemContents(bundle,{})", zipContentItem.getContentpath());
        // zip entry names always use forward slashes
        String pathInBundle = zipContentItem.getBundlepath().replace(File.separatorChar, '/');
        ZipEntry zipEntry = new ZipEntry(pathInBundle);

        File diskfile = new File(bundleLocation, zipContentItem.getBundlepath().replace(File.separatorChar, '/'));
        bundle.putNextEntry(zipEntry);
        FileInputStream fileInputStream = new FileInputStream(diskfile);
        IOUtils.copy(fileInputStream, bundle);
        bundle.closeEntry();
        bundle.flush();
        bundle = null;
        fileInputStream.close();
        fileInputStream = null;
        // Deleting each file right after it is zipped frees disk space as the loop goes.
        cleanupFile(diskfile);
    }

    /**
     * Removes the given file
     * @param diskfile
     */
    private void cleanupFile(File diskfile) {
        try {
            // forceDelete throws an IOException if the file is missing or cannot be removed; that
            // case is logged as a warning and ignored.
            FileUtils.forceDelete(diskfile);
            LOGGER.debug("Removed file {} during export", diskfile.getAbsoluteFile());
        } catch (IOException e) {
            LOGGER.warn(LogEvents.WARN.REMOVE_FILE_EXPORT, diskfile.getAbsoluteFile());
        }
    }

    /**
     * Ensure path to exportLocation ends with a separator
     * @param exportLoc
     * @return
     */
    private String cleanup(String exportLoc) {
        if (exportLoc.endsWith(File.separator)) {
            return exportLoc;
        }
        else {
            return exportLoc + File.separator;
        }
    }

    /**
     * Checks if relationshipIds in the bundle lead to content in the bundle and adds validation messages in case of problems
     */
    public void validate() {
        LOGGER.debug("Validating items to be added to the bundle");
        LOGGER.trace(itemsToZip.getObjects().toString());
        for (ZipContentItem contentItem : itemsToZip) {
            // A target counts as resolved if some bundled item has it as its cmis:objectId, or if
            // the repository confirms it; otherwise one message is added for each unresolved
            // target of each item.
            for (RelationshipTarget target : contentItem.getContentRelationships().getReferencedContentIds()) {
                if (!findContentRelation(target, itemsToZip)){
                    String message = "Content relation leads to non existing content: " + target.getContentId();
                    validationMessages.addMessage(message);
                    LOGGER.debug(message);
                }
            }
        }
    }

    /**
     * Finds the target of the relationship in the bundle or in the repository
     * @param relationshipTarget
     * @param items
     * @return true if found
     */
    private boolean findContentRelation(RelationshipTarget relationshipTarget, ZipContentItems items) {
        // A linear scan over every property of every item, so validate costs targets × items ×
        // properties.
        List<ZipContentItem> objects = items.getObjects();
        for (ZipContentItem zipContentItem : objects) {
            List<ZipContentItemProperty> properties = zipContentItem.getProperties();
            for (ZipContentItemProperty zipContentItemProperty : properties) {
                // The match relies on the cmis:objectId property, which is present only if it
                // survived the item factory's property filter.
                if (zipContentItemProperty.getPropertyId().equals("cmis:objectId") && 
                        relationshipTarget.getContentId().equals(zipContentItemProperty.getValue())) {
                    LOGGER.debug("Content relationship found: " + relationshipTarget.getContentId());    
                    return true;
                }
            }
        }

        // Targets not found in the bundle are checked against the repository only when their
        // repository id is "contentRepository"; any other repository id counts as missing.
        if ("contentRepository".equals(relationshipTarget.getRepositoryId())) {
            return repositoryService.isReferencedObjectExists(relationshipTarget);
        }
        return false;
    }
}
