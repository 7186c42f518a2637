package org.garritra.broker.persistence;

import org.garritra.broker.farming.common.BrokerProperties;

/**
 * Builds the Reader and Writer for the configured persistence mode. Each call replaces the
 * instance held in the static field; a mode other than db throws.
 */
public class PersistenceFactory {
    
    private static Writer w = null;
    private static Reader r = null;
    
    /**
     * The persistence mode types.
     */
    public static final int XML = 0;
    public static final int DB = 1;
    public static final int UNKNOWN = -1;

    /**
     * @param properties the settings the readers and writers are made from; BrokerProperties
     * keeps them in its shared store, where getWriter and getReader look them up.
     */
    public PersistenceFactory(BrokerProperties properties) {
    }
    
    /**
     * Maps a mode constant to its name; any other value gives "unknown".
     */
    public static final String persistenceType(int type) {
        
        String t ;
        
        switch(type) {
            case XML:
                t = "xml";
            break;
            case DB:
                t = "db";
            break;
            default:
                t = "unknown";
        }
        
        return t;
    }

    /**
     * Matching ignores case and surrounding whitespace, so " DB " gives DB. Null or any other text
     * gives UNKNOWN.
     */
    public static final int persistenceType(String type) {
        
        int t = UNKNOWN;
        
        if (type != null) {
            type = type.trim().toLowerCase();
        }
        
        if ("db".equals(type)) {
            t = DB;
        } else if ("xml".equals(type)) {
            t  = XML;
        } else {
            t = UNKNOWN;
        }
        
        return t;
    }
    
    /**
     * @param type The type of Writer to instantiate
     * @return The type of Writer instantiated
     * @throws Exception
     */
    public static Writer  getWriter(String type, boolean connectAtStart) throws Exception {
        // Currently only one type, but we will return that!
        
        if (persistenceType(type) == DB) {
            // Each connection setting comes from broker properties, with a built-in default when
            // the key is absent.
            String driver = BrokerProperties.getProperty("DB_DRIVER", "com.mysql.jdbc.Driver");
            String connectionString = BrokerProperties.getProperty("DB_CONNECTIONSTRING", "jdbc:mysql://localhost:3306/gridbusbroker");
            String username = BrokerProperties.getProperty("DB_USER", "brokeruser");
            String password = BrokerProperties.getProperty("DB_PWD", "db-password-placeholder");
            
            w = new org.garritra.broker.persistence.db.DBWriter(driver, connectionString, username, password);
        } else {
            throw new Exception("Unknown persistence mode: " + type);
        }
        
        // With connectAtStart false, the caller must call connect() itself, as ActiveSet does.
        if (connectAtStart) {
            w.connect();
        }
        return w;
    }

    /**
     * @param type The type of Reader to instantiate
     * @return The type of Reader instantiated
     * @throws Exception
     */    
    public static Reader getReader(String type, boolean connectAtStart) throws Exception {
        // Currently only one type, but we will return that!
        
        if (persistenceType(type) == DB) {
            // These are the same property keys as in getWriter, so the reader and writer use the
            // same store unless properties change between the two calls.
            String driver = BrokerProperties.getProperty("DB_DRIVER", "com.mysql.jdbc.Driver");
            String connectionString = BrokerProperties.getProperty("DB_CONNECTIONSTRING", "jdbc:mysql://localhost:3306/gridbusbroker");
            String username = BrokerProperties.getProperty("DB_USER", "brokeruser");
            String password = BrokerProperties.getProperty("DB_PWD", "db-password-placeholder");
            
            r = new org.garritra.broker.persistence.db.DBReader(driver, connectionString, username, password);
        } else {
            throw new Exception("Unknown persistence mode: " + type);
        }
        
        if (connectAtStart) {
            r.connect();
        }
        return r;
    }
    
}
