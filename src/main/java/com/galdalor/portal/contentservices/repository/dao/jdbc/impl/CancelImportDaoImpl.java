/*
 * Tracks import cancellation through rows in a CANCEL_IMPORT table, reached through an injected
 * DataSource. informAboutImportCancellation inserts a flag row, cleanImportCancellation deletes
 * flag rows, and isImportCancelled reports whether any row exists. setDataSource must be called
 * before any other method. Polling is throttled: the shared nextCheckDate field makes
 * isImportCancelled skip the database for 20 seconds after each query.
 */
package com.galdalor.portal.contentservices.repository.dao.jdbc.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.repository.dao.CancelImportDao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.commons.lang3.time.DateUtils;

/**
 * This class provides functionality for checking if an import is
 * cancelled or not.
 */

public class CancelImportDaoImpl implements CancelImportDao {
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(CancelImportDaoImpl.class);

    private static final int WAIT_AMOUNT = 20; // Wait amount in seconds

    private DataSource dataSource;

    /**
     * Earliest time the table may be queried again. It starts at construction time, so the first
     * check goes straight to the database.
     */
    private Date nextCheckDate = new Date();

    @Override
    public void informAboutImportCancellation() throws SQLException {
        try (final Connection connection = dataSource.getConnection()) {
            try (final Statement statement = connection.createStatement()) {
                statement.executeUpdate("insert into CANCEL_IMPORT(cancelled) VALUES ('true')");
            }
        }
    }

    @Override
    public void cleanImportCancellation() throws SQLException {
        try (final Connection connection = dataSource.getConnection()) {
            try (final Statement statement = connection.createStatement()) {
                statement.executeUpdate("DELETE FROM CANCEL_IMPORT where cancelled = 'true'");
            }
        }
        LOGGER.info("Import cancelled");
    }

    @Override
    public boolean isImportCancelled() throws SQLException {

        Date currentDate = new Date();
        // Inside the quiet period the answer is false without a query. A cancellation written just
        // after a check can therefore be seen up to 20 seconds late.
        if (currentDate.before(nextCheckDate)) {
            return false;
        }

        try {
            try (final Connection connection = dataSource.getConnection()) {
                try (final Statement statement = connection.createStatement()) {
                    final ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM CANCEL_IMPORT");
                    rs.next();
                    // Any row at all counts as cancelled, whatever its cancelled value.
                    return rs.getInt(1) > 0;
                }
            }
        } finally {
            // Runs in finally, so a failed query also starts a new 20 second wait. For example, a
            // check at second 0 blocks further queries until second 20.
            nextCheckDate = DateUtils.addSeconds(new Date(), WAIT_AMOUNT);
        }
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
