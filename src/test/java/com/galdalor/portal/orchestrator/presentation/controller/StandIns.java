package com.galdalor.portal.orchestrator.presentation.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.galdalor.portal.commons.api.publishing.ContentItemRefs;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.domain.publishing.ItemRef;
import com.galdalor.portal.foundation.domain.publishing.SourceItemRef;
import com.galdalor.portal.orchestrator.business.service.common.ConfigurationBusinessService;
import com.galdalor.portal.orchestrator.domain.Host;
import com.galdalor.portal.orchestrator.domain.PublishRequestPublishingJobs;
import com.galdalor.portal.orchestrator.domain.WorkPackageBundle;
import com.galdalor.portal.orchestrator.domain.WorkPackages;
import com.galdalor.portal.orchestrator.domain.portalserver.PublicationSet;
import com.galdalor.portal.orchestrator.domain.portalserver.PublishResult;
import com.galdalor.portal.orchestrator.integration.backbase.ContentServicesDao;
import com.galdalor.portal.orchestrator.integration.backbase.OrchestratorDao;
import com.galdalor.portal.orchestrator.integration.backbase.PortalServerDao;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Stand-ins for the servers around the orchestrator in the tests. The portal server and content services answer
 * from memory: the
 * publication set of an item is the item itself, an export is a bundle named after its items, and what is locked, unlocked,
 * rejected, approved and published is recorded under the name of the call. This orchestrator, named in a publish
 * chain, gets its work package bundle posted to its /publish once the sender's transaction is committed; the bundle
 * for another orchestrator is recorded.
 */
public final class StandIns implements InvocationHandler {

    /**
     * One record for all tests in the JVM that is never cleared; every access synchronizes on the
     * map because calls can come from threads other than the test's.
     */
    private static final Map<String, List<String>> CALLS = new HashMap<>();

    /** The orchestrator under test, as its /publish is reached by the orchestrators before it in a chain. */
    static MockMvc orchestratorWeb;

    private final ApplicationContext context;

    private final String server;

    /**
     * The context is null for the portal server and content services; only then is a publish taken
     * as a portal server publish of a stream.
     */
    private StandIns(ApplicationContext pContext, String pServer) {
        context = pContext;
        server = pServer;
    }

    public static PortalServerDao portalServer() {
        return (PortalServerDao) Proxy.newProxyInstance(StandIns.class.getClassLoader(),
                new Class<?>[] {PortalServerDao.class}, new StandIns(null, ""));
    }

    /** Content services: their calls are recorded as "content " and the name of the call. */
    public static ContentServicesDao contentServices() {
        return (ContentServicesDao) Proxy.newProxyInstance(StandIns.class.getClassLoader(),
                new Class<?>[] {ContentServicesDao.class}, new StandIns(null, "content "));
    }

    public static OrchestratorDao orchestrator(ApplicationContext pContext) {
        return (OrchestratorDao) Proxy.newProxyInstance(StandIns.class.getClassLoader(),
                new Class<?>[] {OrchestratorDao.class}, new StandIns(pContext, ""));
    }

    /** What the portal server was given in the calls of that name: item names, or the published bundles. */
    public static List<String> calls(String name) {
        synchronized (CALLS) {
            // Answers a copy, so callers can iterate without holding the lock while others record.
            return new ArrayList<>(CALLS.getOrDefault(name, Collections.<String>emptyList()));
        }
    }

    private static void record(String name, String value) {
        synchronized (CALLS) {
            CALLS.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        // equals, hashCode and toString of the proxy are answered by this handler itself.
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        // The name of every ItemRef in an iterable argument is recorded under the server prefix
        // plus the method name, e.g. lockItems with home and about records both under "lockItems".
        for (Object arg : args) {
            if (arg instanceof Iterable) {
                for (Object itemRef : (Iterable<?>) arg) {
                    if (itemRef instanceof ItemRef) {
                        record(server + method.getName(), ((ItemRef) itemRef).getItemName());
                    }
                }
            }
        }
        switch (method.getName()) {
            case "publish":
                if (context != null) {
                    WorkPackageBundle bundle = (WorkPackageBundle) args[1];
                    // A bundle for another host is only recorded, under "publish to" plus the host
                    // name and with the package uuid. Only a bundle for this orchestrator's own
                    // name is delivered.
                    if (!((Host) args[0]).getName().equals(context.getBean(ConfigurationBusinessService.class).getName())) {
                        record("publish to " + ((Host) args[0]).getName(), bundle.getWorkPackage().getUuid());
                        return null;
                    }
                    // it arrives once the sender's transaction is over, as it does over HTTP
                    MockMultipartFile file = new MockMultipartFile("file",
                            FileUtils.readFileToByteArray(new File(bundle.getStoredLocation())));
                    // Registering needs an active transaction synchronization, so this publish has
                    // to be called inside a transaction.
                    TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                        @Override
                        public void afterCommit() {
                            try {
                                orchestratorWeb.perform(fileUpload("/publish").file(file)
                                        .header("Authorization", "Basic YWRtaW46YWRtaW4="))
                                        .andExpect(status().isNoContent());
                            } catch (Exception e) {
                                // The checked exception of perform is wrapped because afterCommit
                                // cannot throw one.
                                throw new IllegalStateException(e);
                            }
                        }
                    });
                    return null;
                }
                record("publish", IOUtils.toString((InputStream) args[1], StandardCharsets.UTF_8));
                return new PublishResult("bundle", "bundle");
            case "getPublicationSet":
                SourceItemRef source = (SourceItemRef) args[1];
                PublicationSet publicationSet = new PublicationSet();
                // The publication set of an item is that item alone.
                publicationSet.getItemRefs().add(new ItemRef(source.getContextItemName(), source.getItemName(),
                        source.getItemType(), false, source.getPublishActionType()));
                return publicationSet;
            case "determinePublishOrder":
                // Publish order is left as given.
                return args[1];
            case "export":
                StringBuilder names = new StringBuilder();
                for (Object itemRef : (Iterable<?>) args[1]) {
                    names.append(((ItemRef) itemRef).getItemName());
                }
                // Item names are joined with no separator, so "home" and "about" together would
                // give "homeabout". The per-page checks rely on one item per export. The bundle id
                // is always 1.
                return new ByteArrayInputStream(("<bundle><bundleId>1</bundleId><bundleName>" + names
                        + "</bundleName></bundle>").getBytes(StandardCharsets.UTF_8));
            case "getMappedRepository":
                // Every repository maps to itself.
                return args[1];
            case "exportPortal":
                record("exportPortal", (String) args[1]);
                return new ExportBundle();
            case "getWorkPackageLogs":
                return new WorkPackages();
            case "getRequestJobPublishStates":
                return new PublishRequestPublishingJobs();
            case "getAllPublishedNonGeneratedContentItemRefs":
                return new ContentItemRefs();
            case "getExternalConfiguration":
                // The external configuration answered is this orchestrator's own.
                return context.getBean(ConfigurationBusinessService.class).getConfiguration();
            default:
                // the portal or repository named, or the name of the file given
                Object about = args.length > 1 ? args[1] : null;
                record(server + method.getName(), about instanceof File ? ((File) about).getName()
                        : about instanceof String ? (String) about : "");
                return null;
        }
    }
}
