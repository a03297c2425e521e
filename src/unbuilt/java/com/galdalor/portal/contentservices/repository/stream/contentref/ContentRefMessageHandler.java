package com.galdalor.portal.contentservices.repository.stream.contentref;

import com.galdalor.portal.contentservices.repository.service.GeneratedContentService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.annotation.StreamListener;

/**
 * Handles ContentRef messages such as processing events to delete ContentRef.
 */
public class ContentRefMessageHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(ContentRefMessageHandler.class);

  private final GeneratedContentService generatedContentService;

  public ContentRefMessageHandler(final GeneratedContentService generatedContentService) {
    this.generatedContentService = generatedContentService;
  }

  /**
   * Handles Spring Stream {@link DeleteContentRefEvent} events.
   * <p>Upon receiving this message, cleans up the corresponding ContentRef via the {@link GeneratedContentService}.</p>
   *
   * @param contentRefEvent a contentRef subscriber event
   * @see ContentRefEventBindings#CONTENT_REF_EVENT_INPUT
   */
  @StreamListener(ContentRefEventBindings.CONTENT_REF_EVENT_INPUT)
  public void handleContentRef(final DeleteContentRefEvent contentRefEvent) {
    // Logs the whole event through its toString, which includes the content reference.
    LOGGER.debug("Handling ContentRef: {}", contentRefEvent);
    // The reference is passed as is, so a message without contentRef calls cleanup with null.
    generatedContentService.cleanup(contentRefEvent.getContentRef());
  }

}
