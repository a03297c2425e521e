package com.galdalor.portal.contentservices.repository.controller;

import com.galdalor.portal.commons.api.content.jaxb.repository.CmisRepositoriesType;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.exporter.ExportService;
import com.galdalor.portal.contentservices.business.importer.ImportService;
import com.galdalor.portal.contentservices.controller.AbstractController;
import com.galdalor.portal.contentservices.repository.protocol.cmis.RepositoryFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;

import javax.xml.bind.JAXBException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Creates and copies repositories (under /bbp), as the portal server's repository client calls them.
 */
@Controller
public class RepositoryController extends AbstractController {

    /**
     * Every debug line of this controller goes through this logger, including the one that echoes
     * the path variables.
     */
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(RepositoryController.class);

    private final RepositoryFactory repositoryFactory;
    private final ExportService exportService;
    private final ImportService importService;

    /**
     * ctor.
     *
     * @param pRepositoryFactory the factory that makes the repositories
     * @param pExportService the export of a whole repository
     * @param pImportService the import of a repository bundle
     */
    @Autowired
    public RepositoryController(final RepositoryFactory pRepositoryFactory, final ExportService pExportService,
            final ImportService pImportService) {
        repositoryFactory = pRepositoryFactory;
        exportService = pExportService;
        importService = pImportService;
    }

    /**
     * Creates the repositories of a <code>repositories</code> document, as the first start does with
     * repositories.xml; a repository that exists already keeps its content.
     *
     * @param repositories the repositories to create
     */
    @RequestMapping(value = "/repositories", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    public void createRepositories(@RequestBody final CmisRepositoriesType repositories)
            throws IOException, JAXBException {
        // Only the count of repositories is logged, not their definitions.
        LOGGER.debug("createRepositories({} repositories)", repositories.getRepository().size());
        // The response is 201 even when every listed repository already existed and nothing new
        // was made.
        repositoryFactory.createRepositoryFromCmisRepositoriesType(repositories);
    }

    /**
     * Copies the content of one repository into another, existing one: the source's repository export imported
     * into the target, all or nothing.
     *
     * @param source the repository to copy from
     * @param target the repository to copy into
     */
    @RequestMapping(value = "/repositories/copy/{source}/{target}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    public void copyRepository(@PathVariable("source") final String source, @PathVariable("target") final String target)
            throws IOException, SQLException {
        LOGGER.debug("copyRepository({},{})", source, target);
        // The whole export of the source is held in memory as one byte array, so the size of a
        // copy is bounded by the heap. If the export throws, the import never starts and the
        // target is left as it was.
        final byte[] bundle = exportService.exportRepository(source);
        // Source and target are passed on as given; the same name for both is not rejected here.
        importService.importStreamTransactional(new ByteArrayInputStream(bundle), "/", false, false, target, false);
    }
}
