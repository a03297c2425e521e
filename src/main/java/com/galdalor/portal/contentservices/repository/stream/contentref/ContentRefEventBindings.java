package com.galdalor.portal.contentservices.repository.stream.contentref;

import org.springframework.cloud.stream.annotation.Input;
import org.springframework.messaging.MessageChannel;

/**
 * Bindings to register as a ContentRef deletion listener
 */
public interface ContentRefEventBindings {

  String CONTENT_REF_EVENT_INPUT = "contentRefEventInput";

  @Input(CONTENT_REF_EVENT_INPUT)
  MessageChannel contentRefEventInput();

}
