package com.meldavik.vms.soap;

import java.io.InputStream;

/**
 * Wraps the stream of a SOAP response before it is parsed, for example to mend what a device
 * sends.
 */
@FunctionalInterface
public interface ResponseFilterProvider {

  InputStream createFilter(InputStream responseStream);
}
