package com.galdalor.commons.utils;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.logging.LogEvents;

import java.io.IOException;

import org.springframework.util.StringUtils;

public class PathUtils {

	private static final StrictLogger LOGGER = LoggerFactory.CM.logger( PathUtils.class );

	private PathUtils() {
	}

	/**
	 * Normalize the path by suppressing sequences like "path/.." and inner simple dots.
	 * The result is convenient for path comparison.
	 * @param path the original file path
	 * @return the normalized path
	 * @throws DataException if the normalized path still starts with ".."
	 */
	public static String cleanPath( String path ) throws DataException {
		LOGGER.debug( "convertPath({})",path );

		// Spring's cleanPath folds "a/../b" into "b" and drops inner "."; leading ".." that cannot
		// be folded stays, e.g. "../x" remains "../x".
		String converted = StringUtils.cleanPath( path );

		// Any path still climbing above its start is refused rather than returned.
		if ( converted.startsWith( ".." ) ) {
			throw new DataException( "Cleaned path still has tree traversal" );
		}

		return converted;
	}

	/**
	 * True when path equals the context or lies below it after both are cleaned; an empty context
	 * prefix accepts any cleaned path.
	 */
	public static boolean isPathInsideContext( String path, String contextPath ) throws DataException  {

		boolean isFileInsideContext = false;

		String cleanedPath = PathUtils.cleanPath( path );
		String cleanedContextPath = PathUtils.cleanPath( contextPath );
		// The match has to end at a directory boundary, so "ctx" does not contain "ctxother"
		String contextPrefix = cleanedContextPath.isEmpty() || cleanedContextPath.endsWith( "/" )
				? cleanedContextPath : cleanedContextPath + "/";
		// Example: context "ctx" gives prefix "ctx/", so "ctx/a" matches and "ctxother/a" does
		// not.
		if ( cleanedPath.equals( cleanedContextPath ) || cleanedPath.startsWith( contextPrefix ) ) {
			isFileInsideContext = true;
		} 

		return isFileInsideContext;
	}

	/**
	 * Check path for tree traversal "../"
	 *
	 * @param path Path to check 
	 * @param contextPath The path context since the path has to start with the path context
	 * @param zipFileName Zip filename (for logging purposes)
	 * @throws IOException If tree traversal is found
	 */
	public static void checkPathTraversal( String path, String contextPath, String zipFileName ) throws IOException {
		// Both an outside path and one that fails cleaning surface to callers as the same plain
		// IOException, with the cause only in the log.
		try {
			if ( !isPathInsideContext( path, contextPath ) )
			{
				LOGGER.warn( LogEvents.WARN.BAD_PATH_TREE_TRAVERSAL_ATTEMPT, path, zipFileName );
				throw new IOException();
			}
		} catch (DataException e) {
			LOGGER.warn( LogEvents.WARN.TREE_TRAVERSAL_FAILED_CLEAN_PATH, path, zipFileName );
			throw new IOException();
		}
	}


}
