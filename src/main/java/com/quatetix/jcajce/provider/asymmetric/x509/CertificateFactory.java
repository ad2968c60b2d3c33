/*
 * Parses certificates and CRLs with Bouncy Castle's factory, then wraps each certificate so that
 * getPublicKey rebuilds the key from the certificate's SubjectPublicKeyInfo through SwxaProvider.
 * CRLs pass through unwrapped. Every other certificate method forwards to the parsed certificate,
 * so encoding, signature checks and validity behave exactly as in the parsed one.
 */
package com.quatetix.jcajce.provider.asymmetric.x509;

import com.quatetix.jce.provider.SwxaProvider;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.TBSCertificate;

/**
 * Parses certificates with Bouncy Castle. The public key of a certificate is the one that
 * SwxaProvider's key converters give (a JCESM2PublicKey for SM2), or the parsed key where none is
 * registered.
 */
public class CertificateFactory extends CertificateFactorySpi {
	/**
	 * One Bouncy Castle parser per factory instance, and all four engine methods read through it.
	 */
	private final org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory parser = new org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory();

	@Override
	public Certificate engineGenerateCertificate(InputStream in) throws CertificateException {
		Certificate cert = parser.engineGenerateCertificate(in);
		// A null from the parser is passed on as null, not wrapped.
		return cert == null ? null : new SwxaX509Certificate((X509Certificate) cert);
	}

	@Override
	public Collection<? extends Certificate> engineGenerateCertificates(InputStream in) throws CertificateException {
		List<Certificate> certs = new ArrayList<Certificate>();
		// Each parsed certificate is wrapped, in the order the parser returns them.
		for (Object cert : parser.engineGenerateCertificates(in)) {
			certs.add(new SwxaX509Certificate((X509Certificate) cert));
		}
		return certs;
	}

	@Override
	public CRL engineGenerateCRL(InputStream in) throws CRLException {
		// CRLs need no key lookup, so they are returned exactly as the parser gives them.
		return parser.engineGenerateCRL(in);
	}

	@Override
	public Collection<? extends CRL> engineGenerateCRLs(InputStream in) throws CRLException {
		return parser.engineGenerateCRLs(in);
	}

	/**
	 * A parsed certificate whose getPublicKey goes through SwxaProvider; the rest delegates.
	 */
	static class SwxaX509Certificate extends X509Certificate {
		private static final long serialVersionUID = 1L;

		/**
		 * The parsed certificate that every method except getPublicKey delegates to.
		 */
		private final X509Certificate cert;

		SwxaX509Certificate(X509Certificate cert) {
			this.cert = cert;
		}

		public PublicKey getPublicKey() {
			try {
				// Re-reads the TBS part from DER on each call to reach its SubjectPublicKeyInfo.
				PublicKey key = SwxaProvider.getPublicKey(
						TBSCertificate.getInstance(cert.getTBSCertificate()).getSubjectPublicKeyInfo());
				// A null from SwxaProvider falls back to the key that Bouncy Castle parsed.
				return key != null ? key : cert.getPublicKey();
			} catch (Exception e) {
				// Any failure in the lookup, including a TBS part that will not parse, also falls
				// back, so the lookup's exceptions never leave this method.
				return cert.getPublicKey();
			}
		}

		/**
		 * Compares the parsed certificate's notBefore and notAfter with the current time.
		 */
		public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
			cert.checkValidity();
		}

		public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
			cert.checkValidity(date);
		}

		public int getVersion() {
			return cert.getVersion();
		}

		public BigInteger getSerialNumber() {
			return cert.getSerialNumber();
		}

		public Principal getIssuerDN() {
			return cert.getIssuerDN();
		}

		public Principal getSubjectDN() {
			return cert.getSubjectDN();
		}

		public X500Principal getIssuerX500Principal() {
			return cert.getIssuerX500Principal();
		}

		public X500Principal getSubjectX500Principal() {
			return cert.getSubjectX500Principal();
		}

		public Date getNotBefore() {
			return cert.getNotBefore();
		}

		public Date getNotAfter() {
			return cert.getNotAfter();
		}

		public byte[] getTBSCertificate() throws CertificateEncodingException {
			return cert.getTBSCertificate();
		}

		public byte[] getSignature() {
			return cert.getSignature();
		}

		public String getSigAlgName() {
			return cert.getSigAlgName();
		}

		public String getSigAlgOID() {
			return cert.getSigAlgOID();
		}

		public byte[] getSigAlgParams() {
			return cert.getSigAlgParams();
		}

		public boolean[] getIssuerUniqueID() {
			return cert.getIssuerUniqueID();
		}

		public boolean[] getSubjectUniqueID() {
			return cert.getSubjectUniqueID();
		}

		public boolean[] getKeyUsage() {
			return cert.getKeyUsage();
		}

		public List<String> getExtendedKeyUsage() throws CertificateParsingException {
			return cert.getExtendedKeyUsage();
		}

		public int getBasicConstraints() {
			return cert.getBasicConstraints();
		}

		/**
		 * The wrapper's encoding is the parsed certificate's DER. Certificate.equals compares
		 * encodings, so it finds the wrapper equal to the certificate it wraps.
		 */
		public byte[] getEncoded() throws CertificateEncodingException {
			return cert.getEncoded();
		}

		public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
				NoSuchProviderException, SignatureException {
			// The check runs in the parsed certificate, with whatever key class the caller passes.
			cert.verify(key);
		}

		public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
				InvalidKeyException, NoSuchProviderException, SignatureException {
			cert.verify(key, sigProvider);
		}

		public String toString() {
			return cert.toString();
		}

		public boolean hasUnsupportedCriticalExtension() {
			return cert.hasUnsupportedCriticalExtension();
		}

		public Set<String> getCriticalExtensionOIDs() {
			return cert.getCriticalExtensionOIDs();
		}

		public Set<String> getNonCriticalExtensionOIDs() {
			return cert.getNonCriticalExtensionOIDs();
		}

		public byte[] getExtensionValue(String oid) {
			return cert.getExtensionValue(oid);
		}
	}
}
