package org.garritra.broker.farming.globus;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

import gallelor.Environment;

/**
 * Searches a Globus MDS (an LDAP directory) through JNDI.
 */
public class MDSUtil {

    private static final Environment DEFAULTS = new Environment(null);
    private static final String BASE_DN = DEFAULTS.getBaseDN();
    private static final String INITIAL_CONTEXT = DEFAULTS.getInitialContext();

    /**
     * Searches the whole subtree under the MDS base.
     *
     * @param ldapUrl the MDS, e.g. ldap://host:2135
     * @param filter an LDAP filter
     * @param attributes the attributes to return
     * @return the SearchResults; empty if no entry matches
     * @throws NamingException if the MDS cannot be reached or refuses the search
     */
    public static NamingEnumeration search(String ldapUrl, String filter, String[] attributes)
            throws NamingException {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, INITIAL_CONTEXT);
        env.put(Context.PROVIDER_URL, ldapUrl);

        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(attributes);

        DirContext ctx = new InitialDirContext(env);
        try {
            return ctx.search(BASE_DN, filter, controls);
        } finally {
            // the connection stays open until the results are read
            ctx.close();
        }
    }
}
