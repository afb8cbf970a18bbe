package com.meldavik.vms.http.api;

import com.meldavik.vms.util.crypto.CertificateAndKey;

import javax.servlet.Servlet;

import org.joda.time.DateTime;

/**
 * Servlets and static content are mounted under the host's base context with contextName appended.
 * replaceCertificate and resetToSelfSignedCert swap the one current certificate, and
 * getCertificate, getCertificateExpiration and containsUserCertificate report on it.
 */
public interface HttpContentHost
{
	/**
	 * Adds a servlet to the servlet handler for the content host
	 * @param contextName the name that will be appended to the base context
	 * @param servlet the servlet that should be added
	 */
	public void addServlet(String contextName, Servlet servlet);

	/**
	 * Adds static content to the public directory specified
	 * @param publicDirectory The file location of the static content resources
	 * @param contextName The additional name for the resource
	 */
	public void addStaticContent(String publicDirectory, String contextName);

	/**
	 * Replaces the user certificate with the provided certificate
	 * @param certificate the new certificate
	 */
	public void replaceCertificate(CertificateAndKey certificate);
	
    /**
     * Gets cert currently being used
     * @return the certificate in use
     */
    public CertificateAndKey getCertificate();

	/**
	 * Sets certificate to default self-signed cert
	 * @return whether the reset succeeded
	 */
	public boolean resetToSelfSignedCert();

	/**
	 * Get the expiration of the server's certificate.
	 * @return DateTime - datetime the certificate expires
	 */
	public DateTime getCertificateExpiration();

	/**
	 * True if a certificate other than the default certificate is in use.
	 * @return boolean
	 */
	boolean containsUserCertificate();
}
