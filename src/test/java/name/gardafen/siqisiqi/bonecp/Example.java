/*
 * Borrows one connection and one statement for all arguments, then closes both before reading
 * statistics. The printed leased count therefore reflects the connection after it has gone back to
 * the pool.
 */
package name.gardafen.siqisiqi.bonecp;

import com.jolbox.bonecp.Statistics;
import com.typesafe.config.ConfigFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Runs each argument as one SQL statement on one connection of the pool configured in
 * application.conf, and prints the rows of each query and the pool's statistics.
 */
public final class Example {

    public static void main(final String[] args) throws Exception {
        try (DataSourceProvider provider = new DataSourceProvider(ConfigFactory.load())) {
            try (Connection connection = provider.get().getConnection();
                 Statement statement = connection.createStatement()) {
                for (final String sql : args) {
                    // True only when the statement produced a result set; updates and DDL print
                    // nothing.
                    if (statement.execute(sql)) {
                        final ResultSet rows = statement.getResultSet();
                        final int columns = rows.getMetaData().getColumnCount();
                        while (rows.next()) {
                            final StringBuilder row = new StringBuilder();
                            // JDBC columns start at 1. The separator goes before every column but
                            // the first, so two columns print as "1 | a".
                            for (int i = 1; i <= columns; i++) {
                                row.append(i > 1 ? " | " : "").append(rows.getString(i));
                            }
                            System.out.println(row);
                        }
                    }
                }
            }
            // Not null, because get above created the pool and the provider is still open.
            final Statistics statistics = provider.getStatistics();
            System.out.println("leased: " + statistics.getTotalLeased()
                    + ", created: " + statistics.getTotalCreatedConnections());
        }
    }
}
