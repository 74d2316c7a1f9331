package name.gardafen.siqisiqi.bonecp;

import com.jolbox.bonecp.BoneCPConfig;
import com.jolbox.bonecp.Statistics;

import java.io.Closeable;
import java.io.IOException;

/**
 * Represents the Administration interface for our BoneCP abstraction
 */
public interface BoneCPAdm extends Closeable {

    /**
     * @return null if the connection pool has not been created, otherwise, it
     * returns a {@link com.jolbox.bonecp.Statistics} object
     */
    Statistics getStatistics();

    /**
     * @return the {@link com.jolbox.bonecp.BoneCPConfig} used in this instance
     */
    BoneCPConfig getBoneCPConfig();

    /**
     * Closes the connection pool
     *
     * @throws IOException
     * @see java.io.Closeable
     */
    @Override
    void close() throws IOException;
}
