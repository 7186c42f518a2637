/*
 * Stand-in for the WS-ResourceProperties client locator of the same name (not served by any
 * registry). Its port does not speak SOAP over https: it posts the query to the same host, port
 * and path over plain HTTP, the dialect in the header Query-Dialect and the query as the body,
 * which stubs.IndexServer answers with the matching elements.
 */
package org.oasis.wsrf.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class WSResourcePropertiesServiceAddressingLocator {

    public QueryResourceProperties_PortType getQueryResourcePropertiesPort(URL service) {
        return request -> {
            QueryExpressionType query = request.getQueryExpression();
            URL url = new URL("http", service.getHost(), service.getPort(), service.getFile());
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Query-Dialect", query.getDialect());
            try (OutputStream out = http.getOutputStream()) {
                out.write(query.getValue().getBytes(StandardCharsets.UTF_8));
            }
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("query failed: " + http.getResponseCode() + " " + http.getResponseMessage());
            }
            try (InputStream in = http.getInputStream()) {
                return new QueryResourcePropertiesResponse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        };
    }
}
