/*
 * Gives the driver's XA data source the same default-schema behaviour. A schema taken from the
 * JDBC URL is set on each connection obtained through either getConnection overload, when that
 * schema is non-empty. The schema is captured only when the URL is set, so connections fetched
 * before that are returned without a schema switch.
 */
package com.melnelor.dm.jdbc.driver;

import dm.jdbc.driver.DmdbConnection;

import java.sql.Connection;

public class DmdbXADataSource extends dm.jdbc.driver.DmdbXADataSource
{
    private static final long serialVersionUID = 4323689262372221322L;

    private String defaultSchema;

    @Override
    public void setURL(String jdbcUrl){
        if (jdbcUrl.contains("schema=")){
            // The limit of 2 splits at the first "schema=" only. The value then ends at the first
            // "&" or at the end of the URL.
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
        setURL(jdbcUrl);
    }


    @Override
    public Connection getConnection()
    {
        Connection conn = super.getConnection();
        if(conn != null && conn instanceof DmdbConnection)
        {
            // An empty value, such as one from "schema=&...", skips the switch just as a null one
            // does.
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
                    dmconn.setSchema(defaultSchema);
                }
                catch (Exception e)
                {
                    // Closing before rethrowing keeps a failed switch from leaking the connection.
                    dmconn.close();
                    throw e;
                }
            }

        }

        return conn;
    }

}
