/*
 * Base server that exposes services over an RmisOOServer on a port and routes each incoming
 * request to a service implementation by reflection. Login, supplied by subclasses, turns
 * credentials into a USER, which is stored in a new Session whose id is attached to the
 * connection. For each received request, the session id is read back and the interface and method
 * annotations decide whether a session is required or the call is refused. The matching method is
 * then called on the instance from ServiceFactory, and its result is wrapped with the request id.
 * Session.release is called after every request, whether it succeeds or throws.
 */
package com.lorleno.core.server.rmis;

import com.lorleno.core.module.user.LoginException;
import com.lorleno.core.rmis.client.IRmisUser;
import com.lorleno.core.rmis.javaoo.IRmisOO;
import com.lorleno.core.rmis.javaoo.IRmisOOConnection;
import com.lorleno.core.rmis.javaoo.IRmisOOResp;
import com.lorleno.core.rmis.javaoo.IRmisOOServer;
import com.lorleno.core.rmis.javaoo.impl.RmisOOServer;
import com.lorleno.core.server.rmis.client.RmisRequestSerializable;
import com.lorleno.core.server.service.ServiceAnnotationException;
import com.lorleno.core.server.service.ServiceFactory;
import com.lorleno.core.server.service.Session;
import com.lorleno.core.server.session.SessionExceedTimeException;
import com.lorleno.core.service.Publish;
import com.lorleno.core.service.RMIS;
import com.lorleno.core.service.Service;
import com.lorleno.core.utils.TypeArgFinder;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 远程登陆session网络对象服务基类
 */
public abstract class RmisRmoteService<USER> implements IRmisService<USER> {
    /**
     * The underlying network server; it is created in the constructor and closed by close().
     */
    IRmisOOServer server;

    public RmisRmoteService(int port) throws IOException{
        server = new RmisOOServer(port) {

            // Runs when a connection logs in, and a LoginException from the subclass check
            // propagates out. On success a new Session holds the user under its class name, and
            // the connection keeps the session id under "session" so that later requests on it can
            // be tied to that session.
            protected <R extends IRmisOOResp> R login(IRmisOOConnection conn,
                                                      IRmisUser user) throws LoginException {
                USER u = RmisRmoteService.this.login(user.getUserName(), user.getPassword());
                Session session = Session.newSession();
                session.setAttribute(u.getClass().getName(), u);
                conn.putAttachment("session", session.getId());
                return null;
            }
        };
        // receipt, receiptException and timeOut get what the server sent (responses), not requests
        server.setListener(new IRmisOOServer.IRmisOOListener<IRmisOO, RmisResponseSerializable>() {

            @Override
            public RmisResponseSerializable recv(IRmisOO data,
                                                 IRmisOOConnection conn) throws Throwable {
                // This is null when the connection never logged in; in that case any method whose
                // mode is DEFAULT is rejected.
                String id = ( String ) conn.getAttachment("session");
                try {
                    return handler(( RmisRequestSerializable ) data, id);
                } finally {
                    Session.release();
                }
            }

            @Override
            public void receipt(IRmisOO obj, IRmisOOConnection conn) {

            }

            @Override
            public void receiptException(IRmisOO obj, Throwable e,
                                         IRmisOOConnection conn) {

            }

            @Override
            public void timeOut(IRmisOO obj, IRmisOOConnection conn) {

            }

        });
    }

    /**
     * 远程登陆Session服务请求处理逻辑
     */
    protected RmisResponseSerializable handler(RmisRequestSerializable request,
                                               String id) throws Throwable {
        // The request's interface must carry @Service, or the call is rejected before any method
        // lookup.
        Class<?> c = request.getIntf();
        Service serviceAnn = c.getAnnotation(Service.class);
        if (serviceAnn == null) {
            throw new ServiceAnnotationException(c);
        }
        Publish publishAnn = c.getAnnotation(Publish.class);
        RMIS rmisAnn = c.getAnnotation(RMIS.class);
        // The first annotation found wins, in this order: @RMIS on the method, @Publish on the
        // method, @RMIS on the interface, then @Publish on the interface. For example, a method
        // marked @Publish on an interface marked @RMIS uses the method's @Publish mode.
        Annotation annotation = request.getMethod().getAnnotation(RMIS.class);
        if (annotation == null) {
            annotation = request.getMethod().getAnnotation(Publish.class);
        }
        if (annotation == null) {
            annotation = rmisAnn;
        }
        if (annotation == null) {
            annotation = publishAnn;
        }
        if (annotation == null) {
            throw new ServiceAnnotationException(c, "没有找到RMIS标签和Publish标签");
        }
        Publish.Mode mode = null;
        if (annotation instanceof RMIS) {
            mode = ( (RMIS) annotation ).mode();
        } else if (annotation instanceof Publish) {
            mode = ( (Publish) annotation ).mode();
        }
        if (mode == null) {
            throw new ServiceAnnotationException(c, "mode不能为null");
        }
        // DEFAULT requires a logged-in session, NO_PUBLISH refuses the call outright, and any
        // other mode runs without a session check.
        switch (mode) {
        case DEFAULT:
            valiSession(id);
            break;
        case NO_PUBLISH:
            throw new ServiceAnnotationException(c, request.getMethod() + "此方法不允许访问");
        default:
            break;
        }
        // Once the access check passes, the invocation is the same as for a request handled
        // directly.
        return handler(request);
    }

    /** 登陆验证逻辑 */
    private void valiSession(String id) {
        // A missing session id means the connection never logged in, so Session.activate is only
        // reached with a non-null id.
        if (id == null) {
            throw new SessionExceedTimeException("请先登录，session不能为null");
        }
        Session.activate(id);
    }

    /**
     * 远程请求处理逻辑，请求服务端Service
     */
    @Override
    public RmisResponseSerializable handler(RmisRequestSerializable request) throws Throwable {
        // The Method in the request belongs to the interface, so the matching public method is
        // looked up again on the concrete service object.
        Object service = ServiceFactory.instance(request.getIntf());
        Method m = getMethod(service, request.getMethod());
        Object response;
        try {
            response = m.invoke(service, request.getArgs());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        // Echoes the request id so the client can pair this response with its waiting call; a null
        // result is wrapped as it is.
        return new RmisResponseSerializable(request.getId(), response);
    }

    private Method getMethod(Object service,
                             Method method) throws SecurityException, NoSuchMethodException {
        // Matches by name and exact parameter types among public methods, inherited ones included,
        // and throws NoSuchMethodException if the implementation has none.
        return service.getClass().getMethod(method.getName(), method.getParameterTypes());
    }

    @SuppressWarnings("unchecked")
    private Class<USER> getTClass() {
        // Asks TypeArgFinder for type argument index 0 of IRmisService as bound by this runtime
        // class.
        return ( Class<USER> ) TypeArgFinder.find(IRmisService.class, getClass(), 0);
    }

    @Override
    public void close() {
        // Closing the service shuts down its network server.
        server.close();

    }
}
