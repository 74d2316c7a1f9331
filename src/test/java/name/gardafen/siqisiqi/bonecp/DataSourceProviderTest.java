/*
 * Tests DataSourceProvider against a configuration made by laying a settings string over the
 * loaded defaults. It covers how bonecp settings reach the BoneCPConfig and that a bad driver
 * fails only when get is called. It also checks that get hands out one shared DataSource, even to
 * racing threads after close, and that statistics exist only while a pool is open. Each test
 * builds its provider through provider() so the @After hook closes the latest one.
 */
package name.gardafen.siqisiqi.bonecp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jolbox.bonecp.BoneCPConfig;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Test;

public class DataSourceProviderTest {

    static {
        // Turns on debug logging for this package, so the password check also covers debug output.
        System.setProperty("org.slf4j.simpleLogger.log.name.gardafen", "debug");
    }

    /**
     * Loading this class runs its static initializer, whose parseInt throws NumberFormatException.
     * Used as a driver, it surfaces as ExceptionInInitializerError.
     */
    static class BrokenDriver {
        static {
            Integer.parseInt("");
        }
    }

    private DataSourceProvider provider;

    private DataSourceProvider provider(final String settings) {
        // withFallback lets the parsed settings win and fills every other key from the loaded
        // configuration.
        provider = new DataSourceProvider(ConfigFactory.parseString(settings).withFallback(ConfigFactory.load()));
        return provider;
    }

    @After
    public void close() throws Exception {
        // Needs provider() to have run in the test, or the field is still null.
        provider.close();
    }

    /**
     * Inserts 1 and 2 into a new table and expects the sum 3, proving the connection executes real
     * SQL.
     */
    private static void assertRunsSql(final DataSource dataSource) throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            connection.createStatement().execute("create table t(id int)");
            final PreparedStatement insert = connection.prepareStatement("insert into t values (?), (?)");
            insert.setInt(1, 1);
            insert.setInt(2, 2);
            insert.executeUpdate();
            final ResultSet rows = connection.createStatement().executeQuery("select sum(id) from t");
            assertTrue(rows.next());
            assertEquals(3, rows.getInt(1));
        }
    }

    @Test
    public void settingsUnderBonecpStandInTheConfig() {
        // System.err is swapped only while the config is built, so the captured log can be
        // searched for the password.
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log));
        final BoneCPConfig config = provider("bonecp { statementsCacheSize = 7, password = secret, partitionCount = 2, "
                + "disableJMX = true }").getBoneCPConfig();
        System.setErr(err);
        assertFalse(log.toString().contains("secret"));
        // The URL is not in the settings string, so it comes from the loaded defaults.
        assertEquals("jdbc:h2:mem:example", config.getJdbcUrl());
        assertEquals(7, config.getStatementsCacheSize());
        assertEquals(2, config.getPartitionCount());
        assertTrue(config.isDisableJMX());
        // The driver is required and checked when the provider is built, not on get.
        assertThrows(ConfigException.Missing.class,
                () -> new DataSourceProvider(ConfigFactory.load().withoutPath("bonecp.driver")));
    }

    @Test
    public void getHandsOutOneDataSourceThatRunsSql() throws Exception {
        final ExecutorService threads = Executors.newFixedThreadPool(4);
        // Reads the field when it runs, so it targets whichever provider is current at that
        // moment.
        final Callable<DataSource> get = () -> provider.get();
        // An unknown class name only fails on get, so the driver is loaded lazily.
        assertThrows(IllegalStateException.class, provider("bonecp.driver = no.such.Driver")::get);
        assertThrows(ExceptionInInitializerError.class,
                provider("bonecp.driver = \"" + BrokenDriver.class.getName() + "\"")::get);
        // The broken-driver provider fails again on another thread, and Future wraps the error.
        // The timeout turns a hang into a TimeoutException instead of waiting forever.
        assertThrows(ExecutionException.class, () -> threads.submit(get).get(5, TimeUnit.SECONDS));

        final DataSource dataSource = provider("").get();
        assertRunsSql(dataSource);
        assertSame(dataSource, provider.get());

        provider.close();
        // Eight tasks on four threads race to build the data source after close. The loop below
        // requires them all to get the same instance.
        final List<Future<DataSource>> results = threads.invokeAll(Collections.nCopies(8, get));
        threads.shutdown();
        for (final Future<DataSource> result : results) {
            assertSame(results.get(0).get(), result.get());
        }
        assertRunsSql(results.get(0).get());
    }

    @Test
    public void statisticsFollowThePool() throws Exception {
        provider("");
        // Null before the first get because the pool does not exist yet.
        assertNull(provider.getStatistics());
        try (Connection connection = provider.get().getConnection()) {
            assertEquals(1, provider.getStatistics().getTotalLeased());
        }
        // Closing the connection returns it to the pool, so the leased count drops from 1 to 0.
        assertEquals(0, provider.getStatistics().getTotalLeased());
        provider.close();
        assertNull(provider.getStatistics());
    }
}
