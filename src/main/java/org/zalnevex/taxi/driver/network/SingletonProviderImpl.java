package org.zalnevex.taxi.driver.network;

/** The application-wide instance that SingletonProvider.getInstance() creates; it adds nothing. */
class SingletonProviderImpl extends SingletonProvider {
}
