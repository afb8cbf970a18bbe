/*
 * Root checked exception of the licensing API; the other licensing exceptions here extend it.
 */
package com.meldavik.vms.licensing.api;

public class LicensingException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The no-argument form is what LicenseCountExceededException's implicit constructor calls.
	 */
	public LicensingException() {}

	public LicensingException(String msg) {
		super(msg);
	}
        
        public LicensingException(String msg, final Throwable e) {
            super(msg, e);
        }
}
