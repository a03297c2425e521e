package com.galdalor.portal.contentservices.repository.stream.bindings;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.messaging.SubscribableChannel;

/**
 * Event bindings for messaging related to content / domain objects.
 * <p>Inputs facilitate acceptance and routing of Spring Stream events (messages) based on the subject matter of the
 * message. </p>
 */
public interface DocumentEventBindings {

  /**
   * These strings are the binding names used in stream configuration; renaming one changes which
   * destination the channel binds to.
   */
  String DOCUMENT_CREATED_EVENT = "documentCreatedEvent";
  String DOCUMENT_UPDATED_EVENT = "documentUpdatedEvent";
  String DOCUMENT_DELETED_EVENT = "documentDeletedEvent";

  /**
   * Each input is a separate subscribable channel, so created, updated and deleted events arrive
   * on different listeners.
   */
  @Input(DOCUMENT_CREATED_EVENT)
  SubscribableChannel documentCreatedEvent();

  @Input(DOCUMENT_UPDATED_EVENT)
  SubscribableChannel documentUpdatedEvent();

  @Input(DOCUMENT_DELETED_EVENT)
  SubscribableChannel documentDeletedEvent();

}
