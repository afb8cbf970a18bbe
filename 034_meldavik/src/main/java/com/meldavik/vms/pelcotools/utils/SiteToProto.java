/*
 * Builds the gRPC Site message, with its password decrypted, from a stored site record, and wraps
 * it in a Change message whose message id is the site id.
 */
package com.meldavik.vms.pelcotools.utils;

import com.google.common.base.Preconditions;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.grpc.Change;
import com.meldavik.vms.pelcotools.grpc.Site;

public class SiteToProto {

	private SiteToProto() { }
	
	public static Site toProto(SiteDbObject siteDbObject, String authToken) {
		// Throws IllegalStateException when the record has no site id, because the id is sent as a
		// string.
		Preconditions.checkState(siteDbObject.getSiteId().isPresent());
		// The password goes out decrypted through CryptoService, and a missing server version is
		// sent as an empty string.
		return Site.newBuilder().setAlias(siteDbObject.getAlias()).setId(String.valueOf(siteDbObject.getSiteId().get()))
				.setHost(siteDbObject.getHost().toString()).setUsername(siteDbObject.getUserName())
				.setPassword(CryptoService.INSTANCE.getDecryptedPassword(siteDbObject.getPassword()))
				.setPort(siteDbObject.getPort()).setType(siteDbObject.getType())
                .setState(siteDbObject.getState())
                .setInvalidCertWarning(siteDbObject.isWarnInvalidCert())
				.setVersion(siteDbObject.getServerVersion().orElse(""))
				.build();
	}
			
	public static Change toChangeProto(SiteDbObject siteDbObject, Change.Type operationType, String authToken) {
		// The site id is read here before toProto runs, so an absent id fails at this get() call.
		return Change.newBuilder()
				.setMsgId(siteDbObject.getSiteId().get().toString())
				.setSite(toProto(siteDbObject, authToken))
			  	.setType(operationType).build();
	}
}
