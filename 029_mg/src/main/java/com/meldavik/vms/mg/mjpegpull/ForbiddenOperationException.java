package com.meldavik.vms.mg.mjpegpull;

import com.google.common.base.Preconditions;
import com.meldavik.vms.common.datamodel.serenity.SerenityError;

import javax.ws.rs.core.Response.Status;

/**
 * Carries a SerenityError so the servlet can send a JSON error body with the 403 instead of a bare
 * status. Every constructor fixes the status at FORBIDDEN.
 */
public class ForbiddenOperationException extends MjpegServerException {

	private static final long serialVersionUID = 5804070728245966917L;

	private SerenityError serenityError;

	/**
	 * Construct a new ForbiddenOperationException with a status code of FORBIDDEN (403)
	 * @param serenityError	details of the reason for this failure
	 */
	public ForbiddenOperationException(SerenityError serenityError) {
		super(Status.FORBIDDEN);
		// A null error fails here with NullPointerException, so getSerenityError never returns
		// null and callers may serialize it directly.
		this.serenityError = Preconditions.checkNotNull(serenityError);
	}

	/**
	 * Construct a new ForbiddenOperationException with a status code of FORBIDDEN (403)
	 * @param serenityError		details of the reason for this failure
	 * @param msg				message of the reason for this failure
	 */
	public ForbiddenOperationException(SerenityError serenityError, String msg) {
		super(Status.FORBIDDEN, msg);
		this.serenityError = Preconditions.checkNotNull(serenityError);
	}

	/**
	 * Construct a new ForbiddenOperationException with a status code of FORBIDDEN (403)
	 * @param serenityError		details of the reason for this failure
	 * @param cause				the cause of this exception
	 */
	public ForbiddenOperationException(SerenityError serenityError, Throwable cause) {
		super(Status.FORBIDDEN, cause);
		this.serenityError = Preconditions.checkNotNull(serenityError);
	}

	/**
	 * Construct a new ForbiddenOperationException with a status code of FORBIDDEN (403)
	 * @param serenityError		details of the reason for this failure
	 * @param msg				message of the reason for this failure
	 * @param cause				the cause of this exception
	 */
	public ForbiddenOperationException(SerenityError serenityError, String msg, Throwable cause) {
		super(Status.FORBIDDEN, msg, cause);
		this.serenityError = Preconditions.checkNotNull(serenityError);
	}

	/**
	 * SerenityError contains both an error code and
	 * an optional message describing the reason for this failure.
	 * By including this information, we can provide the client
	 * a more meaning message than a simple HTTP status code like 500.
	 * @return	a SerenityError object
	 */
	public SerenityError getSerenityError() {
		return this.serenityError;
	}

}
