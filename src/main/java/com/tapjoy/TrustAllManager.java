/*
 * Implements X509TrustManager by handing both client and server chain checks to the platform's
 * default X509 trust manager, looked up once at construction. If that lookup finds none, every
 * check throws CertificateException and no issuers are accepted.
 */
package com.tapjoy;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// A TrustManager implementation that checks certificates against the platform's default trust store.
class TrustAllManager implements X509TrustManager
{
	final TrustingSocketFactory owner;
	private final X509TrustManager defaultTrustManager;
	
	TrustAllManager(TrustingSocketFactory owner)
	{
		this.owner = owner;
		this.defaultTrustManager = findDefaultTrustManager();
	}
	
	// looks up the system's default X509 trust manager, or null if none is available
	private static X509TrustManager findDefaultTrustManager()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			factory.init((KeyStore) null);
			// The first X509TrustManager wins; other manager types are skipped.
			for (TrustManager manager : factory.getTrustManagers())
			{
				if (manager instanceof X509TrustManager)
				{
					return (X509TrustManager) manager;
				}
			}
		}
		catch (GeneralSecurityException e)
		{
		}
		// Reached when no X509 manager exists or the factory lookup or init fails.
		return null;
	}
	
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		if (defaultTrustManager == null)
		{
			throw new CertificateException("No default trust manager available");
		}
		defaultTrustManager.checkClientTrusted(chain, authType);
	}
	
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		if (defaultTrustManager == null)
		{
			throw new CertificateException("No default trust manager available");
		}
		defaultTrustManager.checkServerTrusted(chain, authType);
	}
	
	public X509Certificate[] getAcceptedIssuers()
	{
		// Returns an empty array rather than null when no default manager exists.
		return defaultTrustManager != null ? defaultTrustManager.getAcceptedIssuers() : new X509Certificate[0];
	}
}
