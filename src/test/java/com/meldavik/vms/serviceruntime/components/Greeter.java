package com.meldavik.vms.serviceruntime.components;

import com.meldavik.vms.inject.Cardinality;

@Cardinality(multiple = true)
public interface Greeter {
}
