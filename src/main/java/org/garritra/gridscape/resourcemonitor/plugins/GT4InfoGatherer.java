package org.garritra.gridscape.resourcemonitor.plugins;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.globus.axis.util.Util;
import org.globus.wsrf.utils.AnyHelper;
import org.garritra.gridscape.core.Resource;
import org.garritra.gridscape.core.ResourceInfo;
import org.garritra.gridscape.resourcemonitor.InfoGatherer;
import org.oasis.wsrf.properties.QueryExpressionType;
import org.oasis.wsrf.properties.QueryResourcePropertiesResponse;
import org.oasis.wsrf.properties.QueryResourceProperties_Element;
import org.oasis.wsrf.properties.QueryResourceProperties_PortType;
import org.oasis.wsrf.properties.WSResourcePropertiesServiceAddressingLocator;

/**
 * A GT4Info Gatherer reads resource information from MDS4
 *
 */

public class GT4InfoGatherer implements InfoGatherer {
	
	static {
		// TODO: this desperately needs to be moved the the gridscape init
		Util.registerTransport();
	}
	
	public ResourceInfo gatherInfo(Resource r) {
		String xml = "";
		ResourceInfo info = new ResourceInfo();
		
		// XPath query to execute
		String dialect = "http://www.w3.org/TR/1999/REC-xpath-19991116";
		// Matches these elements anywhere in the index by local name, so namespace prefixes do not
		// affect the match.
		String xpathQuery = "//*[local-name()='MemberServiceEPR' or " +
							"local-name()='ComputingElement']";
	    
	    WSResourcePropertiesServiceAddressingLocator locator =
	    	new WSResourcePropertiesServiceAddressingLocator();
	    
	    try {
	    	QueryExpressionType query = new QueryExpressionType();
	    	query.setDialect(dialect);
	    	query.setValue(xpathQuery);
	    	
	    	// Queries the default index service on port 8443 of the resource's own host.
	    	QueryResourceProperties_PortType port =
			locator.getQueryResourcePropertiesPort(new URL("https://"
					+ r.getHostname()
					+ ":8443/wsrf/services/DefaultIndexService"));
	    	
	    	QueryResourceProperties_Element request =
	    		new QueryResourceProperties_Element();
	    	request.setQueryExpression(query);
	    	
	    	QueryResourcePropertiesResponse response = port.queryResourceProperties(request);
	    	xml = AnyHelper.toSingleString(response);
	    	
	    	// Wrapping gives the returned elements a single root so the stylesheet can parse them.
	    	xml = "<info>" + xml + "</info>";
	    } catch (Exception e) {
	    	System.err.println("Exception. Couldnot get information from MDS4 on remote host "
                    + r.getHostname());
	    	System.err.println(e.getMessage());
	    	
	    	return null;
	    }
		
	    /* TODO: this needs to be made easier. xsl changes should be faster -
	     * can we add the xsl file to the classpath?
	     * memeber class name + .xsl should be found within the jar
	     */
	    String classname = this.getClass().getName();
	    // The stylesheet name comes from the simple class name, so this class loads
	    // /GT4InfoGatherer.xsl.
	    classname = classname.substring(classname.lastIndexOf(".") + 1);
		URL url = this.getClass().getResource("/" + classname + ".xsl");
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			// The stylesheet is read through its resource URL, so it may be a plain file or an
			// entry in a jar.
			String xslSystemId = url.toExternalForm();
			
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(xslSystemId));
			
			transformer.transform(
				new StreamSource(new ByteArrayInputStream(xml.getBytes())),
				new StreamResult(os));
			
			xml = os.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// If the transform fails, xml still holds the wrapped, untransformed query result, and
		// that is stored.
		info.setInfo(xml);
		
		return info;
	}
}
