/**
 * Sets the default XML namespace JAXB uses for this package's mapped classes.
 */
@XmlSchema(namespace = "http://schemas.miberel.org/soap/envelope/")
package org.miberel.schemas.soap.envelope;

import javax.xml.bind.annotation.XmlSchema;
