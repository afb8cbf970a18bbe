// Stand-in for a camera's ONVIF SOAP endpoint (part of the camera stand-in, see CameraStandIn):
// reads a SOAP 1.2 request, checks its WS-Security UsernameToken digest against the camera's
// users, unmarshals the body into the project's ONVIF JAXB classes (stubs/org/onvif/...), hands
// it to the service that handles it and marshals the answer, or a SOAP fault, back; an answer
// with binary data goes as MTOM (multipart/related, the data in a part its xop:Include names).

package com.meldavik.stubs.camera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3._2003._05.soap_envelope.Fault;
import org.w3._2003._05.soap_envelope.Faultcode;
import org.w3._2003._05.soap_envelope.Faultreason;
import org.w3._2003._05.soap_envelope.Reasontext;
import org.w3._2003._05.soap_envelope.Subcode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class SoapStandIn {
    static final String ENV_NS = "http://www.w3.org/2003/05/soap-envelope";
    static final String TER_NS = "http://www.onvif.org/ver10/error";
    static final String TT_NS = "http://www.onvif.org/ver10/schema";
    static final String TNS1_NS = "http://www.onvif.org/ver10/topics";
    private static final String WSSE_NS =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSU_NS =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    /** The packages of the SOAP operations the stand-in knows. */
    private static final List<String> PACKAGES = List.of("org.onvif.ver10.device.wsdl", "org.onvif.ver10.deviceio.wsdl",
            "org.onvif.ver10.media.wsdl", "org.onvif.ver20.media.wsdl", "org.onvif.ver20.ptz.wsdl",
            "org.onvif.ver20.imaging.wsdl", "org.onvif.ver10.events.wsdl", "org.oasis_open.docs.wsn.b_2",
            "org.onvif.ver10.search.wsdl", "org.onvif.ver10.replay.wsdl", "org.onvif.ver10.recording.wsdl",
            "org.onvif.ver20.analytics.wsdl");
    /** Requests every caller may send without credentials. */
    private static final Set<String> OPEN = Set.of("GetSystemDateAndTime");

    private final CameraStandIn camera;
    private final Map<String, String> packages = new HashMap<>();
    private final Map<Class<?>, Function<Object, Object>> handlers = new HashMap<>();
    private final Map<Set<Class<?>>, JAXBContext> contexts = new ConcurrentHashMap<>();
    /** The path a request came to, for the services that tell their resources by it. */
    final ThreadLocal<String> path = new ThreadLocal<>();

    SoapStandIn(CameraStandIn camera) {
        this.camera = camera;
        for (String p : PACKAGES) {
            try {
                XmlSchema schema = Class.forName(p + ".package-info").getAnnotation(XmlSchema.class);
                packages.put(schema.namespace(), p);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T> void on(Class<T> request, Function<T, Object> handler) {
        handlers.put(request, o -> handler.apply((T) o));
    }

    /** The answer to a SOAP request: HTTP status, content type and body (the envelope, or MTOM parts). */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String xml) {
            this(status, "application/soap+xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** A response whose binary data goes in an MTOM part with this Content-ID (its xop:Include says cid:...). */
    static final class Mtom {
        final Object value;
        final String contentId;
        final String dataType;
        final byte[] data;

        Mtom(Object value, String contentId, String dataType, byte[] data) {
            this.value = value;
            this.contentId = contentId;
            this.dataType = dataType;
            this.data = data;
        }
    }

    /** An empty response element, named in the request's namespace. */
    static final class Empty {
        final String localName;

        Empty(String localName) {
            this.localName = localName;
        }
    }

    /** A SOAP fault with its ONVIF subcodes, e.g. ("Sender", "ter:InvalidArgVal", "ter:NoProfile"). */
    static final class SoapFault extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        final String[] subcodes;
        Object detail;

        SoapFault(String code, String reason, String... subcodes) {
            super(reason);
            this.code = code;
            this.subcodes = subcodes;
        }

        static SoapFault invalidArg(String subcode, String reason) {
            return new SoapFault("Sender", reason, "InvalidArgVal", subcode);
        }
    }

    Reply handle(String requestPath, byte[] body) {
        path.set(requestPath);
        try {
            Document doc = builder().parse(new ByteArrayInputStream(body));
            Element header = child(doc.getDocumentElement(), ENV_NS, "Header");
            Element bodyElement = child(doc.getDocumentElement(), ENV_NS, "Body");
            Element op = bodyElement == null ? null : firstElement(bodyElement);
            if (op == null) {
                throw new SoapFault("Sender", "No request in the body");
            }
            Class<?> type = requestClass(op);
            if (type == null || !handlers.containsKey(type)) {
                throw new SoapFault("Receiver", "Action not supported: " + op.getLocalName(), "ActionNotSupported");
            }
            if (!OPEN.contains(op.getLocalName()) && !authorized(header)) {
                throw new SoapFault("Sender", "Sender not Authorized", "NotAuthorized");
            }
            Object request = context(Set.of(type)).createUnmarshaller().unmarshal(op, type).getValue();
            Object response = handlers.get(type).apply(request);
            if (response instanceof Mtom) {
                return mtom((Mtom) response, op.getNamespaceURI());
            }
            return new Reply(200, envelope(response, op.getNamespaceURI()));
        } catch (SoapFault f) {
            return fault(f);
        } catch (Exception e) {
            return fault(new SoapFault("Sender", String.valueOf(e.getMessage())));
        } finally {
            path.remove();
        }
    }

    private Class<?> requestClass(Element op) {
        String pkg = packages.get(op.getNamespaceURI());
        if (pkg == null) {
            return null;
        }
        try {
            Class<?> c = Class.forName(pkg + "." + op.getLocalName());
            XmlRootElement root = c.getAnnotation(XmlRootElement.class);
            return root != null && root.name().equals(op.getLocalName()) ? c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * A UsernameToken with a right digest, whose Created time is within a minute of the camera's
     * clock.
     */
    private boolean authorized(Element header) {
        Element security = header == null ? null : child(header, WSSE_NS, "Security");
        Element token = security == null ? null : child(security, WSSE_NS, "UsernameToken");
        if (token == null) {
            return false;
        }
        String created = text(child(token, WSU_NS, "Created"));
        try {
            long skew = Duration.between(Instant.parse(created.trim()), camera.now()).abs().getSeconds();
            if (skew > 60) {
                return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
        return camera.auth().checkUsernameToken(text(child(token, WSSE_NS, "Username")),
                text(child(token, WSSE_NS, "Password")), text(child(token, WSSE_NS, "Nonce")), created);
    }

    private String envelope(Object response, String requestNamespace) {
        try {
            Document doc = builder().newDocument();
            Element env = doc.createElementNS(ENV_NS, "env:Envelope");
            env.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:tt", TT_NS);
            env.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ter", TER_NS);
            doc.appendChild(env);
            Element body = doc.createElementNS(ENV_NS, "env:Body");
            env.appendChild(body);
            if (response instanceof Empty) {
                body.appendChild(doc.createElementNS(requestNamespace, "r:" + ((Empty) response).localName));
            } else if (response != null) {
                Set<Class<?>> classes = new java.util.HashSet<>(List.of(response.getClass()));
                if (response instanceof Extra) {
                    classes.addAll(((Extra) response).classes);
                    response = ((Extra) response).value;
                    classes.remove(Extra.class);
                    classes.add(response.getClass());
                }
                context(classes).createMarshaller().marshal(response, body);
                declareTopicPrefix(body);
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * SOAP 1.2 with MTOM/XOP: a multipart/related body whose root part is the envelope
     * (application/xop+xml) and whose next part is the data, named by its Content-ID.
     */
    private Reply mtom(Mtom m, String requestNamespace) {
        String boundary = "MIMEBoundary_" + UUID.randomUUID().toString().replace("-", "");
        String root = "<envelope." + UUID.randomUUID() + "@stand-in>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = ("--" + boundary + "\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"application/soap+xml\"\r\n"
                + "Content-Transfer-Encoding: binary\r\nContent-ID: " + root + "\r\n\r\n"
                + envelope(m.value, requestNamespace) + "\r\n--" + boundary + "\r\nContent-Type: " + m.dataType
                + "\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <" + m.contentId + ">\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        out.write(head, 0, head.length);
        out.write(m.data, 0, m.data.length);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        out.write(tail, 0, tail.length);
        return new Reply(200, "multipart/related; type=\"application/xop+xml\"; boundary=\"" + boundary + "\"; start=\""
                + root + "\"; start-info=\"application/soap+xml\"", out.toByteArray());
    }

    /** A response that needs more classes in its JAXB context, such as its capabilities. */
    static final class Extra {
        final Object value;
        final List<Class<?>> classes;

        Extra(Object value, Class<?>... classes) {
            this.value = value;
            this.classes = List.of(classes);
        }
    }

    /** Topic expressions name their topics as tns1:...; the prefix is declared where they stand. */
    private static void declareTopicPrefix(Node node) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                if ("Topic".equals(e.getLocalName()) && e.getTextContent().startsWith("tns1:")) {
                    e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:tns1", TNS1_NS);
                }
                declareTopicPrefix(e);
            }
        }
    }

    private Reply fault(SoapFault f) {
        Object fault = f.detail == null ? fault12(f) : new Extra(fault12(f), f.detail.getClass());
        return new Reply(f.code.equals("Receiver") ? 500 : 400, envelope(fault, null));
    }

    private static Fault fault12(SoapFault f) {
        Faultcode code = new Faultcode();
        code.setValue(new QName(ENV_NS, f.code, "env"));
        Object parent = code;
        for (String sub : f.subcodes) {
            Subcode s = Jx.make(Subcode.class, "value", new QName(TER_NS, sub, "ter"));
            Jx.set(parent, "subcode", s);
            parent = s;
        }
        Reasontext text = new Reasontext();
        text.setLang("en");
        text.setValue(f.getMessage());
        Faultreason reason = new Faultreason();
        reason.getText().add(text);
        Fault fault = new Fault();
        if (f.detail != null) {
            org.w3._2003._05.soap_envelope.Detail detail = new org.w3._2003._05.soap_envelope.Detail();
            detail.getAny().add(f.detail);
            fault.setDetail(detail);
        }
        fault.setCode(code);
        fault.setReason(reason);
        return fault;
    }

    private JAXBContext context(Set<Class<?>> classes) throws JAXBException {
        JAXBContext c = contexts.get(classes);
        if (c == null) {
            c = JAXBContext.newInstance(classes.toArray(new Class<?>[0]));
            contexts.put(classes, c);
        }
        return c;
    }

    static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder();
    }

    static Element child(Element parent, String ns, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI())) {
                return (Element) n;
            }
        }
        return null;
    }

    static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent();
    }

    /**
     * Reads and writes the fields of the JAXB classes: the stand-ins of the generated classes
     * carry only the accessors the project calls, which are mostly the other direction.
     */
    static final class Jx {
        private Jx() {
        }

        static <T> T make(Class<T> type, Object... namesAndValues) {
            try {
                T o = type.getDeclaredConstructor().newInstance();
                for (int i = 0; i < namesAndValues.length; i += 2) {
                    set(o, (String) namesAndValues[i], namesAndValues[i + 1]);
                }
                return o;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Fields the stand-in of a class leaves out (the project never reads them) are skipped. */
        static void set(Object o, String name, Object value) {
            try {
                Field f = field(o.getClass(), name);
                if (f != null) {
                    f.set(o, value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        static Object get(Object o, String name) {
            try {
                Field f = o == null ? null : field(o.getClass(), name);
                return f == null ? null : f.get(o);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        static String str(Object o, String name) {
            Object v = get(o, name);
            return v == null ? null : v.toString();
        }

        @SuppressWarnings("unchecked")
        static <T> List<T> list(Object o, String name) {
            List<T> l = (List<T>) get(o, name);
            if (l == null) {
                l = new ArrayList<>();
                set(o, name, l);
            }
            return l;
        }

        private static Field field(Class<?> c, String name) {
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                try {
                    Field f = k.getDeclaredField(name);
                    f.setAccessible(true);
                    return f;
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            return null;
        }
    }
}
