package name.gardafen.siqisiqi.bonecp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jolbox.bonecp.BoneCPConfig;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Test;

public class DataSourceProviderTest {

    private DataSourceProvider provider;

    private DataSourceProvider provider(final String settings) {
        provider = new DataSourceProvider(ConfigFactory.parseString(settings).withFallback(ConfigFactory.load()));
        return provider;
    }

    @After
    public void close() throws Exception {
        provider.close();
    }

    private static void assertRunsSql(final DataSource dataSource) throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            connection.createStatement().execute("create table t(id int)");
            final PreparedStatement insert = connection.prepareStatement("insert into t values (?)");
            for (int id = 1; id <= 2; id++) {
                insert.setInt(1, id);
                insert.executeUpdate();
            }
            final ResultSet rows = connection.createStatement().executeQuery("select sum(id) from t");
            assertTrue(rows.next());
            assertEquals(3, rows.getInt(1));
        }
    }

    @Test
    public void settingsUnderBonecpStandInTheConfig() {
        final BoneCPConfig config = provider("bonecp.statementsCacheSize = 7").getBoneCPConfig();
        assertEquals("jdbc:h2:mem:example", config.getJdbcUrl());
        assertEquals("sa", config.getUsername());
        assertEquals(7, config.getStatementsCacheSize());
        assertThrows(ConfigException.Missing.class,
                () -> new DataSourceProvider(ConfigFactory.load().withoutPath("bonecp.driver")));
    }

    @Test
    public void numbersAndBooleansReachBoneCP() {
        final BoneCPConfig config = provider("bonecp { partitionCount = 2, disableJMX = true }").getBoneCPConfig();
        assertEquals(2, config.getPartitionCount());
        assertTrue(config.isDisableJMX());
    }

    @Test
    public void getHandsOutOneDataSourceThatRunsSql() throws Exception {
        assertNull(provider("bonecp.driver = no.such.Driver").get());

        final DataSource dataSource = provider("").get();
        assertRunsSql(dataSource);
        assertSame(dataSource, provider.get());

        provider.close();
        final ExecutorService threads = Executors.newFixedThreadPool(4);
        final Callable<DataSource> get = provider::get;
        final List<Future<DataSource>> results = threads.invokeAll(Collections.nCopies(8, get));
        threads.shutdown();
        for (final Future<DataSource> result : results) {
            assertSame(results.get(0).get(), result.get());
        }
    }

    @Test
    public void statisticsFollowThePool() throws Exception {
        provider("");
        assertNull(provider.getStatistics());
        try (Connection connection = provider.get().getConnection()) {
            assertEquals(1, provider.getStatistics().getTotalLeased());
        }
        assertEquals(0, provider.getStatistics().getTotalLeased());
        provider.close();
        assertNull(provider.getStatistics());
    }

    @Test
    public void getAfterCloseBuildsANewPool() throws Exception {
        assertRunsSql(provider("").get());
        provider.close();
        assertRunsSql(provider.get());
    }
}
