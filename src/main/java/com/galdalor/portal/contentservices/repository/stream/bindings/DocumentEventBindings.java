package com.galdalor.portal.contentservices.repository.stream.bindings;

import org.springframework.cloud.stream.annotation.Output;
import org.springframework.messaging.MessageChannel;

/**
 * Event bindings for messaging related to content / domain objects.
 * <p>Outputs publish Spring Stream events (messages) to the message broker, one per subject matter of the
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
   * Each output is a separate channel, so created, updated and deleted events go to different
   * destinations.
   */
  @Output(DOCUMENT_CREATED_EVENT)
  MessageChannel documentCreatedEvent();

  @Output(DOCUMENT_UPDATED_EVENT)
  MessageChannel documentUpdatedEvent();

  @Output(DOCUMENT_DELETED_EVENT)
  MessageChannel documentDeletedEvent();

}
