package com.meldavik.vms.discovery.ssdp.responder;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name = "SSDP Search Responder",
        description = "Configuration for SSDP Search Responder")
@interface Configuration {

    int SSDP_PORT = 1900;
    String SSDP_MULTICAST_GROUP = "239.255.255.250";

    @AttributeDefinition(required = true) String multicastGroupString() default SSDP_MULTICAST_GROUP;
    @AttributeDefinition(required = true) int multicastPort() default SSDP_PORT;
}
