package com.galdalor.portal.orchestrator.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This enum represents the different statuses that a publishing job can have.
 */
public enum PublishingJobStatus {
  /**
   * The order of values is the ordinal order, so reordering them changes ordinals if they are
   * persisted or compared.
   */
  CREATED, WAITING_FOR_PUBLICATION, PUBLISHING, TARGET_PUBLISHED, TARGET_FAILED, PUBLISHED, FAILED, SCHEDULED;

  // Refrain from making this a public static final variable
  private static final Collection<PublishingJobStatus> PROCESSING = 
      Collections.unmodifiableCollection(EnumSet.of(PUBLISHING, WAITING_FOR_PUBLICATION,
                                                    TARGET_FAILED, TARGET_PUBLISHED));

  /**
   * @return returns a collection of statuses refering to a job being processed
   */
  public static Collection<PublishingJobStatus> processing() {
    return PROCESSING;
  }

  /**
   * Built once in the static block and only read afterwards; the keys are exact enum names.
   */
  private static final Map<String, PublishingJobStatus> LOOKUPMAP = Collections
      .synchronizedMap(new HashMap<String, PublishingJobStatus>());

  static {
    // The constants already exist when this static block runs, because enum constants are
    // initialized before later static fields.
    for (PublishingJobStatus type : EnumSet.allOf(PublishingJobStatus.class)) {
      LOOKUPMAP.put(type.name(), type);
    }
  }

  /**
   * These groups pair each local result with its target counterpart.
   */
  private static final Collection<PublishingJobStatus> PUBLISHED_GROUP =
                                                                           Collections
                                                                               .unmodifiableCollection(EnumSet
                                                                                   .of(PUBLISHED,
                                                                                       TARGET_PUBLISHED));

  /**
   * @return returns a collection of statuses referring to a job being published
   */
  public static Collection<PublishingJobStatus> published() {
    return PUBLISHED_GROUP;
  }

  private static final Collection<PublishingJobStatus> FAILED_GROUP =
                                                                        Collections
                                                                            .unmodifiableCollection(EnumSet
                                                                                .of(FAILED,
                                                                                    TARGET_FAILED));

  /**
   * @return returns a collection of statuses referring to a job being failed
   */
  public static Collection<PublishingJobStatus> failed() {
    return FAILED_GROUP;
  }

  /**
   * IN_PROCESS excludes TARGET states, unlike PROCESSING.
   */
  private static final Collection<PublishingJobStatus> IN_PROCESS_GROUP =
                                                                             Collections
                                                                                 .unmodifiableCollection(EnumSet
                                                                                     .of(PUBLISHING,
                                                                                         WAITING_FOR_PUBLICATION));

  /**
   * @return returns a collection of statuses referring to a job being in process by the
   *         orchestrator
   */
  public static Collection<PublishingJobStatus> inProcess() {
    return IN_PROCESS_GROUP;
  }

  private static final Collection<PublishingJobStatus> TARGET_END_GROUP =
                                                                            Collections
                                                                                .unmodifiableCollection(EnumSet
                                                                                    .of(TARGET_PUBLISHED,
                                                                                        TARGET_FAILED));

  /**
   * @return returns a collection of statuses referring to a job being finished on the remote
   *         orchestrator
   */
  public static Collection<PublishingJobStatus> completedOnTarget() {
    return TARGET_END_GROUP;
  }

  /**
   * converts target result (TARGET_PUBLISHED/TARGET_FAILED) to local equivalent
   * (PUBLISHED/FAILED).
   * 
   * @return the local equivalent of this object.
   */
  public PublishingJobStatus convertTargetToFinal() {
    // Example: TARGET_FAILED becomes FAILED and TARGET_PUBLISHED becomes PUBLISHED; every other
    // status, including CREATED, stays as it is.
    PublishingJobStatus end;
    if (this == TARGET_FAILED) {
      end = FAILED;
    } else if (this == TARGET_PUBLISHED) {
      end = PUBLISHED;
    } else {
      end = this;
    }
    return end;
  }

}
