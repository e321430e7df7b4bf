/*
 * Client-side factory that hands out proxies for service interfaces and turns each proxied call
 * into a remote request over one RmisOOClient logged in with the given credentials. A call
 * registers a Cache under its request id in the shared waiting map, sends the request, and blocks
 * on that Cache. It wakes when the network listener fills the Cache with a response, an exception
 * or a timeout, or when the client's timeout elapses. The calling thread and the listener meet
 * only through the waiting map and the Cache monitor. Database connections for local use come from
 * DBPool.
 */
package com.lorleno.core.server.rmis.client;

import com.lorleno.core.rmis.javaoo.IRmisOO;
import com.lorleno.core.rmis.javaoo.IRmisOOClient;
import com.lorleno.core.rmis.javaoo.IRmisOOConnection;
import com.lorleno.core.rmis.javaoo.IRmisOOServer;
import com.lorleno.core.rmis.javaoo.impl.RmisOOClient;
import com.lorleno.core.server.db.DBPool;
import com.lorleno.core.server.rmis.RmisResponseSerializable;
import com.lorleno.core.server.service.ServiceFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * RMI客户端工厂类，用于利用远程注解代理实例化Service接口 <br>
 * 例如： <code>RmisClientFactory factory = new RmisClientFactory(serverAddress, port, new LoginRequest(userName, password));   
 * DaoUserService service = factory.instanceService(DaoUserService.class);</code>
 */
public class RmisClientFactory extends ServiceFactory implements IRmisClientFactory {

    private final String                    serverAddress;

    private final int                       port;

    private final LoginRequest              user;

    private IRmisOOClient<LoginRequest>     client;

    /**
     * Holds pending calls keyed by request id. Every access is synchronized on the map, because
     * calling threads add and remove entries while the listener thread removes them when replies
     * arrive.
     */
    private final Map<String, Cache>        waiting = new HashMap<String, Cache>();

    public RmisClientFactory(String serverAddress,
                             int port,
                             LoginRequest user){
        super();
        this.serverAddress = serverAddress;
        this.port = port;
        this.user = user;
        initClient();
    }

    @SuppressWarnings("unchecked")
    protected void initClient() {
        // Built once in the constructor; this client's getTimeOut() is later used as the wait, in
        // milliseconds, for each call.
        client = new RmisOOClient(serverAddress, port, 10000L);
        client.setListener(new IRmisOOServer.IRmisOOListener<IRmisOO, RmisResponseSerializable>() {

            @Override
            public RmisResponseSerializable recv(IRmisOO data,
                                                 IRmisOOConnection conn) throws Throwable {
                // Only responses complete a call; other incoming objects are ignored, and the
                // listener never answers back.
                if (data instanceof RmisResponseSerializable) {
                    Cache cache = removeCache(( (RmisResponseSerializable) data ).getRequestId());
                    cache.response = ( (RmisResponseSerializable) data ).getResponse();
                    notifyCache(cache);
                }
                return null;
            }

            @Override
            public void receipt(IRmisOO obj, IRmisOOConnection conn) {

            }

            @Override
            public void receiptException(IRmisOO obj,
                                         Throwable e,
                                         IRmisOOConnection conn) {
                // Finds the pending call by the id of the object that failed to send, so that its
                // calling thread rethrows the error.
                Cache cache = removeCache(obj.getId());
                cache.exception = e;
                notifyCache(cache);
            }

            @Override
            public void timeOut(IRmisOO obj, IRmisOOConnection conn) {
                // Marks the call as timed out, so the caller throws SocketTimeoutException even
                // though it was woken.
                Cache cache = removeCache(obj.getId());
                cache.outTime = true;
                notifyCache(cache);
            }

            private void notifyCache(Cache cache) {
                // done is set under the Cache monitor before notify, so a caller that has not yet
                // started waiting sees done and skips the wait instead of missing the signal.
                synchronized (cache) {
                    cache.done = true;
                    cache.notify();
                }
            }

            private Cache removeCache(String id) {
                Cache c = null;
                synchronized (waiting) {
                    c = waiting.remove(id);
                }
                // the call has already ended: what comes late goes to a cache no one reads
                return null == c ? new Cache() : c;
            }

        });
        // These credentials are what the server checks through its login.
        client.setUser(user);
    }

    @Override
    protected InvocationHandler getInvocationHandler(Class<?> c) {
        // Each service interface gets its own handler, bound to that interface class.
        return new BaseInvocationHandler(c);
    }

    final class BaseInvocationHandler implements InvocationHandler {
        private Class<?> c;

        BaseInvocationHandler(Class<?> c){
            super();
            this.c = c;
        }

        @Override
        public Object invoke(Object proxy,
                             Method method,
                             Object[] args) throws Throwable {
            // Carries the interface, method name, parameter types and arguments; its random id is
            // the key of the waiting entry.
            RmisRequestSerializable rrs = new RmisRequestSerializable(c, method, args);
            Cache lockObj = new Cache();
            // Registered before sending, so a reply that arrives at once still finds its Cache.
            synchronized (waiting) {
                waiting.put(rrs.getId(), lockObj);
            }
            try {
                client.request(rrs);
                synchronized (lockObj) {
                    // This is a single timed wait: if the thread wakes early without done, or the
                    // timeout passes, done stays false and the call ends as a timeout.
                    if (!lockObj.done) {
                        lockObj.wait(client.getTimeOut());
                    }
                }
            } finally {
                // Removed in finally, so a call that timed out or failed to send leaves no entry,
                // and a late reply lands in a throwaway Cache.
                synchronized (waiting) {
                    waiting.remove(rrs.getId());
                }
            }
            // Outcomes are checked in order: a non-null response is returned, otherwise a recorded
            // exception is rethrown, otherwise a timeout or unfinished wait throws
            // SocketTimeoutException. A call that completed with a null result returns null.
            if (lockObj.response != null) {
                return lockObj.response;
            } else {
                if (lockObj.exception != null) {
                    throw lockObj.exception;
                } else if (lockObj.outTime || !lockObj.done) {
                    throw new SocketTimeoutException("请求服务器超时");
                }
            }
            return null;
        }

    }

    /**
     * Per-call slot written by the listener thread and read by the caller after the wait; done
     * tells a real completion apart from a wakeup or timeout.
     */
    final class Cache {
        Object    response;
        boolean   outTime;
        Throwable exception;
        boolean   done;
    }

    @Override
    public Connection newConnection() {
        try {
            // On SQLException the stack trace is printed and null is returned, so callers get a
            // null connection.
            return DBPool.getInstance().getConnection();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
