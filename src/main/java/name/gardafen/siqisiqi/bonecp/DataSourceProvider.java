/*
 * Reads the "bonecp" section of a Typesafe Config into a BoneCPConfig, then builds the pool and
 * its DataSource wrapper on the first get() call. A read-write lock guards creation and teardown:
 * get() checks under the read lock, then takes the write lock and checks again before loading and
 * registering the JDBC driver and creating the pool. close() shuts the pool and clears both
 * fields, so a later get() builds a fresh pool. getStatistics() reads the volatile pool field
 * without taking the lock.
 */
package name.gardafen.siqisiqi.bonecp;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;
import com.jolbox.bonecp.Statistics;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * bonecp goodies.
 */
public final class DataSourceProvider implements Provider<DataSource>, Closeable, AutoCloseable, BoneCPAdm {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceProvider.class);
    private final ReadWriteLock rwl = new ReentrantReadWriteLock();
    private final BoneCPConfig boneCPConfig;
    private final String driver;
    /**
     * Volatile so getStatistics() sees the latest pool or null without locking.
     */
    private volatile BoneCP boneCP;
    private volatile DataSource dataSource;

    @Inject
    public DataSourceProvider(final Config configuration) {
        // Each key read below must exist under "bonecp" with a matching type, or the Config
        // getters throw and construction fails.
        final Config config = configuration.getConfig("bonecp");
        boneCPConfig = new BoneCPConfig();
        driver = config.getString("driver");
        boneCPConfig.setJdbcUrl(config.getString("url"));
        boneCPConfig.setUsername(config.getString("username"));
        boneCPConfig.setPassword(config.getString("password"));
        boneCPConfig.setCloseConnectionWatch(config.getBoolean("closeConnectionWatch"));
        boneCPConfig.setDeregisterDriverOnClose(config.getBoolean("deRegisterDriverOnClose"));
        boneCPConfig.setStatementsCacheSize(config.getInt("statementsCacheSize"));
        boneCPConfig.setExternalAuth(true);
        boneCPConfig.setStatisticsEnabled(true);
        boneCPConfig.setLazyInit(true);

        final Properties properties = new Properties();

        // Every scalar entry, including those already read above such as url and password, is also
        // copied as text; a NULL value becomes the string "null" through String.valueOf, while
        // lists and objects add nothing.
        for (final Map.Entry<String, ConfigValue> valueEntry : config.entrySet()) {
            final ConfigValue value = valueEntry.getValue();

            switch (value.valueType()) {
                case BOOLEAN:
                case STRING:
                case NUMBER:
                case NULL:
                    properties.put(valueEntry.getKey(), String.valueOf(value.unwrapped()));
                    LOGGER.debug("Registering bonecp.{}", valueEntry.getKey());
                    break;
                //ignore list and object
                case LIST:
                case OBJECT:
            }
        }

        // A failure here is only logged, so the provider is still constructed without the extra
        // properties.
        try {
            boneCPConfig.setProperties(properties);
        } catch (final Exception e) {
            LOGGER.error("Error when setting properties", e);
        }
    }

    @Override
    public DataSource get() {

        rwl.readLock().lock();

        if (dataSource != null) {
            rwl.readLock().unlock();
            return dataSource;
        }

        // The read lock must be released first, because a ReentrantReadWriteLock cannot upgrade a
        // held read lock to a write lock and would block forever.
        rwl.readLock().unlock();
        rwl.writeLock().lock();

        // Checked again because another thread may have built the pool between releasing the read
        // lock and acquiring the write lock.
        if (dataSource == null) {
            try {
                final Driver d;
                // With no class loader set on the config, Class.forName uses this class's own
                // loader.
                if (boneCPConfig.getClassLoader() == null) {
                    d = (Driver) Class.forName(driver).newInstance();
                } else {
                    d = (Driver) Class.forName(driver, true, boneCPConfig.getClassLoader()).newInstance();
                }
                DriverManager.registerDriver(d);

                boneCP = new BoneCP(boneCPConfig);
                dataSource = new LazyConnectionDataSource(boneCP);
            } catch (final Exception e) {
                // The fields stay null on failure, so the next get() tries to build the pool
                // again.
                throw new IllegalStateException("Database connection error " + boneCPConfig, e);
            } finally {
                rwl.writeLock().unlock();
            }
        } else {
            rwl.writeLock().unlock();
        }

        return dataSource;
    }

    @Override
    public Statistics getStatistics() {
        // Copied to a local so the null check and the call use the same instance even if close()
        // runs concurrently.
        final BoneCP pool = boneCP;
        if (pool == null) {
            return null;
        }
        return pool.getStatistics();
    }

    @Override
    public BoneCPConfig getBoneCPConfig() {
        return boneCPConfig;
    }

    @Override
    @PreDestroy
    public void close() throws IOException {
        rwl.readLock().lock();
        if (dataSource != null) {
            rwl.readLock().unlock();
            rwl.writeLock().lock();

            try {
                // Tested again under the write lock because another close() may have cleared the
                // pool after the read-lock check.
                if (boneCP != null) {
                    boneCP.close();
                }

                boneCP = null;
                dataSource = null;
            } finally {
                rwl.writeLock().unlock();
            }
        } else {
            rwl.readLock().unlock();
        }
    }
}
