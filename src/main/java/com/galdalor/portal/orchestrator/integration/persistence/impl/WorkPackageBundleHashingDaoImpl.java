/*
 * Wraps another OutboundBundleDao, the one qualified as "bundleFileDao", to add a salted hash to
 * work package bundles. For a work package bundle, the delegate first builds the bundle. Then a
 * 20-byte random salt is drawn and a SHA-512 digest of the salt followed by the bytes of the file
 * at the bundle's stored location is computed. Salt and hash are set on the bundle, which is then
 * persisted through the Hibernate session from AbstractDao. Archive bundles are always rejected.
 * The single SecureRandom is created in the constructor and shared by every call.
 */
package com.galdalor.portal.orchestrator.integration.persistence.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.orchestrator.commons.exception.OrchestratorRuntimeException;
import com.galdalor.portal.orchestrator.domain.WorkPackageBundle;
import com.galdalor.portal.orchestrator.domain.importexport.BackbaseArchiveBundle;
import com.galdalor.portal.orchestrator.integration.logging.LogEvents;
import com.galdalor.portal.orchestrator.integration.persistence.OutboundBundleDao;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.io.IOUtils;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * {@inheritDoc} Also adds a hashed version of the bundle to the database.
 */
@Repository("workPackageBundleHashingDao")
public class WorkPackageBundleHashingDaoImpl extends AbstractDao implements OutboundBundleDao {

    private static final StrictLogger LOGGER = LoggerFactory.OT.logger(WorkPackageBundleHashingDaoImpl.class);
    private final OutboundBundleDao outboundBundleDao;
    private final SecureRandom secureRandom;

    /**
     * Convenient injectable WorkPackageBundleHashingDaoImpl.
     * 
     * @param pSessionFactory Hibernate session factory
     * @param pOutboundBundleDao OutboundBundleDao
     */
    @Autowired
    public WorkPackageBundleHashingDaoImpl(final SessionFactory pSessionFactory,
            @Qualifier("bundleFileDao") final OutboundBundleDao pOutboundBundleDao) {

        try {
            // If the algorithm lookup fails, a runtime exception is thrown, so the repository bean
            // cannot be constructed without this generator.
            secureRandom = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException nsae) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_INITIALIZE_RANDOM_GENERATOR, nsae.getMessage());
            throw new OrchestratorRuntimeException("Random SHA1PRNG algorithm is not known", nsae);
        }
        setSessionFactory(pSessionFactory);
        this.outboundBundleDao = pOutboundBundleDao;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void bundleDirectory(final String sourceDirectory, final String targetDirectory,
            final BackbaseArchiveBundle pArchiveBundle) throws IOException {
        // Always throws, and nothing is delegated or written for archive bundles.
        throw new UnsupportedOperationException("Backbase Archives cannot be hashed");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bundleDirectory(final String sourceDirectory, final String targetDirectory, // NOSONAR
            final WorkPackageBundle pWorkPackageBundle, final boolean includeContent) throws IOException {

        // Create bundle
        this.outboundBundleDao.bundleDirectory(sourceDirectory, targetDirectory, pWorkPackageBundle, includeContent);

        // Hash bundle data
        pWorkPackageBundle.setSalt(generateSalt());
        // The salt must be set first, because generateHash reads it back from the bundle;
        // reversing these lines would digest an absent or stale salt.
        pWorkPackageBundle.setHash(generateHash(pWorkPackageBundle));

        LOGGER.debug("work package uuid: {}", pWorkPackageBundle.getWorkPackage().getUuid());
        LOGGER.debug("work package id: {}", pWorkPackageBundle.getWorkPackage().getWorkPackageId());

        try {
            // Persisting comes after salt and hash are set, so the stored entity carries both. On
            // failure the exception is logged with the work package uuid and rethrown unchanged;
            // the bundle already written by the delegate is left in place.
            getSession().persist(pWorkPackageBundle);
        } catch (HibernateException he) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_PERSIST_BUNDLE_HASH,
                    pWorkPackageBundle.getWorkPackage().getUuid(), he.getMessage());
            throw he;
        }

    }

    /**
     * Creates a SHA-512 hash of the salt followed by the WorkPackageBundle file contents.
     * 
     * @param pWorkPackageBundle WorkPackageBundle to be hashed
     * @return byte array containing the hash
     * @throws IOException thrown if the WorkPackage file cannot be accessed
     */
    private byte[] generateHash(final WorkPackageBundle pWorkPackageBundle) throws IOException {

        MessageDigest messageDigest;

        try {
            LOGGER.trace("Creating message digest");
            messageDigest = MessageDigest.getInstance("SHA-512");
            LOGGER.trace("Created message digest");
        } catch (NoSuchAlgorithmException nsee) {
            LOGGER.error(LogEvents.ERROR.SHA_512_NOT_KNOWN);
            throw new OrchestratorRuntimeException("SHA-512 hashing algorithm is not known", nsee);
        }

        // The salt enters the digest before any file byte, so the result is SHA-512 over salt then
        // file; a 1000-byte file gives 1020 digested bytes and a 64-byte hash.
        messageDigest.update(pWorkPackageBundle.getSalt());
        LOGGER.trace("Digested salt");

        FileInputStream fileInputStream = null;
        DigestInputStream digestInputStream = null;
        File bundleFile = null;
        try {
            bundleFile = new File(pWorkPackageBundle.getStoredLocation());

            LOGGER.debug("Creating hash for file: {}", bundleFile);

            fileInputStream = new FileInputStream(bundleFile);
            // The wrapper feeds every byte read through it into messageDigest, so reading the
            // stream to its end is all that is needed to digest the file.
            digestInputStream = new DigestInputStream(fileInputStream, messageDigest);
            readAll(digestInputStream);
        } catch (IOException ioe) {
            LOGGER.error(LogEvents.ERROR.COULD_NOT_GENERATE_HASH, bundleFile, ioe.getMessage());
            // The error is logged with the file path and rethrown; the finally block still closes
            // both streams.
            throw ioe;
        } finally {
            IOUtils.closeQuietly(fileInputStream);
            IOUtils.closeQuietly(digestInputStream);
        }

        // digest() completes the computation and resets the digest object.
        return messageDigest.digest();
    }

    /**
     * Reads all bytes from InputStream and discards them. This creates the input for the
     * {@link java.security.MessageDigest}.
     * 
     * @param inputStream InputStream containing WorkPackageBundle
     * @throws IOException thrown if the WorkPackage file cannot be accessed
     */
    private void readAll(final InputStream inputStream) throws IOException {

        BufferedInputStream bufferedInputStream = null;

        try {
            bufferedInputStream = new BufferedInputStream(inputStream);
            int bytesRead = 0;
            // Reads one byte at a time until read() returns -1. The buffer keeps these single-byte
            // reads from each reaching the file. For an empty file the first read returns -1, so
            // the hash covers the salt alone.
            while (bytesRead != -1) {
                bytesRead = bufferedInputStream.read();
            }
        } finally {
            // Closing the buffered stream also closes the digest and file streams it wraps; the
            // quiet closes in generateHash then have nothing left to fail on.
            IOUtils.closeQuietly(bufferedInputStream);
        }
    }

    /**
     * Generates a salt consisting of 20 random bytes.
     * 
     * @return byte array containing the salt
     */
    private byte[] generateSalt() {

        LOGGER.trace("Generating salt");
        // A fresh array on each call gives every bundle its own salt.
        final byte[] salt = new byte[20];
        this.secureRandom.nextBytes(salt);
        LOGGER.trace("Generated salt");

        return salt;
    }
}
