package org.garritra.broker.persistence.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/** The JDBC connection that DBReader and DBWriter open on first use and close on disconnect. */
abstract class DBConnection {

    private String driver;
    private String url;
    private String user;
    private String password;
    private Connection con = null;

    DBConnection(String driver, String url, String user, String password) {
        this.driver = driver;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public synchronized boolean connect() throws Exception {
        if (con == null || con.isClosed()) {
            Class.forName(driver);
            con = DriverManager.getConnection(url, user, password);
        }
        return true;
    }

    public synchronized boolean disconnect() throws Exception {
        if (con != null) {
            con.close();
            con = null;
        }
        return true;
    }

    /** A statement for the SQL with its values set, connecting first if need be; the caller closes it. */
    synchronized PreparedStatement prepare(String sql, Object[] values) throws Exception {
        connect();
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
        } catch (Exception e) {
            ps.close();
            throw e;
        }
        return ps;
    }
}
