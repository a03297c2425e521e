/*
 * Stores content as files under one root folder, which the constructor resolves from
 * configuration, falls back to contentservices/file under the user home, and creates if missing.
 * Repository objects are written to the path PathUtil gives for them, and any existing file is
 * deleted before the new content is written. Document content lives at "<repositoryId>-<formatted
 * creation date>/<id>.bin" under the root. Streamed uploads first land in a root-level file named
 * by a random UUID, returned through a ContentHolder, and updateContentStream later moves that
 * file to the document's path. When no regular file exists, reads return null, an empty Optional
 * or an empty array.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import com.galdalor.portal.contentservices.configuration.FileSystemConfiguration;
import com.galdalor.portal.contentservices.content.domain.Document;
import com.galdalor.portal.contentservices.model.ContentHolder;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryObjectCompositeKey;
import com.galdalor.portal.contentservices.repository.dao.ContentStreamDao;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesRuntimeException;
import com.galdalor.portal.contentservices.repository.exception.DataStoreException;
import com.galdalor.portal.contentservices.repository.util.CmisUtils;
import com.galdalor.portal.contentservices.util.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * An implementation of ContentStreamDao for file system cmis repository backed content.
 */
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public class ContentStreamFileSystemDao implements ContentStreamDao {


	private static final String FAILED_TO_STORE_CONTENT_IN_FILE_SYSTEM = "Failed to store content in file system.";
	private static final Logger LOGGER = LoggerFactory.getLogger(ContentStreamFileSystemDao.class);
	private static final Path DEFAULT_ROOT_FOLDER_PATH = Paths.get(System.getProperty("user.home"), "contentservices",
			"file");
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(PathUtil.DATE_FORMAT);

	/**
	 * Normalized root that exists as a directory once construction succeeds; every content path is
	 * resolved against it.
	 */
	private final Path fsRootLocation;

	@Autowired
	public ContentStreamFileSystemDao(final FileSystemConfiguration fileSystemConfiguration) {
		fsRootLocation = validateFileSystemRootFolder(fileSystemConfiguration);
	}

	@Override
	public long createContent(final RepositoryObject repositoryObject, final ContentStream contentStream) {
		return storeToFileSystem(repositoryObject, contentStream);
	}

	@Override
	public ContentHolder createContent(InputStream inputStream) {
		// A random UUID gives each upload its own name directly under the root until
		// updateContentStream moves it.
		String fileName = UUID.randomUUID().toString();
		File file = fsRootLocation.resolve(Paths.get(fileName)).toFile();
		try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
			IOUtils.copy(inputStream, fileOutputStream);
		} catch (IOException e) {
			throw new DataStoreException(FAILED_TO_STORE_CONTENT_IN_FILE_SYSTEM, e);
		}
		return new ContentHolder() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T id() {
				// The file name is returned as whatever T the caller expects, so callers must read
				// it as a String, as updateContentStream does.
				return (T) fileName;
			}
		};
	}

	@Override
	public void deleteContent(final RepositoryObject repositoryObject) {
		LOGGER.debug("delete content for ({})", repositoryObject);
		deleteContentFromFS(repositoryObject);
	}

	@Override
	public InputStream getInputStream(final RepositoryObject repositoryObject) throws IOException {

		File file = fsRootLocation.resolve(PathUtil.getFileSystemPath(repositoryObject)).toFile();
		// Callers must handle null for a missing file or a directory, as loadContentAsString does.
		if (!file.exists() || file.isDirectory()) {
			return null;
		}

		LOGGER.debug("opening stream for object[{}] at {}", repositoryObject.getId(), file.getAbsolutePath());
		return FileUtils.openInputStream(file);
	}

	@Override
	public Map<RepositoryObjectCompositeKey, String> loadContentAsString(Collection<RepositoryObject> repositoryObjects) {
		Map<RepositoryObjectCompositeKey, String> contentMap = new HashMap<>();
		// Objects without properties are skipped, and unreadable or missing content is only
		// logged. The map therefore holds only objects whose files were read, decoded as UTF-8.
		repositoryObjects.stream()
				.filter(obj -> obj.getProperties() != null && obj.getProperties().getProperties() != null)
				.forEach(obj -> {

			RepositoryObjectCompositeKey id = obj.getCompositeKey();
			try (InputStream content = getInputStream(obj)) {
				if (content != null) {
					contentMap.put(id, IOUtils.toString(content, StandardCharsets.UTF_8));
				} else {
					LOGGER.warn("Error retrieving the input stream for object [{}], the new content result empty.", id);
				}
			} catch (IOException e) {

				LOGGER.warn("Error retrieving the input stream for object [{}], the new content result empty.", id);

			}

		});
		return contentMap;
	}

	@Override
	public long updateContent(final RepositoryObject repositoryObject, final ContentStream contentStream) {
		return storeToFileSystem(repositoryObject, contentStream);
	}

	/**
	 * The target file is returned even when nothing was deleted, so storeToFileSystem can write to
	 * the same path.
	 */
	private File deleteContentFromFS(final RepositoryObject repositoryObject) {

		File file = fsRootLocation.resolve(PathUtil.getFileSystemPath(repositoryObject)).toFile();
		if (file.exists() && !file.isDirectory()) {
			try {
				LOGGER.debug("Deleting file [{}]", file.getPath());
				FileUtils.forceDelete(file);
			} catch (IOException e) {
				LOGGER.warn("Unable to delete content file {} for object {} from file system.",
						file.getAbsolutePath(), repositoryObject.getId(), e);
			}
		} else {
			LOGGER.debug("No contentstream found for {} in file system, skipping delete.", repositoryObject);
		}
		return file;
	}

	private long storeToFileSystem(final RepositoryObject repositoryObject, final ContentStream content) {

		// When CmisUtils reports the content as not storable, nothing on disk changes and 0 is
		// reported as the size.
		if (!CmisUtils.isRepositoryObjectContentStorable((repositoryObject), content)) {
			return 0;
		}
		// The old file is removed before the copy, and copyInputStreamToFile creates any missing
		// parent folders of the target.
		File file = deleteContentFromFS(repositoryObject);

		try (InputStream contentStream = content.getStream()) {
			// create file
			FileUtils.copyInputStreamToFile(contentStream, file);
		} catch (IOException e) {
			LOGGER.error("Error creating content for object: [{}].", repositoryObject.getName(), e);
			throw new DataStoreException(FAILED_TO_STORE_CONTENT_IN_FILE_SYSTEM, e);
		}
		// The length of the file just written is the stored size in bytes.
		return file.length();
	}

	private Path validateFileSystemRootFolder(final FileSystemConfiguration fileSystemConfiguration) {
		String rootPath = fileSystemConfiguration.getFileLocation();
		Path root;
		if (StringUtils.isBlank(rootPath)) {
			String message = "The root folder to store repository objects content is undefined. Creating the default one {}"
					+ "Define the 'contentservices.filesystem.fileLocation' property";
			LOGGER.warn(message, DEFAULT_ROOT_FOLDER_PATH);
			root = DEFAULT_ROOT_FOLDER_PATH;
		} else {
			root = Paths.get(rootPath);
		}
		// normalize drops "." and ".." segments; a relative path stays relative to the working
		// directory.
		root = root.normalize();
		File rootFolder = root.toFile();

		if (!rootFolder.exists()) {
			// The mkdirs result is ignored; the isDirectory check below catches a failed creation
			// and a path that names a regular file.
			rootFolder.mkdirs();
		}
		if (!rootFolder.isDirectory()) {
			String msg = "Content stream storage path {} is not a folder.The 'contentservices.filesystem.fileLocation' property must define a folder path.";
			LOGGER.error(msg, root);
			throw new ContentServicesRuntimeException(msg, root);
		}

		return root;
	}

	@Override
	public void updateContentStream(Document document, ContentHolder holder) {
		String folderName = parseFolderNameFromDocument(document);
		// Same path rule as getContentStream, so reads find what this method writes.
		File currentFile = fsRootLocation.resolve(Paths.get(folderName, document.id() + ".bin")).toFile();
		String id = holder.id();
		File tempFile = fsRootLocation.resolve(Paths.get(id)).toFile();
		try {

			// The existing file is removed first, because FileUtils.moveFile fails when the
			// destination already exists.
			if (currentFile.exists() && !currentFile.isDirectory()) {
				FileUtils.forceDelete(currentFile);
			}
			FileUtils.moveFile(tempFile, currentFile);
		} catch (IOException e) {
			LOGGER.error("Error creating content for object: [{}].", document.id(), e);
			throw new DataStoreException(FAILED_TO_STORE_CONTENT_IN_FILE_SYSTEM, e);
		}
	}

	@Override
	public Optional<InputStream> getContentStream(Document document) {
		String folderName = parseFolderNameFromDocument(document);
		File file = fsRootLocation.resolve(Paths.get(folderName, document.id() + ".bin")).toFile();
		if (file.exists() && !file.isDirectory()) {
			try {
				// The caller owns the opened stream and must close it, as getContentBytes does.
				return Optional.of(FileUtils.openInputStream(file));
			} catch (IOException e) {
				LOGGER.error("Exception while determining content stream length. Message {}", document.id());
				throw new CmisRuntimeException("Failed read stream of object " + document.id(), e);
			}

		}
		return Optional.empty();
	}

	@Override
	public byte[] getContentBytes(Document document) {
		Optional<InputStream> contentStream = getContentStream(document);
		if (!contentStream.isPresent()) {
			// A missing file returns an empty array, which looks the same as stored empty content.
			return new byte[0];
		}
		try (InputStream readInputStream = contentStream.get()) {
			return IOUtils.toByteArray(readInputStream);
		} catch (IOException e) {
			LOGGER.error("Exception while determining content stream length. Message {}",
					document.id());
			throw new CmisRuntimeException("Failed read stream of object " + document.id(), e);
		}
	}

	private static String parseFolderNameFromDocument(Document document) {
		// The folder name joins the repository id and the creation date formatted with
		// PathUtil.DATE_FORMAT.
		return document.repositoryId() + "-" + DATE_FORMATTER.format(document.getCreationDate());
	}

}
