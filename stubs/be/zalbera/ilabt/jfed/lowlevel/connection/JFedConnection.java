// Stand-in for the maker's client library: an XML-RPC over HTTPS connection to one testbed server
// URL, plus the proxy descriptions. The XML-RPC protocol is done by Apache XML-RPC 3.1.3, with its
// response parsing hardened here (no DOCTYPE, no deserialized fault causes, CVE-2016-5003 and
// CVE-2019-17570).
package be.zalbera.ilabt.jfed.lowlevel.connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSun15HttpTransport;
import org.apache.xmlrpc.common.XmlRpcStreamRequestConfig;
import org.apache.xmlrpc.parser.XmlRpcResponseParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class JFedConnection {
    private final URL url;
    private final SSLSocketFactory socketFactory;
    private final HostnameVerifier hostnameVerifier;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final String debugInfo;

    JFedConnection(URL url, SSLSocketFactory socketFactory, HostnameVerifier hostnameVerifier,
                   int connectTimeoutMs, int readTimeoutMs, String debugInfo) {
        this.url = url;
        this.socketFactory = socketFactory;
        this.hostnameVerifier = hostnameVerifier;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.debugInfo = debugInfo;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * Calls an XML-RPC method. Structs come back as Maps, arrays as Object[].
     *
     * @throws IOException on a transport error or an XML-RPC fault
     */
    public Object call(String method, List<Object> params) throws IOException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(url);
        config.setConnectionTimeout(connectTimeoutMs);
        config.setReplyTimeout(readTimeoutMs);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        client.setTransportFactory(() -> new HttpsTransport(client));
        try {
            return client.execute(method, params);
        } catch (XmlRpcException e) {
            throw new IOException("XML-RPC call " + method + " to " + debugInfo + " failed: " + e.getMessage(), e);
        }
    }

    private class HttpsTransport extends XmlRpcSun15HttpTransport {
        HttpsTransport(XmlRpcClient client) {
            super(client);
        }

        @Override
        protected URLConnection newURLConnection(URL pURL) throws IOException {
            URLConnection connection = super.newURLConnection(pURL);
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
                ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
            }
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            return connection;
        }

        @Override
        protected XMLReader newXMLReader() throws XmlRpcException {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                return factory.newSAXParser().getXMLReader();
            } catch (ParserConfigurationException | SAXException e) {
                throw new XmlRpcClientException("Cannot create XML parser: " + e.getMessage(), e);
            }
        }

        /**
         * As the library's own, but a fault's "faultCause" (a serialized Java exception) is dropped
         * instead of deserialized.
         */
        @Override
        protected Object readResponse(XmlRpcStreamRequestConfig pConfig, InputStream pStream) throws XmlRpcException {
            XmlRpcResponseParser parser = new XmlRpcResponseParser(pConfig, getClient().getTypeFactory()) {
                @Override
                protected void addResult(Object pResult) throws SAXException {
                    if (!isSuccess() && pResult instanceof Map) {
                        ((Map) pResult).remove("faultCause");
                    }
                    super.addResult(pResult);
                }
            };
            XMLReader reader = newXMLReader();
            reader.setContentHandler(parser);
            try {
                reader.parse(new InputSource(pStream));
            } catch (SAXException | IOException e) {
                throw new XmlRpcClientException("Failed to read server's response: " + e.getMessage(), e);
            }
            if (parser.isSuccess()) {
                return parser.getResult();
            }
            throw new XmlRpcException(parser.getErrorCode(), parser.getErrorMessage());
        }
    }

    /** A proxy that calls go through. */
    public abstract static class ProxyInfo {
        private final String hostname;
        private final int port;

        protected ProxyInfo(String hostname, int port) {
            this.hostname = hostname;
            this.port = port;
        }

        public String getHostname() {
            return hostname;
        }

        public int getPort() {
            return port;
        }
    }

    /** An SSH proxy: host, port, the user name and key to log in with, and the expected host key. */
    public static class SshProxyInfo extends ProxyInfo {
        private final String username;
        private final SshKeyInfo sshKeyInfo;
        private final String hostKey;

        public SshProxyInfo(String hostname, int port, String username, SshKeyInfo sshKeyInfo, String hostKey) {
            super(hostname, port);
            this.username = username;
            this.sshKeyInfo = sshKeyInfo;
            this.hostKey = hostKey;
        }

        public String getUsername() {
            return username;
        }

        public String getHostKey() {
            return hostKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SshProxyInfo that = (SshProxyInfo) o;
            return getPort() == that.getPort() && Objects.equals(getHostname(), that.getHostname())
                    && Objects.equals(username, that.username) && Objects.equals(sshKeyInfo, that.sshKeyInfo)
                    && Objects.equals(hostKey, that.hostKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(getHostname(), getPort(), username, sshKeyInfo, hostKey);
        }

        @Override
        public String toString() {
            return username + "@" + getHostname() + ":" + getPort();
        }
    }
}
