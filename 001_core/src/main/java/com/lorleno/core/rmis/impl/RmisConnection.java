/*
 * Frames messages over one non-blocking socket channel, each with a 4-byte little-endian length
 * prefix. write builds the framed buffer and, when the socket buffer is full, waits on a selector
 * borrowed from SelectorFactory until the channel is writable again. read parses frames out of the
 * shared receive buffer bb, refilling it through readPri, and returns null when no whole message
 * is ready, keeping any partial frame in bb for the next call. When built with a server, the
 * connection is kept in that server's map under its id, which setId and close keep up to date.
 */
package com.lorleno.core.rmis.impl;

import com.lorleno.core.IAttachmentCache;
import com.lorleno.core.rmis.IRmisConnection;
import com.lorleno.core.utils.attach.AttachmentCacheForCreateTimeOut;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.UUID;

/**
 * Connection over a non-blocking socket channel.<br/>
 * Every message is sent with a 4-byte little-endian length prefix.
 */
public class RmisConnection implements IRmisConnection {

	/**
	 * write timeout in ms
	 */
	private static final long WriteTimeOut = 3 * 1000;

	/**
	 * Writes lock on this channel while read locks on the connection itself, so one write and one
	 * read can run at the same time.
	 */
	private final SocketChannel channel;

	/**
	 * Kept in read mode between calls: position to limit holds bytes received but not yet
	 * consumed; it is replaced by a larger buffer when a partial frame does not fit.
	 */
	private ByteBuffer bb = ByteBuffer.allocate(100 * 1024);

	private String id;

	private RmisServer rmisServer;

	private boolean close;

	public RmisConnection(SocketChannel channel, RmisServer rmisServer) {
		this(channel, UUID.randomUUID().toString());
		this.rmisServer = rmisServer;
	}

	public RmisConnection(SocketChannel channel, String id) {
		this.channel = channel;
		this.id = id;
		// Flipping the empty buffer leaves nothing remaining, so the first read goes straight to
		// readPri.
		bb.flip();
	}

	public void write(byte[] data) throws IOException {
		int length = data.length;
		byte[] b = toBytes(length);
		// Prefix plus payload, e.g. a 10-byte message becomes a 14-byte buffer.
		ByteBuffer bb = ByteBuffer.allocate(length + 4);
		bb.put(b);
		bb.put(data);
		bb.flip();
		synchronized (channel) {
			SelectionKey key = null;
			Selector writeSelector = null;
			// Counts zero-byte writes in a row; any write of at least one byte resets it to zero.
			int attempts = 0;
			try {
				while (bb.hasRemaining()) {
					int len = channel.write(bb);
					attempts++;
					if (len < 0) {
						throw new EOFException();
					}
					if (len == 0) {
						// the socket buffer is full, wait until the channel is writable again
						if (writeSelector == null) {
							writeSelector = SelectorFactory.getSelector();
							if (null == writeSelector) {
								continue;
							}
						}
						key = channel.register(writeSelector,
								SelectionKey.OP_WRITE);
						// A select that finds the channel writable takes back the attempt counted
						// by the zero-byte write; after three zero-byte writes each followed by a
						// 3 s timeout, attempts is 3 and the write fails, about 9 s in all.
						if (writeSelector.select(WriteTimeOut) == 0) {
							if (attempts > 2)
								throw new IOException("Client disconnected");
						} else
							attempts--;
					} else {
						attempts = 0;
					}
				}
			} finally {
				// The cancelled key is flushed out of the selector by selectNow before the
				// selector goes back to the pool for reuse.
				if (key != null) {
					key.cancel();
					key = null;
				}
				if (writeSelector != null) {
					writeSelector.selectNow();
					SelectorFactory.returnSelector(writeSelector);
				}
			}
		}
	}

	/**
	 * Least significant byte first: 300 (0x12C) gives 0x2C, 0x01, 0, 0.
	 */
	private byte[] toBytes(int length) {
		byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) ((length >> (8 * i)) & 0xff);
		}
		return b;
	}

	/**
	 * Masking with 0xff stops sign extension, so byte 0x80 adds 128, not -128.
	 */
	private int toInteger(byte[] bytes) {
		int r = 0;
		for (int i = 0; i < bytes.length; i++) {
			r += (bytes[i] & 0xff) << (8 * i);
		}
		return r;
	}

	/**
	 * Read calls in a row that ended with an incomplete frame; reset when a whole message is
	 * returned, and above 100 read throws.
	 */
	private int errorCount = 0;

	public byte[] read() throws IOException {
		synchronized (this) {
			int remaining = bb.remaining();
			if (remaining >= 4) {
				byte[] l = new byte[4];
				bb.get(l);
				int length = toInteger(l);
				if (length <= 0) {
					throw new IOException();
				}
				// the array grows with the bytes that actually arrive
				byte[] data = new byte[Math.min(length, bb.capacity())];
				int index = 0;
				do {
					remaining = bb.remaining();
					// The rest of the message is already in bb: size data to the full length, copy
					// it and return.
					if (remaining >= length - index) {
						data = grow(data, length, length);
						bb.get(data, index, length - index);
						errorCount = 0;
						return data;
					}
					// Otherwise take everything bb holds and let readPri fetch more; the loop ends
					// when the channel has nothing more to give.
					data = grow(data, index + remaining, length);
					bb.get(data, index, remaining);
					index += remaining;
				} while (readPri(bb));
				if (errorCount++ > 100) {
					throw new IOException("协议解析错误,非法请求");
				}
				System.err.println("协议异常出现：index：\t" + index + "\tlength:\t"
						+ length);
				// put the partly read message back so it can be read again later
				remaining = bb.remaining();
				byte[] b = new byte[remaining];
				bb.get(b);
				if (4 + index + remaining > bb.capacity()) {
					bb = ByteBuffer.allocate(4 + index + remaining);
				}
				bb.clear();
				bb.put(l);
				if (index > 0) {
					bb.put(data, 0, index);
				}
				bb.put(b);
				bb.flip();
				return null;
			} else {
				// Fewer than 4 bytes: return null when the channel delivers nothing, else parse
				// again with the bytes now in bb.
				if (!readPri(bb))
					return null;
				return read();
			}
		}
	}

	/**
	 * Doubles data, jumping straight to length once data is above half of it, never below needed
	 * or above length: length 300000, data 102400, needed 150000 gives 204800.
	 */
	private byte[] grow(byte[] data, int needed, int length) {
		if (data.length >= needed) {
			return data;
		}
		int size = data.length > length / 2 ? length : data.length * 2;
		size = Math.max(needed, size);
		return Arrays.copyOf(data, Math.min(size, length));
	}

	/**
	 * Moves unread bytes to the front, appends what the channel has and flips back to read mode;
	 * returns true only when bytes arrived, and end of stream throws EOFException.
	 */
	protected boolean readPri(ByteBuffer bb) throws IOException {
		trimByteBuffer(bb);
		int n = channel.read(bb);
		bb.flip();
		if (n < 0) {
			throw new EOFException();
		}
		return n > 0;
	}

	/**
	 * Leaves bb in write mode with the unread bytes copied to its start through a temporary array.
	 */
	private void trimByteBuffer(ByteBuffer bb) {
		int remaining = bb.remaining();
		if (remaining > 0) {
			byte[] b = new byte[remaining];
			bb.get(b);
			bb.clear();
			bb.put(b);
		} else {
			bb.clear();
		}
	}

	/**
	 * An IOException while closing the channel is printed, not thrown.
	 */
	public void close() {
		close = true;
		if (null != rmisServer) {
			rmisServer.map.remove(getId());
		}
		try {
			channel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	/**
	 * A null id is ignored; with a server, the map entry moves from the old id to the new one so
	 * getConnection finds it under the new id.
	 */
	public void setId(String id) {
		if (null == id) {
			return;
		}
		if (null != rmisServer) {
			rmisServer.map.remove(getId());
			rmisServer.map.put(id, this);
		}
		this.id = id;
	}

	public boolean isClosed() {
		return close;
	}

	/**
	 * Each connection has its own attachment cache; the methods below only pass their arguments
	 * through to it.
	 */
	private final IAttachmentCache cache = new AttachmentCacheForCreateTimeOut();

	public Object putAttachment(String attachmentName, Object attachment,
			long timeOut) {
		return cache.putAttachment(attachmentName, attachment, timeOut);
	}

	public Object putAttachment(String attachmentName, Object attachment) {
		return cache.putAttachment(attachmentName, attachment);
	}

	public Object getAttachment(String attachmentName) {
		return cache.getAttachment(attachmentName);
	}

	public <T> T putAttachment(Class<T> c, T t, long timeOut) {
		return cache.putAttachment(c, t, timeOut);
	}

	public <T> T putAttachment(Class<T> c, T t) {
		return cache.putAttachment(c, t);
	}

	public <T> T getAttachment(Class<T> c) {
		return cache.getAttachment(c);
	}

}
