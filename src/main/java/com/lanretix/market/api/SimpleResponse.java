/*
 * Used where only the common result code and messages matter; convert reads nothing more.
 */
package com.lanretix.market.api;

import com.lanretix.market.xml.XRoot;

public final class SimpleResponse extends Response
{
    @Override
    protected void convert( XRoot xRoot )
    {

    }
}
