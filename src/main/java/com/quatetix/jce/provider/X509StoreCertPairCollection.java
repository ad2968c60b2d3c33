package com.quatetix.jce.provider;

import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Selector;
import org.bouncycastle.x509.X509CollectionStoreParameters;
import org.bouncycastle.x509.X509StoreParameters;
import org.bouncycastle.x509.X509StoreSpi;

import java.util.Collection;

/**
 * An <code>X509StoreSpi</code> implementation for certificate pairs, which
 * are e.g. used for cross certificates. The certificate pairs are held in a
 * collection supplied by a <code>X509CollectionStoreParameters</code>
 * instance given to the engine init method.
 * 
 * @see org.bouncycastle.x509.X509CollectionStoreParameters
 */
public class X509StoreCertPairCollection extends X509StoreSpi
{
	/**
	 * Null until engineInit, so engineGetMatches before initialization throws
	 * NullPointerException.
	 */
	private CollectionStore _store;

	public X509StoreCertPairCollection()
	{
	}

	/**
	 * Initializes this <code>X509StoreSpi</code> instance with the given
	 * parameters.
	 * 
	 * @param params
	 *            A <code>X509CollectionStoreParameters</code> object used to
	 *            get the certificate pairs.
	 * @exception IllegalArgumentException
	 *                if the given parameters are inappropriate.
	 * @see org.bouncycastle.x509.X509CollectionStoreParameters
	 */
	public void engineInit(X509StoreParameters params)
	{
		// Any other parameter type, including null, is rejected here.
		if (!(params instanceof X509CollectionStoreParameters))
		{
			throw new IllegalArgumentException(
					"Initialization parameters must be an instance of "
							+ X509CollectionStoreParameters.class.getName() + ".");
		}

		_store = new CollectionStore(((X509CollectionStoreParameters) params)
				.getCollection());
	}

	/**
	 * Returns a <code>Collection</code> of matching certificate pairs in the
	 * store.
	 * 
	 * @param selector
	 *            The <code>Selector</code> which can be used to find matches
	 *            in the collection.
	 * @return A collection of certificate pairs found in the store that match
	 *         the given selector.
	 */
	public Collection engineGetMatches(Selector selector)
	{
		// Matching is delegated to CollectionStore over the collection supplied at initialization.
		return _store.getMatches(selector);
	}
}
