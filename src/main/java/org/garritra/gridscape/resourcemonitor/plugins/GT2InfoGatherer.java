/*
 * Asks the resource's host for its own details over LDAP on port 2135 and turns the reply into a
 * small XML document, one attribute element per name and value. A null result from the search
 * still gives an empty info element. Any exception gives null, which InfoGathererThread records as
 * the resource being offline.
 */
package org.garritra.gridscape.resourcemonitor.plugins;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import org.apache.log4j.helpers.Transform;
import org.garritra.broker.farming.globus.MDSUtil;
import org.garritra.gridscape.core.Resource;
import org.garritra.gridscape.core.ResourceInfo;
import org.garritra.gridscape.resourcemonitor.InfoGatherer;

/**
 * A GT2Info Gatherer connects to the MDS and retrieves information from the collector. The
 * information is returned as XML in a <code>ResourceInfo</code>.
 */

public class GT2InfoGatherer implements InfoGatherer {

	/**
	 * Gathers this location info from a resource
	 * 
	 * @param r
	 *            The resource to gather info from
	 */

	public ResourceInfo gatherInfo(Resource r) {
		ResourceInfo info = new ResourceInfo();
		String xml = "";
		
		xml+="<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
		xml+="<info>";
		
		// These names are sent to the search as the attributes to return, so they limit which
		// elements the XML can hold.
		final String[] HOST_ATTRIBUTES = {
			    "Mds-Computer-isa",
			    "Mds-Cpu-model",
			    "Mds-Cpu-speedMHz", 
			    "Mds-Cpu-Total-count", 
			    "Mds-Cpu-version",
			    "Mds-Fs-freeMB", 
			    "Mds-Memory-Ram-Total-freeMB", 
			    "Mds-Memory-Ram-Total-sizeMB",
			    "Mds-Cpu-Total-Free-1minX100",
			    "Mds-Cpu-Total-Free-5minX100",
			    "Mds-Cpu-Total-Free-15minX100",
			    "Mds-Os-name",
			    "Mds-Net-addr"};
		
		try{
                    // Matches only MdsHost entries whose host name equals the resource's hostname.
                    String filter = "(&(objectclass=MdsHost)(Mds-Host-hn="+ r.getHostname() + "))";

                    NamingEnumeration results = MDSUtil.search("ldap://"+
                            r.getHostname() +":2135", filter, HOST_ATTRIBUTES);

                    if(results != null) {
                        
                        while(results.hasMore()){
                            SearchResult sr = (SearchResult)results.next();
                            Attributes attrs = sr.getAttributes();

                            NamingEnumeration e = attrs.getAll() ;

                            while(e.hasMore()) {
                                Attribute attribute = (Attribute)e.next();

                                String value = "";

                                NamingEnumeration valueEnum = attribute.getAll() ;
                                // An attribute with several values is joined with no separator, so
                                // the values "x86" and "64" become "x8664". Each value is cast to
                                // String.
                                while(valueEnum.hasMore()) {

                                    Object attrObject = valueEnum.next();
                                    value = value.concat((String)attrObject);
                                }

                                // The value is escaped so its markup characters can't break the
                                // document.
                                xml+="<attribute><name>"+attribute.getID()+"</name><value>"+Transform.escapeTags(value)+"</value></attribute>";
                            }
                        }
                    } else {
                        System.err.println("setValues() - Error in accessing MDS!! Host not present");
                    }
		} catch (Exception e) {
                    System.err.println("Exception. Couldnot get information from MDS on remote host "
                                    + r.getHostname());
		    System.err.println(e.getMessage());
		    // Partial XML built so far is discarded, not returned.
		    return null;
		}
		
		xml+="</info>";
		
		info.setInfo(xml);
		
		return info;
	}
}
