/*
 * Stand-in for the Globus Toolkit 2 MDS (GRIS/GIIS) that GT2InfoGatherer queries at
 * ldap://<host>:2135: UnboundID's in-memory LDAP server, schema checking off, on
 * 127.0.0.1:2135, serving the entries of an LDIF file (default stubs/mds.ldif).
 *
 *   java -cp "target/classes:target/lib/*" stubs.MdsServer [ldif-file] [port]
 */
package stubs;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class MdsServer {

    public static void main(String[] args) throws Exception {
        String ldif = args.length > 0 ? args[0] : "stubs/mds.ldif";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 2135;

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=grid");
        config.setSchema(null); // the Mds-* object classes and attributes are not in any schema here
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), port, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldif);
        server.startListening();
        System.out.println("MDS stand-in on 127.0.0.1:" + port + " serving " + ldif);
    }
}
