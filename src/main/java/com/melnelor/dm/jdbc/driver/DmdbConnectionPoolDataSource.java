/*
 * Wraps the driver's pooled data source so that a schema named in the JDBC URL is made current on
 * the connections it returns. The URL setters extract that schema into defaultSchema. Both
 * getConnection overloads apply it right after the superclass opens a connection, so the URL must
 * be set before connections are requested.
 */
package com.melnelor.dm.jdbc.driver;

import dm.jdbc.driver.DmdbConnection;

import java.sql.Connection;

public class DmdbConnectionPoolDataSource extends dm.jdbc.driver.DmdbConnectionPoolDataSource 
{
    private static final long serialVersionUID = 8343355790521316600L;

    private String defaultSchema;


    @Override
    public void setURL(String jdbcUrl){
        if (jdbcUrl.contains("schema=")){
            // Keeps the text between the first "schema=" and the next "&", so "?schema=APP&user=x"
            // yields "APP". The match is case-sensitive, so "currentSchema=" is left to the next
            // branch.
            this.defaultSchema = jdbcUrl.split("schema=", 2)[1].split("&")[0];
        }
        else if (jdbcUrl.contains("currentSchema=")){
            this.defaultSchema = jdbcUrl.split("currentSchema=", 2)[1].split("&")[0];
        }
        super.setURL(jdbcUrl);
    }
    
    public String getUrl(String jdbcUrl)
    {
        return super.getURL();
    }

    public void setUrl(String jdbcUrl)
    {
        // Routes through setURL so that this setter also captures the schema.
        setURL(jdbcUrl);
    }

    @Override
    public Connection getConnection()
    {
        Connection conn = super.getConnection();
        if(conn != null && conn instanceof DmdbConnection)
        {
            if(defaultSchema != null && defaultSchema.length() > 0)
            {
                DmdbConnection dmconn = (DmdbConnection)conn;
                // If the switch fails, the connection is closed before the exception is rethrown,
                // so no connection in the wrong schema is returned.
                try
                {
                    dmconn.setSchema(defaultSchema);
                }
                catch (Exception e)
                {
                    dmconn.close();
                    throw e;
                }
            }

        }

        return conn;
    }

    @Override
    public Connection getConnection(String username, String password)
    {
        Connection conn = super.getConnection(username, password);
        if(conn != null && conn instanceof DmdbConnection)
        {
            if(defaultSchema != null && defaultSchema.length() > 0)
            {
                DmdbConnection dmconn = (DmdbConnection)conn;
                try
                {
                    dmconn.setSchema(defaultSchema);
                }
                catch (Exception e)
                {
                    dmconn.close();
                    throw e;
                }
            }

        }

        return conn;
    }
    
}
