/*
 * Parses an XML string from the parameter into an XRoot through telegramService.getXMLFromString,
 * and returns a new parameter holding that root under KEY_XROOT. Since the input key is private,
 * callers set the string through LogicParameterForParseXml.setXml.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.xml.XRoot;

public class LogicParseXml extends LogicBase {
    public static final String KEY_XROOT = "xroot";

    private static final String KEY_XML = "xml";

    private XRoot root = null;

    public LogicParseXml()
    {
    }

    @Override
    protected void onPreExecuteLogic()
    {
    }

    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter param)
        throws AppException
    {
        final String xmlString = (String)param.get(KEY_XML);

        root = telegramService.getXMLFromString(context, xmlString, null);

        LogicParameter ret = new LogicParameter();
        // When parsing gives no root, the returned parameter is empty, and callers must check for
        // KEY_XROOT.
        if (root != null) {
            ret.put(KEY_XROOT, root);
        }
        return ret;
    }

    @Override
    protected void onPostExecuteLogic(LogicParameter result)
        throws AppException
    {
        callTaskEnd(result);
    }

    @Override
    protected void onCancelledLogic()
    {
    }

    /*
     * コノテレグラムのみ専用パラメタオブジェクトが必要
     */
    static public class LogicParameterForParseXml extends LogicParameter {
        public void setXml(String xml)
        {
            put(KEY_XML, xml);
        }
    }
}
