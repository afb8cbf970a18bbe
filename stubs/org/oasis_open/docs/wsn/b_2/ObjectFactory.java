// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.oasis_open.docs.wsn.b_2;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Its factory methods make the types that travel inside this package's lax wildcards known to
 * a context, as the generated ObjectFactory does: JAXB loads it for any class of the package
 * that has a wildcard.
 */
@XmlRegistry
public class ObjectFactory {

    public TopicExpressionType createTopicExpressionType() {
        return new TopicExpressionType();
    }

    /**
     * The ONVIF event message (tt:Message) that a notification carries, as in the events a
     * recording search finds.
     */
    public org.onvif.ver10.schema.Message createMessage() {
        return new org.onvif.ver10.schema.Message();
    }
}
