package com.galdalor.portal.contentservices.repository.stream.bindings;

import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;

/**
 * Bindings of auditing channels for different audit event types.
 */
public interface AuditingEventBindings {

  /**
   * Binding name for the output channel; it must match the destination key in stream
   * configuration.
   */
  String CREATE_AUDITING_EVENT = "createAuditingEvent";

  @Output(CREATE_AUDITING_EVENT)
  MessageChannel createAuditingEvent();

}
