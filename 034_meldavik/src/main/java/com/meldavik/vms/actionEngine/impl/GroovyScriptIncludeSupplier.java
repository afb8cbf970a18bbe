package com.meldavik.vms.actionEngine.impl;

import java.util.function.Supplier;

/**
 * Supplies the Groovy include text handed to each action script.
 */
public interface GroovyScriptIncludeSupplier extends Supplier<String>{ }
