/*
 * Declares a cache of attachments keyed either by string or by class. Each key type has a put with
 * a ttl, a put without one, and a lookup.
 */
package com.lorleno.core;

public interface IAttachmentCache {
	public Object putAttachment(final String key, final Object value,
			final long ttl);

	public Object putAttachment(final String key, final Object value);

	public Object getAttachment(final String key);

	/**
	 * Class keys keep the value and its result typed as T.
	 */
	public <T> T putAttachment(final Class<T> key, final T value, final long ttl);

	public <T> T putAttachment(final Class<T> key, final T value);

	public <T> T getAttachment(final Class<T> key);
}
