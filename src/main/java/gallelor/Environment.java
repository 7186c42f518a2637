/*
 * Holds connection, credential-proxy, database and job-script settings as hard-coded per-instance
 * defaults, read through getters and changed through setters or direct field writes. Instances
 * share no state, so a setter changes only the object it is called on.
 */
package gallelor;

import java.util.Properties;

public class Environment {
    /**
     * Fields are public, so callers may bypass the setters.
     */
    public String mdsHost="master.cluster.example";
    public String baseDN="Mds-Vo-name=local,o=grid";
    /**
     * Kept as a String, so a caller needing a numeric port must parse it; setMdsHostPort stores
     * any text unchecked.
     */
    public String mdsHostPort="2135";
    /**
     * Class name of the JDK's JNDI LDAP context factory.
     */
    public String initialContext="com.sun.jndi.ldap.LdapCtxFactory";
  
    /**
     * No setter here checks its range, so zero or negative key strength, proxy type or validity
     * values are stored unchanged.
     */
    public int keyStrength = 2048;
    /**
     * 12 * 60 * 60 = 43200 seconds, twelve hours.
     */
    public int proxyValidityInSeconds = 12*60*60;
    public int proxyType = 2;
    
    /**
     * The three database fields have getters but no setters, so only direct field assignment
     * changes them.
     */
    public String dbName = "gridportal";

    public String dbUser = "root";

    public String dbPasswd = "";

    /**
     * Default script paths; the setters below replace them per instance.
     */
    public String jobStatusProgram="/usr/local/globus/jobstatus.sh";
    public String jobOutputProgram="/usr/local/globus/joboutput.sh";
    public String jobErrorOutputProgram="/usr/local/globus/joberroroutput.sh";
    public String jobCleanupOutProgram="/usr/local/globus/jobcleanoutput.sh";

    /**
     * The properties are ignored; every field keeps the default below until a setter or direct
     * assignment changes it.
     */
    public Environment(Properties props) {

    }

   /**
    * Returns only the host, the same as getMdsHost; the port is kept separately in mdsHostPort.
    */
   public String getMDSServerAddress() {
      return mdsHost;
   }

   public String getBaseDN() {
      return baseDN;
   }

   public String getMdsHost() {
      return mdsHost;
   }

   public String getMdsHostPort() {
      return mdsHostPort;
   }

   /**
    * The host, port, base DN and context setters accept null as well, and the matching getters
    * then return null.
    */
   public void setBaseDN(String value) {
      baseDN = value;
   }

   public void setMdsHost(String value) {
      mdsHost = value;
   }

   public void setMdsHostPort(String value) {
      mdsHostPort = value;
   }

   public String getInitialContext() {
      return initialContext;
   }

   public String getDbName() {
      return this.dbName;
   }

   public String getDbUser() {
      return dbUser;
   }

   public String getDbPasswd() {
      return dbPasswd;
   }

   public void setInitialContext(String value) {
      initialContext = value;
   }

   public int getKeyStrength() {
      return keyStrength;
   }

   public int getProxyType() {
      return proxyType;
   }

   public int getProxyValidityInSeconds() {
      return proxyValidityInSeconds;
   }

   public void setKeyStrength(int keyStrength) {
      this.keyStrength = keyStrength;
   }

   public void setProxyType(int proxyType) {
      this.proxyType = proxyType;
   }

   public void setProxyValidityInSeconds(int proxyValidityInSeconds) {
      this.proxyValidityInSeconds = proxyValidityInSeconds;
   }

   /**
    * The four job-script getters return whatever path was last stored; nothing checks that the
    * file exists or is runnable.
    */
   public String getJobCleanupOutProgram() {
      return jobCleanupOutProgram;

   }
   public String getJobErrorOutputProgram() {
      return jobErrorOutputProgram;
   }
   public String getJobOutputProgram() {
      return jobOutputProgram;

   }
   public String getJobStatusProgram() {
      return jobStatusProgram;

   }
   public void setJobCleanupOutProgram(String jobCleanupOutProgram) {
      this.jobCleanupOutProgram = jobCleanupOutProgram;
   }
   public void setJobErrorOutputProgram(String jobErrorOutputProgram) {
      this.jobErrorOutputProgram = jobErrorOutputProgram;
   }
   public void setJobOutputProgram(String jobOutputProgram) {
      this.jobOutputProgram = jobOutputProgram;
   }
   public void setJobStatusProgram(String jobStatusProgram) {
      this.jobStatusProgram = jobStatusProgram;
   }
}
