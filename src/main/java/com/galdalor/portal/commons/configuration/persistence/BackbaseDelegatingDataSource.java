/*
 * Wraps another DataSource, forwarding connection requests and log-writer and login-timeout
 * settings to a target supplied through setTargetDataSource. That setter must be called before any
 * delegating method, since each one dereferences the target. The no-argument getConnection records
 * the JDBC URL of the first connection it obtains, so later failures can name the database. A
 * failure in either getConnection variant is logged and rethrown as the unchecked
 * InternalConfigurationException. The wrapper methods and getParentLogger are not supported and
 * always throw.
 */
package com.galdalor.portal.commons.configuration.persistence;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.commons.configuration.exceptions.InternalConfigurationException;
import com.galdalor.portal.commons.configuration.logging.LogEvents;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class BackbaseDelegatingDataSource implements DataSource {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(BackbaseDelegatingDataSource.class);

    /**
     * Null until setTargetDataSource is called; every delegating method reads it through
     * getTargetDataSource.
     */
    private DataSource targetDataSource;

    /**
     * Stays null until the first successful no-argument getConnection, so getUrl and error
     * messages show null before then.
     */
    private final AtomicReference<String> datasourceUrl = new AtomicReference<>(null);

    /**
     * {@inheritDoc}
     */
    public Connection getConnection() {
        try {
            Connection connection = getTargetDataSource().getConnection();
            // Only the first connection's metadata is read. Later calls see a non-null value and
            // skip the lookup.
            if (datasourceUrl.get() == null) {
                datasourceUrl.set(connection.getMetaData().getURL());
            }
            return connection;
        } catch (Exception e) {
            // Catching Exception rather than only SQLException also routes failures from the
            // metadata read through handle.
            return handle(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Connection getConnection(String username, String password)
            throws SQLException {
        try {
            // This variant never records the URL, so a failure here reports whatever an earlier
            // no-argument call stored, possibly null.
            return getTargetDataSource().getConnection(username, password);
        } catch (Exception e) {
            return handle(e);
        }
    }

    /**
     * Declared to return Connection only so callers can write "return handle(e)". It always throws
     * and never returns.
     */
    private Connection handle(Exception e) {
        LOGGER.error(LogEvents.ERROR.DATASOURCE_CONNECTION_ERROR, datasourceUrl.get(), e);
        throw new InternalConfigurationException("Unable to obtain connection from database: " + datasourceUrl.get(), e);
    }

    /**
     * {@inheritDoc}
     */
    public PrintWriter getLogWriter() throws SQLException {
        return getTargetDataSource().getLogWriter();
    }

    /**
     * {@inheritDoc}
     */
    public int getLoginTimeout() throws SQLException {
        return getTargetDataSource().getLoginTimeout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // This method throws unconditionally, so the target's parent logger is never reached
        // through this wrapper.
        throw new SQLFeatureNotSupportedException("This feature is not supported by this datasource");
    }

    /**
     * {@inheritDoc}
     */
    public void setLogWriter(PrintWriter out) throws SQLException {
        getTargetDataSource().setLogWriter(out);
    }

    /**
     * {@inheritDoc}
     */
    public void setLoginTimeout(int seconds) throws SQLException {
        getTargetDataSource().setLoginTimeout(seconds);
    }

    /**
     * @param iface - iface.
     * @return unsupported.
     * @throws SQLException if error occurs.
     * @throws UnsupportedOperationException Java 6 only!
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new UnsupportedOperationException("Java 6 only!");
    }

    /**
     * @param iface - iface.
     * @param <T> <T>.
     * @return unsupported.
     * @throws SQLException if error occurs.
     * @throws UnsupportedOperationException Java 6 only!
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new UnsupportedOperationException("Java 6 only!");
    }


    public DataSource getTargetDataSource() {
        return targetDataSource;
    }

    public void setTargetDataSource(DataSource targetDataSource) {
        this.targetDataSource = targetDataSource;
    }

    public String getUrl() {
        return datasourceUrl.get();
    }

}
