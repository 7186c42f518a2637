/*
 * Stand-in for the Globus Toolkit 4 DefaultIndexService that GT4InfoGatherer queries at
 * https://<host>:8443/wsrf/services/DefaultIndexService. It listens on 127.0.0.1:8443 and speaks
 * plain HTTP with the stand-in client in org.oasis.wsrf.properties: a POST whose body is an
 * XPath 1.0 query (header Query-Dialect) is evaluated over an XML document file (default
 * stubs/index.xml, read again on each query); the answer is the matching nodes as XML text, one
 * after another.
 *
 *   java -cp "target/classes:target/lib/*" stubs.IndexServer [xml-file] [port]
 */
package stubs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Parses the document file afresh for every query, writes each matched element without an XML
 * declaration and any other matched node as its bare value, and answers an unknown dialect with
 * status 400 and any failure with status 500 carrying the exception's text, where the real index
 * service, being a SOAP service, would answer with a SOAP fault.
 */
public class IndexServer {

    static final String XPATH_DIALECT = "http://www.w3.org/TR/1999/REC-xpath-19991116";

    public static void main(String[] args) throws Exception {
        File document = new File(args.length > 0 ? args[0] : "stubs/index.xml");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wsrf/services/DefaultIndexService", exchange -> answer(exchange, document));
        server.start();
        System.out.println("GT4 index stand-in on 127.0.0.1:" + port + " serving " + document);
    }

    private static void answer(HttpExchange exchange, File document) {
        int status = 200;
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            String xpath = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!XPATH_DIALECT.equals(exchange.getRequestHeaders().getFirst("Query-Dialect"))) {
                status = 400;
                body = "unknown query dialect";
            } else {
                body = query(document, xpath);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String query(File document, String xpath) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(document);
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                .evaluate(xpath, doc, XPathConstants.NODESET);

        Transformer out = TransformerFactory.newInstance().newTransformer();
        out.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter result = new StringWriter();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                out.transform(new DOMSource(node), new StreamResult(result));
            } else {
                result.write(node.getNodeValue());
            }
        }
        return result.toString();
    }
}
