/*
 * Lazily creates one SingletonProviderImpl, keeps it on the application instance, and returns it;
 * synchronized so concurrent first calls create only one.
 */
package org.zalnevex.taxi.driver.network;

import org.zalnevex.taxi.driver.CustomApplication;

public abstract class SingletonProvider {
    public static synchronized SingletonProvider getInstance() {
        if (CustomApplication.instance.singletonProvider == null)
            CustomApplication.instance.singletonProvider = new SingletonProviderImpl();

        return CustomApplication.instance.singletonProvider;
    }
}
