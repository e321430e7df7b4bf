/*
 * Carries one reply back to the client: the result of a service call paired with the id of the
 * request it answers, so the client can match it to the call that is waiting.
 */
package com.lorleno.core.server.rmis;

import com.lorleno.core.rmis.javaoo.IRmisOOResp;

import java.util.UUID;

public class RmisResponseSerializable implements IRmisOOResp {
    private static final long serialVersionUID = -7130303454022378074L;
    private final String      requestId;
    private final Object      response;
    /**
     * Each response gets its own random id, separate from requestId; the client matches replies on
     * requestId, not on this.
     */
    private final String      id               = UUID.randomUUID().toString();

    public RmisResponseSerializable(String requestId,
                                    Object response){
        super();
        this.requestId = requestId;
        this.response = response;
    }

    public Object getResponse() {
        return this.response;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getRequestId() {
        return requestId;
    }

}
