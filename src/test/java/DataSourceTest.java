import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnelor.dm.jdbc.driver.DmdbConnectionPoolDataSource;
import com.melnelor.dm.jdbc.driver.DmdbDataSource;
import com.melnelor.dm.jdbc.driver.DmdbXADataSource;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.SQLException;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the real DM driver and the three data sources against the stand-in server in stubs/. */
public class DataSourceTest {
    private static ServerSocket server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 takes a free port, and only S1 to S4 exist on the server, so it refuses any other
        // schema name with an error.
        server = DmServer.start(0, "S1", "S2", "S3", "S4");
        url = "jdbc:dm://127.0.0.1:" + server.getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    private static String schemaOf(dm.jdbc.driver.DmdbDataSource dataSource) throws Exception {
        try (Connection conn = dataSource.getConnection("app", "pw")) {
            return conn.getSchema();
        }
    }

    @Test
    public void dataSourceSetsCurrentSchema() throws Exception {
        DmdbDataSource dataSource = new DmdbDataSource();
        dataSource.setURL(url + "?currentSchema=S1&x=1");
        assertEquals("S1", schemaOf(dataSource));
    }

    @Test
    public void poolDataSourceSetsCurrentSchema() throws Exception {
        DmdbConnectionPoolDataSource dataSource = new DmdbConnectionPoolDataSource();
        dataSource.setUrl(url + "?currentSchema=S2");
        PooledConnection pooled = dataSource.getPooledConnection("app", "pw");
        assertEquals("S2", pooled.getConnection().getSchema());
        pooled.close();
    }

    @Test
    public void xaDataSourceSetsCurrentSchema() throws Exception {
        DmdbXADataSource dataSource = new DmdbXADataSource();
        dataSource.setURL(url + "?currentSchema=S3");
        dataSource.setUser("app");
        dataSource.setPassword("pw");
        XAConnection xa = dataSource.getXAConnection();
        assertEquals("S3", xa.getConnection().getSchema());
        xa.close();
    }

    @Test
    public void schemaRulesHoldInEachDataSource() throws Exception {
        for (dm.jdbc.driver.DmdbDataSource dataSource : new dm.jdbc.driver.DmdbDataSource[] {
                new DmdbDataSource(), new DmdbConnectionPoolDataSource(), new DmdbXADataSource()}) {
            dataSource.setURL(url + "?currentSchema=S4");
            // A URL without currentSchema is expected to keep the schema from the previous URL, so
            // S4 still holds.
            dataSource.setURL(url);
            assertEquals("S4", schemaOf(dataSource));
            dataSource.setURL(url + "?currentSchema=");
            assertEquals("APP", schemaOf(dataSource));
            // The empty schema key is expected to win here: S9 is unknown to the server, so
            // applying it would throw instead of giving APP.
            dataSource.setURL(url + "?schema=&currentSchema=S9");
            assertEquals("APP", schemaOf(dataSource));
            // The server refuses NONE, so getting a connection must throw.
            dataSource.setURL(url + "?currentSchema=NONE");
            try {
                schemaOf(dataSource);
                fail();
            } catch (SQLException expected) {
            }
            // Waits up to 100 × 10 ms = 1 s for the server to count every socket closed, showing
            // the failed connection was not left open.
            for (int i = 0; i < 100 && DmServer.OPEN.get() > 0; i++) {
                Thread.sleep(10);
            }
            assertEquals(0, DmServer.OPEN.get());
        }
    }
}
