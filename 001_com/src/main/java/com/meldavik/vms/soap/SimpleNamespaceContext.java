package com.meldavik.vms.soap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A fixed prefix to namespace URI mapping, for XPath expressions and for keeping the namespaces
 * in scope of unmarshalled SOAP elements. The xml and xmlns prefixes are bound as the XML
 * specification says.
 */
public class SimpleNamespaceContext implements NamespaceContext {

  private final Map<String, String> prefixToUriMap;

  public SimpleNamespaceContext(Map<String, String> prefixToUriMap) {
    this.prefixToUriMap = Collections.unmodifiableMap(new HashMap<>(prefixToUriMap));
  }

  public Map<String, String> getPrefixToUriMap() {
    return prefixToUriMap;
  }

  @Override
  public String getNamespaceURI(String prefix) {
    Objects.requireNonNull(prefix);
    if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
      return XMLConstants.XML_NS_URI;
    } else if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
      return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
    }
    return prefixToUriMap.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
  }

  @Override
  public String getPrefix(String namespaceURI) {
    Iterator<String> prefixes = getPrefixes(namespaceURI);
    return prefixes.hasNext() ? prefixes.next() : null;
  }

  @Override
  public Iterator<String> getPrefixes(String namespaceURI) {
    Objects.requireNonNull(namespaceURI);
    if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
      return Collections.singleton(XMLConstants.XML_NS_PREFIX).iterator();
    } else if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
      return Collections.singleton(XMLConstants.XMLNS_ATTRIBUTE).iterator();
    }
    return prefixToUriMap.entrySet().stream()
        .filter(entry -> namespaceURI.equals(entry.getValue()))
        .map(Map.Entry::getKey)
        .sorted()
        .collect(Collectors.toList())
        .iterator();
  }
}
