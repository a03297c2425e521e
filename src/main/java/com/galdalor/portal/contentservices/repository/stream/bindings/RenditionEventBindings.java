/*
 * Declares the Spring Cloud Stream channels for rendition deletion: one outbound channel to send
 * on and one inbound subscribable channel to listen on.
 */
package com.galdalor.portal.contentservices.repository.stream.bindings;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;

/**
 * Event bindings for all Spring Cloud Stream events related to rendition deletion.
 */
public interface RenditionEventBindings {

  String RENDITIONS_DELETE = "renditionsDelete";
  String RENDITIONS_DELETED_FOR_UPDATE_EVENT = "renditionsDeletedForUpdateEvent";

  @Output(RENDITIONS_DELETE)
  MessageChannel renditionsDelete();

  /**
   * Inbound side: handlers subscribe to messages that arrive under this binding name.
   */
  @Input(RENDITIONS_DELETED_FOR_UPDATE_EVENT)
  SubscribableChannel renditionsDeletedForUpdateEvent();


}
