/*
 * Checks that GridProxy.signOn writes a proxy credential from the key and certificate, reading it
 * back for identity, strength, lifetime and file mode. It also checks that a wrong passphrase is
 * reported and the target file never appears.
 */
package gallelor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.globus.gsi.X509Credential;
import org.junit.Test;

/** Sign-on as TestInitialize does it, with the test user's key and certificate (stubs/services). */
public class GridProxyTest {

   static final String KEY = "/home/user2/.globus/userkey.pem";
   static final String CERT = "/home/user2/.globus/usercert.pem";

   @Test
   public void signOnWritesAProxyOfTheUser() throws Exception {
      File proxy = File.createTempFile("x509up_", "");
      new GridProxy(512, 24 * 60 * 60, proxy.getPath(), KEY, CERT, "<PASSPHRASE>").signOn();
      X509Credential c = new X509Credential(proxy.getPath());
      assertEquals("/O=Garritra/OU=local/CN=user2", c.getIdentity());
      // A proxy's subject names the proxy itself, so it differs from the identity it stands for.
      assertNotEquals(c.getIdentity(), c.getSubject());
      assertEquals(512, c.getStrength());
      // The lifetime asked for is 24*60*60 = 86400 seconds; the lower bound leaves 400 seconds for
      // signing and reading the file back.
      assertTrue(c.getTimeLeft() > 86000 && c.getTimeLeft() <= 86400);
      assertEquals("rw-------",
            PosixFilePermissions.toString(Files.getPosixFilePermissions(proxy.toPath())));
      proxy.delete();
   }

   @Test
   public void wrongPassphraseSaysSo() {
      try {
         new GridProxy(512, 3600, "/tmp/never_written", KEY, CERT, "wrong").signOn();
         fail();
      } catch (Exception e) {
         assertTrue(e.getMessage(), e.getMessage().contains("wrong passphrase"));
      }
      assertFalse(new File("/tmp/never_written").exists());
   }
}
