package org.garritra.broker.xpml;

import gallelor.CommonObjects;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.garritra.broker.GridBrokerException;
import org.garritra.broker.farming.common.Job;
import org.garritra.broker.farming.common.data.DataFile;
import org.garritra.broker.farming.common.data.DataHost;
import org.garritra.broker.runfile.CopyCommand;
import org.garritra.broker.runfile.ExecuteCommand;
import org.garritra.broker.runfile.NodeRequirement;
import org.garritra.broker.runfile.SingleVariable;
import org.garritra.broker.runfile.Task;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an application description (XPML) into jobs:
 *
 * <pre>
 * &lt;xpml&gt;
 *   &lt;parameter name="X" type="integer"&gt;&lt;range from="1" to="3" step="1"/&gt;&lt;/parameter&gt;
 *   &lt;parameter name="T" type="integer"&gt;&lt;value&gt;0&lt;/value&gt;&lt;value&gt;1&lt;/value&gt;&lt;/parameter&gt;
 *   &lt;task&gt;   (type="node": a NodeRequirement)
 *     &lt;copy&gt;&lt;source local="true" path="calc"/&gt;&lt;destination path="calc$X" relative="true"/&gt;&lt;/copy&gt;
 *     &lt;execute executable="./calc$X"&gt;&lt;arg&gt;$X&lt;/arg&gt;&lt;arg&gt;$T&lt;/arg&gt;&lt;/execute&gt;
 *   &lt;/task&gt;
 * &lt;/xpml&gt;
 * </pre>
 *
 * A parameter has one value, a list of values or a range (step 1 unless given); integer and
 * float values must be numbers. Every combination of the parameters' values is one job, j1, j2...
 * (the first parameter varies slowest), with a SingleVariable "$name" per parameter and its own
 * copy of the task. The flags of source and destination are those of CopyCommand (missing: false).
 * A value that is a URL (scheme://host/...) names a data file on a data host: they are published
 * through CommonObjects as "DataFileList" (Vector of DataFile) and "DataHostTable" (Hashtable of
 * DataHost by host name).
 */
public class XPMLReader {

	private static final Pattern URL = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://([^/:?#]+)");

	private Vector jobs;

	private String file;

	public XPMLReader() {
	}

	/** @return the jobs of the last description read, null before one is read */
	public Vector getJobs() {
		return jobs;
	}

	/** Reads the description; a missing file or a malformed description is reported. */
	public void parseXML(String file) throws GridBrokerException {
		this.file = file;
		if (file == null || !new File(file).isFile()) {
			throw new GridBrokerException("Application description " + file + " not found");
		}
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
		} catch (Exception e) {
			throw new GridBrokerException("Application description " + file + " cannot be read: " + e.getMessage(), e);
		}
		Vector names = new Vector(), types = new Vector(), domains = new Vector(), tasks = new Vector();
		Vector dataFiles = new Vector();
		Hashtable dataHosts = new Hashtable();
		for (Element e : children(root)) {
			if (e.getTagName().equals("task")) {
				tasks.add(e);
			} else if (e.getTagName().equals("parameter")) {
				String name = e.getAttribute("name");
				String type = e.getAttribute("type").isEmpty() ? "string" : e.getAttribute("type");
				if (name.isEmpty()) {
					throw malformed("a parameter has no name");
				}
				Vector values = values(name, type, e);
				for (Object v : values) {
					Matcher m = URL.matcher((String) v);
					if (m.find()) {
						dataFiles.add(new DataFile((String) v));
						if (!dataHosts.containsKey(m.group(1))) {
							dataHosts.put(m.group(1), new DataHost(m.group(1)));
						}
					}
				}
				names.add(name.startsWith("$") ? name : "$" + name);
				types.add(type);
				domains.add(values);
			} else {
				throw malformed("unknown element <" + e.getTagName() + ">");
			}
		}
		if (tasks.size() != 1) {
			throw malformed("it needs one task, not " + tasks.size());
		}
		int count = 1;
		for (Object d : domains) {
			count *= ((Vector) d).size();
		}
		Vector made = new Vector();
		for (int j = 0; j < count; j++) {
			Job job = new Job();
			job.setJobID("j" + (j + 1));
			int rest = j;
			for (int p = names.size() - 1; p >= 0; p--) {
				Vector values = (Vector) domains.get(p);
				job.addVariable(new SingleVariable((String) names.get(p), (String) types.get(p),
						(String) values.get(rest % values.size())));
				rest /= values.size();
			}
			job.setTask(task((Element) tasks.get(0)));
			made.add(job);
		}
		jobs = made;
		CommonObjects.setObject("DataFileList", dataFiles);
		CommonObjects.setObject("DataHostTable", dataHosts);
	}

	private Vector values(String name, String type, Element parameter) throws GridBrokerException {
		Vector values = new Vector();
		for (Element e : children(parameter)) {
			if (e.getTagName().equals("value")) {
				values.add(e.getTextContent().trim());
			} else if (e.getTagName().equals("range")) {
				BigDecimal from = number(name, e, "from"), to = number(name, e, "to");
				BigDecimal step = e.getAttribute("step").isEmpty() ? BigDecimal.ONE : number(name, e, "step");
				if (step.signum() <= 0 || from.compareTo(to) > 0) {
					throw malformed("parameter " + name + " has the empty range " + from + " to " + to + " step " + step);
				}
				for (BigDecimal x = from; x.compareTo(to) <= 0; x = x.add(step)) {
					values.add(x.toPlainString());
				}
			} else {
				throw malformed("parameter " + name + " has an unknown element <" + e.getTagName() + ">");
			}
		}
		if (values.isEmpty()) {
			throw malformed("parameter " + name + " has no value");
		}
		for (Object v : values) {
			try {
				if (type.equals("integer")) {
					new BigInteger((String) v);
				} else if (type.equals("float")) {
					new BigDecimal((String) v);
				}
			} catch (NumberFormatException e) {
				throw malformed("parameter " + name + " of type " + type + " has the value \"" + v + "\"");
			}
		}
		return values;
	}

	private BigDecimal number(String name, Element range, String attribute) throws GridBrokerException {
		try {
			return new BigDecimal(range.getAttribute(attribute));
		} catch (NumberFormatException e) {
			throw malformed("parameter " + name + " has a range whose " + attribute + " is \""
					+ range.getAttribute(attribute) + "\"");
		}
	}

	private Task task(Element t) throws GridBrokerException {
		Task task = t.getAttribute("type").equals("node") ? new NodeRequirement() : new Task();
		for (Element e : children(t)) {
			if (e.getTagName().equals("copy")) {
				CopyCommand c = new CopyCommand();
				Element s = end(e, "source"), d = end(e, "destination");
				c.setSource(flag(s, "local"), s.getAttribute("path"), flag(s, "relative"));
				c.setDestination(flag(d, "local"), d.getAttribute("path"), flag(d, "relative"));
				task.addCommand(c);
			} else if (e.getTagName().equals("execute") && !e.getAttribute("executable").isEmpty()) {
				ExecuteCommand x = new ExecuteCommand();
				x.setExecutable(e.getAttribute("executable"));
				for (Element a : children(e)) {
					x.addArgument(a.getTextContent().trim());
				}
				task.addCommand(x);
			} else {
				throw malformed("the task has a malformed command <" + e.getTagName() + ">");
			}
		}
		return task;
	}

	private Element end(Element copy, String tag) throws GridBrokerException {
		for (Element e : children(copy)) {
			if (e.getTagName().equals(tag) && !e.getAttribute("path").isEmpty()) {
				return e;
			}
		}
		throw malformed("a copy has no " + tag + " path");
	}

	private static boolean flag(Element e, String attribute) {
		return Boolean.parseBoolean(e.getAttribute(attribute));
	}

	private static Vector<Element> children(Element e) {
		Vector<Element> v = new Vector<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				v.add((Element) n);
			}
		}
		return v;
	}

	private GridBrokerException malformed(String what) {
		return new GridBrokerException("Malformed application description " + file + ": " + what);
	}
}
