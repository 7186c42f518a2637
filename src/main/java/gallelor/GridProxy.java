package gallelor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import org.globus.gsi.CredentialException;
import org.globus.gsi.GSIConstants;
import org.globus.gsi.X509Credential;
import org.globus.gsi.bc.BouncyCastleCertProcessingFactory;

/**
 * Signs the user on to the grid: makes a GSI proxy credential from the user's key and certificate
 * and writes it to the proxy file, where the Globus clients find it.
 */
public class GridProxy {

   private int keyBits;
   private int lifetime;
   private String proxyFile;
   private String keyFile;
   private String certFile;
   private String passphrase;

   /**
    * @param keyBits strength of the proxy's own key
    * @param lifetime how long the proxy is valid, in seconds
    */
   public GridProxy(int keyBits, int lifetime, String proxyFile, String keyFile,
         String certFile, String passphrase) {
      this.keyBits = keyBits;
      this.lifetime = lifetime;
      this.proxyFile = proxyFile;
      this.keyFile = keyFile;
      this.certFile = certFile;
      this.passphrase = passphrase;
   }

   public void signOn() throws Exception {
      X509Credential user = new X509Credential(certFile, keyFile);
      PrivateKey key;
      try {
         key = user.isEncryptedKey() ? user.getPrivateKey(passphrase) : user.getPrivateKey();
      } catch (CredentialException e) {
         throw new GeneralSecurityException("Cannot decrypt the key " + keyFile
               + ": wrong passphrase", e);
      }
      X509Credential proxy = BouncyCastleCertProcessingFactory.getDefault().createCredential(
            user.getCertificateChain(), key, keyBits, lifetime,
            GSIConstants.CertificateType.GSI_4_IMPERSONATION_PROXY);
      File f = new File(proxyFile);
      f.delete();
      f.createNewFile();
      // Only the owner may read a proxy.
      f.setReadable(false, false);
      f.setWritable(false, false);
      f.setReadable(true, true);
      f.setWritable(true, true);
      OutputStream out = new FileOutputStream(f);
      try {
         proxy.save(out);
      } finally {
         out.close();
      }
   }
}
