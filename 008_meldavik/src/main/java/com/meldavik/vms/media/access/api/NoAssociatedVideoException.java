/*
 * Checked exception built from either a cause or a message; neither constructor accepts both.
 */
package com.meldavik.vms.media.access.api;

public class NoAssociatedVideoException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public NoAssociatedVideoException(final Throwable cause) {
        super(cause);
    }
	
	public NoAssociatedVideoException(final String message) {
		super(message);
	}
}
