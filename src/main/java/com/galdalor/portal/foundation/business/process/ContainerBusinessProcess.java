/*
 * Specializes the generic item create, update and delete contract for containers.
 */
package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.domain.model.Container;

public interface ContainerBusinessProcess extends ItemBusinessProcess<Container> {}
