/*
 * Declares the bundle operations: exporting a work package, building a bundle from a publishing
 * job, opening a portal server bundle as a stream, extracting a work package from a bundle path,
 * and publishing from a configuration stream.
 */
package com.galdalor.portal.orchestrator.business.process;

import com.galdalor.portal.orchestrator.commons.exception.OrchestratorIllegalArgumentException;
import com.galdalor.portal.orchestrator.commons.exception.PortalServerCommunicationException;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJob;
import com.galdalor.portal.orchestrator.domain.PublishingJob;
import com.galdalor.portal.orchestrator.domain.WorkPackage;
import com.galdalor.portal.orchestrator.domain.WorkPackageBundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface BundleBusinessProcess {

    void export(WorkPackage workPackage) throws PortalServerCommunicationException, IOException;

    WorkPackageBundle createWorkPackageBundle(PublishingJob publishingJob) throws IOException;

    InputStream getPortalServerBundle(PublishRequestPublishingJob publishingJob) throws FileNotFoundException;

    /**
     * Unlike the other operations, extraction declares no checked exceptions.
     */
    WorkPackage extractWorkPackageBundle(String bundlePath);

    /**
     * Takes the target portal configuration as a stream and returns a String result.
     */
    String publishWorkPackage(InputStream targetPortalConfiguration) throws OrchestratorIllegalArgumentException, IOException;
    
}
