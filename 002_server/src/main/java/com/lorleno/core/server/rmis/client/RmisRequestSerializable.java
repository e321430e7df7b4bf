/*
 * Describes one remote call so it can be sent to the server: the service interface, the method by
 * name and parameter types, the arguments, and a random id. The server rebuilds the Method from
 * the interface with getMethod, and its response carries the same id back.
 */
package com.lorleno.core.server.rmis.client;

import com.lorleno.core.rmis.javaoo.IRmisOO;

import java.lang.reflect.Method;
import java.util.UUID;

public class RmisRequestSerializable implements IRmisOO {
    private static final long   serialVersionUID = 708339457105655227L;

    /**
     * Set at construction; the client keys its waiting call on this id, and the server echoes it
     * as requestId.
     */
    private String   id               = UUID.randomUUID().toString();
    private Class<?>            intf;
    /**
     * The method is kept as a name plus parameter types because java.lang.reflect.Method is not
     * Serializable.
     */
    private String           method;
    private Class<?>[]          methodParamTypes;
    private Object[]            args;

    public RmisRequestSerializable(Class<?> intf,
                                   Method method,
                                   Object[] args){
        super();
        this.intf = intf;
        this.method = method.getName();
        this.methodParamTypes = method.getParameterTypes();
        this.args = args;
    }

    public Class<?> getIntf() {
        return this.intf;
    }

    /**
     * First tries an exact match among methods declared directly on intf. If none matches, it
     * takes the first public method with the same name, inherited ones included, ignoring
     * parameter types; with overloads, whichever getMethods lists first is returned. Returns null
     * on SecurityException or when no name matches.
     */
    public Method getMethod() {
        try {
            return intf.getDeclaredMethod(method, methodParamTypes);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Method[] ms = intf.getMethods();
            for (Method m : ms) {
                if (m.getName().equals(method)) {
                    return m;
                }
            }
            return null;
        }
        return null;
    }

    public Object[] getArgs() {
        return this.args;
    }

    @Override
    public String getId() {
        return id;
    }

}
