/*
 * Adds URL-driven default-schema handling to the driver's plain data source. setURL reads a
 * "schema=" or "currentSchema=" value from the URL into defaultSchema before passing the URL on.
 * Each getConnection overload then calls setSchema with that value on the new connection whenever
 * it is non-empty.
 */
package com.melnelor.dm.jdbc.driver;

import dm.jdbc.driver.DmdbConnection;

import java.sql.Connection;

public class DmdbDataSource extends dm.jdbc.driver.DmdbDataSource
{
    private static final long serialVersionUID = -6394491374548459842L;

    /**
     * Null until a URL with either key is set, and a later URL with neither key leaves the old
     * value in place.
     */
    private String defaultSchema;

    @Override
    public void setURL(String jdbcUrl){
        if (jdbcUrl.contains("schema=")){
            this.defaultSchema = jdbcUrl.split("schema=", 2)[1].split("&")[0];
        }
        else if (jdbcUrl.contains("currentSchema=")){
            // Only reached when "schema=" is absent. A URL ending "...?currentSchema=SALES" gives
            // "SALES", since there is no "&" to cut at.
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
                    // On failure the connection is closed and the exception rethrown, matching the
                    // no-argument overload.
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
