/*
 * Polls a stored last-publication date on a fixed-rate single-thread schedule and, when that date
 * is later than the last flush it recorded, evicts the Hibernate regions and the Ehcache caches,
 * honouring the exclusion list kept with the publication record. schedule() starts the periodic
 * run(), which skips work while another run is active, delegates to clearCache() and logs failures
 * instead of propagating them. shutDown() sets aborted so later runs do nothing, then stops the
 * executor and waits for it to finish. Dates are compared after being rendered and parsed with a
 * fixed millisecond pattern in the configured time zone.
 */
package com.galdalor.portal.contentservices.business.cache.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.cache.DistributedCacheFlushManager;
import com.galdalor.portal.contentservices.business.cache.EhcacheCacheInvalidator;
import com.galdalor.portal.contentservices.business.cache.HibernateCacheInvalidator;
import com.galdalor.portal.contentservices.business.exception.DistributedCacheFlushException;
import com.galdalor.portal.contentservices.business.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.LastPublicationDate;
import com.galdalor.portal.contentservices.repository.service.LastPublicationDateService;

import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DistributedCacheFlushManagerImpl extends TimerTask implements DistributedCacheFlushManager {
    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(DistributedCacheFlushManagerImpl.class);

    /**
     * Exclusion entry that does not name an Ehcache cache but suppresses the Hibernate eviction;
     * it is removed before the set reaches the Ehcache invalidator.
     */
    private static final String HIBERNATE = "hibernate";

    private EhcacheCacheInvalidator ehcacheCacheInvalidator;
    protected HibernateCacheInvalidator hibernateCacheInvalidator;
    protected LastPublicationDateService lastPublicationDateService;

    private final Object mutex = new Object();
    protected TimeZone timeZone = TimeZone.getDefault();

    /**
     * Static, so it is shared by every instance loaded by this class loader: while one instance is
     * flushing, run() on any instance skips its cycle.
     */
    private static boolean running = false;
    /**
     * Set once by shutDown() and never reset, so any run after that point returns without work.
     */
    private boolean aborted = false;
    private boolean cacheFlushEnabled = false;
    /**
     * Period between the starts of successive runs; the constructor always overwrites this initial
     * value.
     */
    private int intervalInSeconds = 5;

    /**
     * Millisecond precision with a numeric zone offset; the stored flush date and both compared
     * dates all pass through this pattern.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * Starts at construction time, so a publication dated before the manager was created never
     * triggers a flush.
     */
    protected String lastCacheFlushDate = FORMATTER.print(DateTime.now());

    /**
     * One worker thread, so runs of this task never overlap on this executor.
     */
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    public DistributedCacheFlushManagerImpl(final LastPublicationDateService lastPublicationDateService,
                                            final EhcacheCacheInvalidator ehcacheCacheInvalidator,
                                            final HibernateCacheInvalidator hibernateCacheInvalidator,
                                            final boolean cacheFlushEnabled,
                                            final int intervalInSeconds) {
        this.lastPublicationDateService = lastPublicationDateService;
        this.ehcacheCacheInvalidator = ehcacheCacheInvalidator;
        this.hibernateCacheInvalidator = hibernateCacheInvalidator;
        this.cacheFlushEnabled = cacheFlushEnabled;
        this.intervalInSeconds = intervalInSeconds;
    }

    /**
     * Skips the cycle when flushing is disabled, another run is active or shutDown() was called.
     * The inner finally always resets running, and both catches only log, because
     * ScheduledExecutorService suppresses every later execution of a fixed-rate task once one run
     * throws.
     */
    @Override
    public void run() {
        if (cacheFlushEnabled && !running && !aborted) {
            synchronized (mutex) {
                try {
                    running = true;
                    try {
                        // CLEAR CACHE
                        clearCache();
                    } catch (final Exception ex) {
                        LOGGER.warn(LogEvents.WARN.UNABLE_TO_CLEAR_DISTRIBUTED_CACHE, ex.getMessage(), ex);
                    } finally {
                        running = false;
                    }
                } catch (final Exception ex) {
                    LOGGER.warn(LogEvents.WARN.UNABLE_TO_CLEAR_DISTRIBUTED_CACHE, ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Does nothing when there is no publication record or it has no date. Otherwise it normalises
     * both dates through the formatter and evicts only on a strictly later publication date. Any
     * failure, including one from an invalidator, is wrapped in DistributedCacheFlushException.
     * Because lastCacheFlushDate advances only after both invalidations succeed, a failed flush is
     * retried on the next cycle.
     */
    protected void clearCache() throws DistributedCacheFlushException {
        try {
            final LastPublicationDate lastPublicationDate = lastPublicationDateService.getLastPublicationDate();

            if (lastPublicationDate != null && lastPublicationDate.getLastPublicationDate() != null) {
                final String newFlushDate = formatDateToString(lastPublicationDate.getLastPublicationDate());
                final Date oldDate = formatStringToDate(lastCacheFlushDate);
                final Date newDate = formatStringToDate(newFlushDate);

                // Only clear cache if new last publication date is after the last cache flush
                // date.
                if (newDate.after(oldDate)) {
                    final Set<String> exclusions = lastPublicationDate.fetchExclusionListAsSet();
                    LOGGER.info("Flushing caches (excluding): " + exclusions.toString());
                    if (!exclusions.contains(HIBERNATE)) {
                        hibernateCacheInvalidator.invalidate();
                    }
                    // Example: exclusions {hibernate, menus} evict no Hibernate regions and clear
                    // every Ehcache cache except menus; without this removal, hibernate would be
                    // passed on as a cache name.
                    exclusions.remove(HIBERNATE);

                    ehcacheCacheInvalidator.invalidate(exclusions);
                    // Records the publication date itself rather than the current time, so the
                    // next cycle flushes only for a newer publication; an equal date causes no
                    // flush.
                    lastCacheFlushDate = formatDateToString(newDate);
                }
            }
        } catch (final Exception ex) {
            throw new DistributedCacheFlushException(ex.getMessage(), ex);
        }
    }

    /**
     * Format the date as a string in our desired time zone.
     *
     * @param date date to format
     * @return the formatted date.
     */
    protected String formatDateToString(final Date date) throws DistributedCacheFlushException {
        try {
            // Expresses the instant in the configured zone; the instant is unchanged and only the
            // printed offset depends on timeZone.
            final DateTime dateTime = new DateTime(date, DateTimeZone.forTimeZone(timeZone));
            return FORMATTER.print(dateTime);
        } catch (final Exception ex) {
            throw new DistributedCacheFlushException("Unable to parse date to string: " + ex.getMessage(), ex);
        }
    }

    /**
     * Lets Joda's ISO string constructor read the text in the configured zone, then re-parses the
     * DateTime's toString() output with FORMATTER to obtain a java.util.Date; any parse failure is
     * wrapped in DistributedCacheFlushException.
     */
    protected Date formatStringToDate(final String date) throws DistributedCacheFlushException {
        try {
            final DateTime dt = new DateTime(date, DateTimeZone.forTimeZone(timeZone));
            return FORMATTER.parseDateTime(dt.toString()).toDate();
        } catch (final Exception ex) {
            throw new DistributedCacheFlushException("Unable to parse date to string: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void schedule() throws DistributedCacheFlushException {
        try {
            LOGGER.info("Staring single thread pool using [" + intervalInSeconds + "] seconds interval.");
            // The initial delay of 0 makes the first check immediate. With an interval of 5, runs
            // start at 0, 5, 10 seconds and so on; a run that overruns delays the next start and
            // never overlaps it. A non-positive interval makes scheduleAtFixedRate throw
            // IllegalArgumentException, which is wrapped here.
            executorService.scheduleAtFixedRate(this, 0, intervalInSeconds, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new DistributedCacheFlushException("Unable to start distributed cache manager timer: "
                    + ex.getMessage(), ex);
        }
    }

    @Override
    public void shutDown() throws DistributedCacheFlushException {
        try {
            if (executorService != null) {
                // Set before shutdown() so that a run already queued returns at once instead of
                // flushing.
                aborted = true;
                executorService.shutdown();

                // Polls every 100 ms, logging each time, until any in-flight run returns; if a run
                // never returns, this blocks indefinitely, and an interruption is wrapped in
                // DistributedCacheFlushException.
                while (!executorService.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                    LOGGER.info("Waiting for the content services cache clear process to stop.");
                }
            }
        } catch (Exception ex) {
            throw new DistributedCacheFlushException("Unable to destroy distributed cache manager timer: "
                    + ex.getMessage(), ex);
        }
    }
}
