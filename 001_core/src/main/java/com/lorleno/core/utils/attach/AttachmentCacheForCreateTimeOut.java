/*
 * Holds attachments in two concurrent maps, one keyed by name and one by Class, with plain get and
 * put on each. The timed puts also start a TimerTask that removes the key after its delay, so the
 * entry expires a fixed time after being stored.
 */
package com.lorleno.core.utils.attach;

import com.lorleno.core.IAttachmentCache;
import com.lorleno.core.utils.timer.TimerTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentCacheForCreateTimeOut implements IAttachmentCache {

	private final Map<String, Object> map = new ConcurrentHashMap<String, Object>();
	private final Map<Class<?>, Object> mapc = new ConcurrentHashMap<Class<?>, Object>();

	/**
	 * Returns the previous value under that name or null; a timeOut of zero or less stores the
	 * entry with no expiry. ConcurrentHashMap rejects null names and values.
	 */
	public Object putAttachment(String attachmentName, Object attachment,
			final long timeOut) {
		Object o = map.put(attachmentName, attachment);
		if (timeOut > 0) {
			TimerTask<String, Void> task = new TimerTask<String, Void>() {

				@Override
				protected long delay() {
					return timeOut;
				}

				@Override
				protected Void doInBackground(String... params) throws Throwable {
					// Removes by key, not value, so an entry stored later under the same name is
					// dropped too when this older timer fires.
					String name = params[0];
					map.remove(name);
					return null;
				}
			};
			task.execute(attachmentName);
		}
		return o;
	}

	public Object putAttachment(String attachmentName, Object attachment) {
		return map.put(attachmentName, attachment);
	}

	public Object getAttachment(String attachmentName) {
		return map.get(attachmentName);
	}

	@SuppressWarnings("unchecked")
	public <T> T putAttachment(final Class<T> c, T t, final long timeOut) {
		Object o = mapc.put(c, t);
		if (timeOut > 0) {
			TimerTask<Class<T>, Void> task = new TimerTask<Class<T>, Void>() {

				@Override
				protected long delay() {
					return timeOut;
				}

				@Override
				protected Void doInBackground(Class<T>... params)
						throws Throwable {
					Class<T> name = params[0];
					mapc.remove(name);
					return null;
				}
			};
			task.execute(c);
		}
		return (T) o;
	}

	@SuppressWarnings("unchecked")
	public <T> T putAttachment(Class<T> c, T t) {
		return (T) mapc.put(c, t);
	}

	public <T> T getAttachment(Class<T> c) {
		return (T) mapc.get(c);
	}

}
