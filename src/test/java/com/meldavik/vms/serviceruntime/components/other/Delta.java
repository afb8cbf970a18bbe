package com.meldavik.vms.serviceruntime.components.other;

import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serviceruntime.components.Greeter;

/**
 * A component in a package that root.package leaves out ("!"), as each program leaves out the
 * other programs' parts of the shared class path.
 */
@Component
public class Delta implements Greeter {
}
