/*
 * Declares one inbound Spring Cloud Stream binding, saveDocument, exposed as a subscribable
 * channel that listeners can attach to.
 */
package com.galdalor.portal.contentservices.repository.stream.bindings;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.messaging.SubscribableChannel;

public interface IntegrationEventBindings {

  String SAVE_DOCUMENT = "saveDocument";

  @Input(SAVE_DOCUMENT)
  SubscribableChannel saveDocument();

}
