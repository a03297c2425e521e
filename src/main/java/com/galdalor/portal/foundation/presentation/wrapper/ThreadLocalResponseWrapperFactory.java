package com.galdalor.portal.foundation.presentation.wrapper;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;

import javax.servlet.http.HttpServletResponse;

/**
 * A utility Response Wrapper Factory. This Factory should be initialized at the beginning of a thread and
 * it should be cleaned up at the end of a thread.
 *
 */
public final class ThreadLocalResponseWrapperFactory {
	/**
	 * Holds the raw response of the current thread; initialize must come before
	 * createResponseWrapper on that thread.
	 */
	private static final ThreadLocal<HttpServletResponse> RESPONSE_WRAPPER = new ThreadLocal<HttpServletResponse>();

	private ThreadLocalResponseWrapperFactory() {

	}

	public static void initialize(HttpServletResponse response) {
		RESPONSE_WRAPPER.set(response);
	}

	/**
	 * Must be called when the thread is done, or pooled threads keep a stale response.
	 */
	public static void cleanup() {
		RESPONSE_WRAPPER.remove();
	}

	public static BackbaseHttpServletResponseWrapper createResponseWrapper() {
		HttpServletResponse responseToWrap = RESPONSE_WRAPPER.get();

		if (responseToWrap == null) {
			throw new FoundationRuntimeException("HttpServletResponse is not set on the thread local." +
                    " The initialize method needs " +
                    "to be called before invoking this method.");
		}

		// Each call gives a new wrapper with its own buffer, so output is not shared between
		// callers.
		return new BackbaseHttpServletResponseWrapper(responseToWrap);
	}
}
