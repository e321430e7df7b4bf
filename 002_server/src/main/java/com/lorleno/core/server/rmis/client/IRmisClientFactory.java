/*
 * Creates a client-side instance of a service interface from its class.
 */
package com.lorleno.core.server.rmis.client;

public interface IRmisClientFactory {
    <T> T instanceService(Class<T> serviceClass);
}
