/*
 * Adapts a BoneCP pool to the DataSource interface. The no-argument getConnection delegates to the
 * pool. Per-call credentials, setting a login timeout and the parent logger are refused with
 * SQLFeatureNotSupportedException. The log writer is ignored.
 */
package name.gardafen.siqisiqi.bonecp;

import com.jolbox.bonecp.BoneCP;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A {@link DataSource} that takes its connections from a {@link BoneCP} pool; closing a connection
 * hands it back to the pool.
 */
final class LazyConnectionDataSource implements DataSource {

    /**
     * Every connection handed out comes from this pool.
     */
    private final BoneCP boneCP;

    LazyConnectionDataSource(final BoneCP boneCP) {
        this.boneCP = boneCP;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return boneCP.getConnection();
    }

    @Override
    public Connection getConnection(final String username, final String password) throws SQLException {
        // Refused because connections come only from the pool, not from caller-supplied
        // credentials.
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public PrintWriter getLogWriter() {
        return null;
    }

    @Override
    public void setLogWriter(final PrintWriter out) {
    }

    @Override
    public void setLoginTimeout(final int seconds) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public int getLoginTimeout() {
        // Zero is the DataSource convention for "no timeout set"; setLoginTimeout is refused, so
        // this never changes.
        return 0;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // Only unwraps to this object itself, for example DataSource.class or
        // LazyConnectionDataSource.class. This matches isWrapperFor; any other interface throws.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface);
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) {
        return iface.isInstance(this);
    }
}
