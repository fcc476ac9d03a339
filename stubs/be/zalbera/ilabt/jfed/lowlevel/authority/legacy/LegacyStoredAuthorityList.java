// Stand-in for the maker's client library: writes an authority list as the XML document that the
// desktop client reads (GET /testbeds.xml).
package be.zalbera.ilabt.jfed.lowlevel.authority.legacy;

import be.zalbera.ilabt.jfed.lowlevel.authority.binding.Authorities;
import be.zalbera.ilabt.jfed.lowlevel.lib.ServerType;

import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Document layout, authorities in list order:
 * <pre>
 * &lt;authorities&gt;
 *   &lt;authority urn=".." type=".." reconnectEachTime="false" [source=".."]&gt;
 *     &lt;name&gt;..&lt;/name&gt;
 *     &lt;location country=".." latitude=".." longitude=".."/&gt;          (when set)
 *     &lt;urls&gt;&lt;url role="AM" version="3"&gt;https://..&lt;/url&gt;..&lt;/urls&gt;  (sorted by role, then version)
 *     &lt;proxies&gt;&lt;proxy hostname=".." portRange=".." hostKey=".." proxyType=".."/&gt;..&lt;/proxies&gt;
 *     &lt;pemSslTrustCert&gt;..&lt;/pemSslTrustCert&gt;..
 *     &lt;allowedCertificateHostnameAlias&gt;..&lt;/allowedCertificateHostnameAlias&gt;..
 *     &lt;specialCase&gt;reconnect_each_time&lt;/specialCase&gt;..
 *     &lt;defaultScsUrn&gt;..&lt;/defaultScsUrn&gt;                          (when set)
 *   &lt;/authority&gt;
 * &lt;/authorities&gt;
 * </pre>
 * Attributes whose value is null are left out.
 */
public class LegacyStoredAuthorityList {
    public static String toXml(LegacyAuthorityListModel model) {
        StringWriter out = new StringWriter();
        try {
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            w.writeStartDocument("UTF-8", "1.0");
            w.writeStartElement("authorities");
            for (LegacySfaAuthority auth : model.getAuthorities()) {
                w.writeStartElement("authority");
                w.writeAttribute("urn", auth.getUrn());
                attribute(w, "type", auth.getType());
                w.writeAttribute("reconnectEachTime", String.valueOf(auth.isReconnectEachTime()));
                attribute(w, "source", auth.getSource());
                element(w, "name", auth.getName());

                LegacySfaAuthority.Location location = auth.getLocation();
                if (location != null) {
                    w.writeEmptyElement("location");
                    attribute(w, "country", location.getCountry());
                    attribute(w, "latitude", location.getLatitude());
                    attribute(w, "longitude", location.getLongitude());
                }

                List<Map.Entry<ServerType, URL>> urls = new ArrayList<>(auth.getUrls().entrySet());
                urls.sort(Comparator.comparing((Map.Entry<ServerType, URL> e) -> e.getKey().getRole())
                        .thenComparing(e -> String.valueOf(e.getKey().getVersion())));
                w.writeStartElement("urls");
                for (Map.Entry<ServerType, URL> url : urls) {
                    w.writeStartElement("url");
                    w.writeAttribute("role", url.getKey().getRole().name());
                    attribute(w, "version", url.getKey().getVersion());
                    w.writeCharacters(url.getValue().toExternalForm());
                    w.writeEndElement();
                }
                w.writeEndElement();

                w.writeStartElement("proxies");
                for (LegacySfaAuthority.ProxyInfo proxyInfo : auth.getProxies()) {
                    Authorities.Authority.Proxies.Proxy proxy = proxyInfo.getProxy();
                    w.writeEmptyElement("proxy");
                    attribute(w, "hostname", proxy.getHostname());
                    attribute(w, "portRange", proxy.getPortRange());
                    attribute(w, "hostKey", proxy.getHostKey());
                    attribute(w, "proxyType", proxy.getProxyType());
                }
                w.writeEndElement();

                for (String pem : auth.getPemSslTrustCerts()) {
                    element(w, "pemSslTrustCert", pem);
                }
                for (String alias : auth.getAllowedCertificateHostnameAlias()) {
                    element(w, "allowedCertificateHostnameAlias", alias);
                }
                for (LegacySfaAuthority.SpecialCase specialCase : auth.getSpecialCases()) {
                    element(w, "specialCase", specialCase.getId());
                }
                if (auth.getDefaultScsUrn() != null) {
                    element(w, "defaultScsUrn", auth.getDefaultScsUrn().toString());
                }
                w.writeEndElement();
            }
            w.writeEndElement();
            w.writeEndDocument();
            w.close();
        } catch (XMLStreamException e) {
            throw new RuntimeException("Could not write authority list", e);
        }
        return out.toString();
    }

    private static void attribute(XMLStreamWriter w, String name, Object value) throws XMLStreamException {
        if (value != null) {
            w.writeAttribute(name, value.toString());
        }
    }

    private static void element(XMLStreamWriter w, String name, String text) throws XMLStreamException {
        w.writeStartElement(name);
        if (text != null) {
            w.writeCharacters(text);
        }
        w.writeEndElement();
    }
}
