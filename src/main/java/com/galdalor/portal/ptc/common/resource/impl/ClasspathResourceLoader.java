package com.galdalor.portal.ptc.common.resource.impl;

import com.galdalor.portal.ptc.common.resource.ResourceLoader;
import com.galdalor.portal.ptc.common.resource.exception.IllegalResourcePathException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotFoundException;
import com.galdalor.portal.ptc.common.resource.exception.ResourceNotReadableException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

/**
 * Loads resources from the classpath with {@link Class#getResource(String)}.
 * <p>
 * The resources are loaded from an absolute path relative to the root of the
 * classloader. The caller is required to prefix its path with
 * {@value #PREFIX}.
 * 
 * <pre>
 * ClasspathResourceLoader loader = new ClasspathResourceLoader(); // absolute path
 * loader.loadResource(&quot;classpath:/com/galdalor/application/file-in-the-classpath.txt&quot;); // example
 * </pre>
 */
public class ClasspathResourceLoader implements ResourceLoader {

	/**
	 * Prefix used by the caller to indicate that the resource has to be loaded
	 * by this class.
	 */
	public static final String PREFIX = "classpath:";

	// -------------------------------------------------------------------------
	
	/**
	 * The sibling class used in {@link Class#getResource(String)} to find a
	 * resource.
	 */
	private final Class siblingClass;

	/**
	 * True only with the no-argument constructor, where relative paths have no sibling class to
	 * resolve against.
	 */
	private final boolean loadOnlyFromAbsolutePaths;

	@Override
	public boolean canLoadResourceFrom(String path) {
		if (path == null) {
			return false;
		}

		if (!path.startsWith(PREFIX)) {
			return false;
		}

		// Example: "classpath:foo.txt" is refused here, while "classpath:/foo.txt" is accepted.
		if (loadOnlyFromAbsolutePaths && !isAbsolutePath(path)) {
			return false;
		}

		return true;
	}

	/**
	 * Caller must already have checked the prefix; "classpath:/a" gives "/a", which is absolute.
	 */
	private boolean isAbsolutePath(String path) {
		String pathWithoutPrefix = StringUtils.removeStart(path, PREFIX);
		return pathWithoutPrefix.startsWith("/");
	}

	// -------------------------------------------------------------------------
	
	/**
	 * Constructor for loading resources from absolute path only.
	 */
	public ClasspathResourceLoader() {
		// Only absolute locations are accepted, so the sibling class does not change where they
		// resolve.
		siblingClass = ClasspathResourceLoader.class;
		loadOnlyFromAbsolutePaths = true;
	}

	/**
	 * Constructor for loading resources from any path. Behind the scene it uses
	 * <code>siblingClass</code> to load relative paths.
	 * 
	 * @param siblingClass
	 *            used by {@link Class#getResource(String)} for loading
	 *            resources; cannot be <code>null</code>
	 */
	public ClasspathResourceLoader(Class siblingClass) {
		// Checked here so a bad argument fails at construction rather than on the first load.
		if (siblingClass == null) {
			throw new NullPointerException("siblingClass");
		}

		this.siblingClass = siblingClass;
		this.loadOnlyFromAbsolutePaths = false;
	}

	// -------------------------------------------------------------------------

	@Override
	public InputStream loadResource(String path)
			throws IllegalResourcePathException, ResourceNotFoundException,
			ResourceNotReadableException {

		// Applies the same rules as canLoadResourceFrom, but reports which rule failed.
		checkPath(path);

		try {
			return tryToLoadResource(path);
		} catch (MalformedURLException e) {
			IllegalResourcePathException exception = new IllegalResourcePathException(
					e);
			exception.setResourcePath(path);
			throw exception;
		} catch (IOException e) {
			ResourceNotReadableException exception = new ResourceNotReadableException(
					e);
			exception.setResourcePath(path);
			throw exception;
		}
	}

	// -------------------------------------------------------------------------

	private void checkPath(String path) throws IllegalResourcePathException,
			ResourceNotFoundException, ResourceNotReadableException {

		// Checks run in order, so a null path never reaches startsWith.
		if (path == null) {
			throw newIllegalResourcePathException(path,
					"cannot load from null path");
		} else if (!path.startsWith(PREFIX)) {
			throw newIllegalResourcePathException(path,
					"can only load from paths starting with " + PREFIX);
		} else if (loadOnlyFromAbsolutePaths && !isAbsolutePath(path)) {
			throw newIllegalResourcePathException(path,
					"can only load from absolute paths");
		}
	}

	private IllegalResourcePathException newIllegalResourcePathException(
			String path, String message) {
		IllegalResourcePathException exception = new IllegalResourcePathException(
				message);
		exception.setResourcePath(path);
		return exception;
	}

	private InputStream tryToLoadResource(String path)
			throws ResourceNotFoundException, IOException {

		// these exceptions are caught by the caller
		String resourceLocation = StringUtils.removeStart(path, PREFIX);

		// A leading slash resolves from the classpath root; otherwise it resolves relative to the
		// package of siblingClass.
		URL resource = siblingClass.getResource(resourceLocation);
		// A missing resource is reported as not found rather than as an I/O failure.
		if (resource == null) {
			ResourceNotFoundException exception = new ResourceNotFoundException();
			exception.setResourcePath(path);
			throw exception;
		} else {
			return resource.openStream();
		}
	}

	// -------------------------------------------------------------------------
	
}
