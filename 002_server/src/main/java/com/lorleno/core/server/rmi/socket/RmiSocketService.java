/*
 * Non-blocking socket server: a single selector thread accepts connections, reads framed requests,
 * and passes each complete frame to a thread pool. Bytes are gathered per connection as ISO-8859-1
 * text so one character equals one byte, and leftovers are kept as the selection key's attachment
 * until the frame is complete. Each pool task runs SocketRmi.handle and writes a length-prefixed
 * reply back on the same channel. The constructor starts the thread, so the port is bound once it
 * returns.
 */
package com.lorleno.core.server.rmi.socket;

import com.lorleno.core.client.RmiSocketClient;
import com.lorleno.core.utils.thread.AsyncTask;
import com.lorleno.core.utils.thread.BaseThreadPool;
import com.lorleno.core.utils.thread.IThreadPool;
import com.lorleno.core.utils.thread.WaitingQueueToBigException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * 基于NIO的Socket请求服务.<br/>
 * 请求格式: 10位长度(内容按utf8编码后的字节数) + 1位分隔符 + 内容, 内容交给线程池处理.<br/>
 */
public final class RmiSocketService {

    private IThreadPool handlerPool;
    private long maxFreeTime = 3600000l;

    public RmiSocketService(int port) throws IOException {
		handlerPool = new BaseThreadPool(500, maxFreeTime);
        ServiceThread serviceThread = new ServiceThread(port);
        serviceThread.start();
        handlerPool.setMaxWaitingQueue(6000000);
    }

    public synchronized void setMaxThreadPoolCount(int max) {}

    /**
     * 监听端口并分发连接事件的线程
     */
    class ServiceThread extends Thread {
        private ServerSocketChannel ss;
        private Selector selector;
        private final int port;

        /**
         * Binding happens here, in the caller's thread, so a port that cannot be bound fails the
         * RmiSocketService constructor before any thread starts.
         */
        ServiceThread(int port) throws IOException {
            this.port = port;
            initServiceSocket();
        }

        /**
         * 初始化ServerSocket
         */
        private void initServiceSocket() throws IOException {
            // Clears any earlier channel and selector; on failure the partly opened ones are
            // closed before rethrowing.
            close();
            try {
                // open the selector and the socket
                selector = Selector.open();
                ss = ServerSocketChannel.open();
                ss.configureBlocking(false);
                ss.socket().setReuseAddress(true);
                ss.socket().bind(new InetSocketAddress(port));//设置ServerSocket的端口
                ss.register(selector, SelectionKey.OP_ACCEPT); //利用selector处理请求
            } catch (IOException e) {
                close();
                throw e;
            }
        }

        private void close() {
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (selector != null) {
                try {
                    selector.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Closing the selector first wakes a blocked select() so the thread does not stay parked
         * in it.
         */
        public void interrupt() {
            close();
            super.interrupt();
        }

        public void run() {
            while(!isInterrupted()) {
                try {
                    while (selector.select() > 0) {
                        Set<SelectionKey> readyKeys = selector.selectedKeys();
                        Iterator<SelectionKey> it = readyKeys.iterator();
                        SelectionKey readyKey;
                        while (it.hasNext()) {
                            readyKey = it.next();
                            // The selector never removes keys from its selected set itself;
                            // without this each key would be handled again on the next pass.
                            it.remove();
                            try {
                                if (readyKey.isAcceptable()) {
                                    execute(readyKey, (ServerSocketChannel) readyKey.channel());
                                } else if (readyKey.isReadable()) {
                                    executeDo(readyKey, (SocketChannel) readyKey.channel());
                                }else if (readyKey.isWritable()) {
									executeW(readyKey, (SocketChannel) readyKey.channel());
								}
                            }catch (Exception e) {
                                e.printStackTrace();
                                readyKey.channel().close();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // 测试
        private volatile int writeCount = 0;
		/**
		 * 系统每检测到一次可写状态，就会调用该方法。
		 * @param readyKey
		 * @param channel
		 * @throws IOException
		 */
		private void executeW(SelectionKey readyKey, final SocketChannel channel)
				throws IOException {
			String result = (String) readyKey.attach(null);
			if (result != null) {
				ByteBuffer buffer = ByteBuffer.wrap(result.getBytes("utf8"));
				channel.write(buffer);
				System.out.println("write");
			}else {
				String x = new StringBuilder().append("write count:").append(writeCount++).toString();
				ByteBuffer buffer = ByteBuffer.wrap(x.getBytes("utf8"));
				channel.write(buffer);
				System.out.println(x);
			}
		}

		private void executeDo(SelectionKey readyKey, SocketChannel channel) throws IOException {
			// Takes whatever is readable now and clears the stored attachment, then prefixes any
			// unfinished text left by an earlier read.
			String readStr = readLength(channel, 1024);
			Object attach = readyKey.attach(null);
			if (attach != null && attach instanceof String) {
				readStr = (String) attach + readStr;
			}
			int length;
			String remainStr = readStr;
			// Frame layout is a 10 digit length, one separator, then that many bytes. For
			// 0000000005&hello the length is 5 and the text has 16 chars; 5 <= 16 - 11, so hello
			// is the payload and any rest loops again.
			while (10 < remainStr.length() ) {
				if ((length=Integer.valueOf(remainStr.substring(0, 10))) <= remainStr.length() - 11) {
					// Turning the one-char-per-byte text back into bytes and decoding as UTF-8
					// recovers multi-byte characters, which is why the length counts bytes.
					final String str = new String(remainStr.substring(11, 11 + length).getBytes("ISO-8859-1"), "utf8");
					AsyncTask<Object, Void> task = new AsyncTask<Object, Void>() {

						@Override
						protected Void doInBackground(Object... params) throws Throwable {
							String str = (String) params[0];
							SocketChannel channel = (SocketChannel) params[1];
							result(str, channel);
							return null;
						}

						private void result(final String str,
								final SocketChannel channel) throws IOException {
							// 请求中含有密码, 只记录长度
							System.out.println(new Date().toString() + ":\t" + str.length());
						    String result = SocketRmi.handle(str);
							result = RmiSocketClient.getRmiSocketLength(result) + "&" + result;
							ByteBuffer buffer = ByteBuffer.wrap(result.getBytes("utf8"));
							// 同一连接的回复逐个写完
							synchronized (channel) {
								while (buffer.hasRemaining()) {
									channel.write(buffer);
								}
							}
						}
					};
					task.setParams(new Object[]{str, channel});
					try {
						handlerPool.putTask(task);
					} catch (WaitingQueueToBigException e) {
						e.printStackTrace();
					}
					remainStr = remainStr.substring(11 + length);
				}else {
					// Length known but payload incomplete: keep everything, header included, for
					// the next read.
					readyKey.attach(remainStr);
					return;
				}
			}
			// 不足10位的长度头留到下次读取
			readyKey.attach(remainStr);
		}

		private String readLength(SocketChannel channel, int buffLength) throws IOException,
				UnsupportedEncodingException {
			ByteBuffer bb = ByteBuffer.allocate(buffLength);
			StringBuilder str = new StringBuilder();
			int count = 0;
			int i;
			// Stops when no more bytes are ready (0) or the peer has closed (-1).
			while ((i=channel.read(bb))>0) {
				count++;
				bb.flip();
				byte[] bs = new byte[i];
			    bb.get(bs);
			    // 一个字节一个字符, 消息收齐后再按utf8解码
			    str.append(new String(bs, "ISO-8859-1"));
			    bb.clear();
			}
			// No bytes on a read-ready key, including end of stream, raises an error so run()
			// closes the channel.
			if (count == 0) {
				throw new IOException("read data is null");
			}
			return str.toString();
		}

        private void execute(SelectionKey readyKey, ServerSocketChannel serverSocketChannel) throws IOException {
            SocketChannel socketChannel = serverSocketChannel.accept();//接受连接
            // A channel must be non-blocking before it can be registered with a selector; new
            // connections are only watched for reads.
            socketChannel.configureBlocking(false);
            socketChannel.register(selector, SelectionKey.OP_READ); //读取
        }
    }
}
