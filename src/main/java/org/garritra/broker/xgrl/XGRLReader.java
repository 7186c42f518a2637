package org.garritra.broker.xgrl;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.garritra.broker.GridBrokerException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a resource description in XML (resources.xml) into the lines of a resource list, which
 * ComputeResourceList interprets:
 *
 * <pre>
 * &lt;resources&gt;
 *   &lt;resource middleware="globus" contact="localhost/jobmanager-fork" price="5"/&gt;   "globus localhost/jobmanager-fork 5"
 *   &lt;resource contact="cluster-c.example"/&gt;                                          "cluster-c.example"
 * &lt;/resources&gt;
 * </pre>
 */
public class XGRLReader {

	/** @return one line per resource: "contact", or "middleware contact [price]" */
	public static Vector readResources(String file) throws GridBrokerException {
		if (file == null || !new File(file).isFile()) {
			throw new GridBrokerException("Resource description " + file + " not found");
		}
		NodeList resources;
		try {
			resources = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file))
					.getDocumentElement().getElementsByTagName("resource");
		} catch (Exception e) {
			throw new GridBrokerException("Resource description " + file + " cannot be read: " + e.getMessage(), e);
		}
		Vector lines = new Vector();
		for (int i = 0; i < resources.getLength(); i++) {
			Element r = (Element) resources.item(i);
			String middleware = r.getAttribute("middleware"), contact = r.getAttribute("contact"),
					price = r.getAttribute("price");
			if (contact.isEmpty() || (middleware.isEmpty() && !price.isEmpty())) {
				throw new GridBrokerException("Malformed resource description " + file + ": resource " + (i + 1)
						+ " needs a contact, and a middleware if it has a price");
			}
			lines.add(middleware.isEmpty() ? contact : (middleware + " " + contact + " " + price).trim());
		}
		return lines;
	}
}
