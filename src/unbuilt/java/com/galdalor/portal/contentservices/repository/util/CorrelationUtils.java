/*
 * Carries a correlation id between the logging context kept by LoggerFactoryUtils and outside
 * carriers. Incoming HTTP requests and messages set or clear the logging id, while outgoing maps
 * and HTTP responses get the current id copied in only when one is set.
 */
package com.galdalor.portal.contentservices.repository.util;

import com.galdalor.buildingblocks.logging.impl.LoggerFactoryUtils;

import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.messaging.Message;
import org.springframework.util.StringUtils;

public final class CorrelationUtils {

    /**
     * Lower-case key used for maps and message headers; HTTP headers use the capitalised name
     * below.
     */
    public static final String CORRELATION_ID = "correlation-id";
    public static final String CORRELATION_ID_HEADER = "Correlation-Id";

    private CorrelationUtils() {}

    public static void writeCorrelationIdHeader(final Map<String, Object> map) {
        final Optional<String> correlationId =
            LoggerFactoryUtils.getCorrelationId();
        correlationId.ifPresent(s -> map.put(CORRELATION_ID, s));
    }

    public static void writeCorrelationIdHeader(final HttpServletResponse response) {
        final Optional<String> correlationId =
            LoggerFactoryUtils.getCorrelationId();
        correlationId.ifPresent(s -> response.addHeader(CORRELATION_ID_HEADER, s));
    }

    public static void updateLoggingCorrelationId(final HttpServletRequest request) {
        String correlationId = request.getHeader(CORRELATION_ID_HEADER);
        updateLoggingCorrelationId(correlationId);
    }

    public static void updateLoggingCorrelationId(final Message message) {
        // A missing header yields null, which the String overload treats as no id.
        String correlationId = (String) message.getHeaders().get(CORRELATION_ID, String.class);
        updateLoggingCorrelationId(correlationId);
    }

    public static void updateLoggingCorrelationId(final String correlationId) {
        // Null, empty or whitespace-only ids remove the current id, so an earlier one is not
        // carried over.
        if (StringUtils.hasText(correlationId)) {
            LoggerFactoryUtils.setCorrelationId(correlationId);
        } else {
            removeCorrelationId();
        }
    }

    public static void removeCorrelationId() {
        LoggerFactoryUtils.removeCorrelationId();
    }


}
