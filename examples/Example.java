// Takes a connection from a data source whose URL names the schema, and prints the session schema.
// Run it as the README shows, with the stand-in server started on port 5236.
import com.melnelor.dm.jdbc.driver.DmdbDataSource;
import java.sql.Connection;

public class Example {
    public static void main(String[] args) throws Exception {
        DmdbDataSource dataSource = new DmdbDataSource();
        dataSource.setURL("jdbc:dm://127.0.0.1:5236?currentSchema=SALES");
        try (Connection conn = dataSource.getConnection("SYSDBA", "SYSDBA")) {
            System.out.println(conn.getSchema());
        }
    }
}
