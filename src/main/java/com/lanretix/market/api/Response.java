/*
 * Holds the result code and message list common to every reply; subclasses copy their own fields
 * in convert.
 */
package com.lanretix.market.api;

import com.lanretix.market.xml.XRoot;

import java.util.List;

public abstract class Response
{
    public int resultCode;
    public List<String> messages;

    protected abstract void convert( XRoot xRoot );

    void setXRoot( XRoot xRoot )
    {
        // convert runs only when both the root and its result element are present.
        if( xRoot != null && xRoot.result != null )
        {
            resultCode = xRoot.result.code;
            messages = xRoot.result.messages.messages;
            convert( xRoot );
        }
    }

}
