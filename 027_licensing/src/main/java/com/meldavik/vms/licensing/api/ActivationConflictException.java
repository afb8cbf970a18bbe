/*
 * Checked licensing exception that carries only a message, with no wrapped cause.
 */
package com.meldavik.vms.licensing.api;

public class ActivationConflictException extends LicensingException {
	private static final long serialVersionUID = 1L;

	public ActivationConflictException(String msg) {
		super(msg);
	}
}
