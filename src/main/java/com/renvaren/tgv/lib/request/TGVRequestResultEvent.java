package com.renvaren.tgv.lib.request;

import java.util.EventObject;

/**
 * A request from the engine that the host answers: set the result and the response, then hand
 * the event back through the matching notify method of {@link TGVRequest}. A request answered
 * with a response only counts as accepted.
 */
public class TGVRequestResultEvent extends EventObject
{
    private final int requestId;
    private TGVRequestResultType result = TGVRequestResultType.ACCEPTED;
    private String response = null;

    public TGVRequestResultEvent(Object source, int requestId)
    {
        super(source);
        this.requestId = requestId;
    }

    int getRequestId()
    {
        return requestId;
    }

    TGVRequestResultType getResult()
    {
        return result;
    }

    String getResponse()
    {
        return response;
    }

    public void setResult(TGVRequestResultType result)
    {
        this.result = result;
    }

    public void setResponse(String response)
    {
        this.response = response;
    }
}
