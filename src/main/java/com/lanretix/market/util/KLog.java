/*
 * Static logging facade over android.util.Log: each message method does nothing and returns 0
 * unless the public flag isLoggable is set; otherwise it prefixes the caller's name, writes under
 * a shared tag and returns Log's result. Beyond plain level methods it formats method entry and
 * exit traces, key/value dumps of Maps and Bundles, and hex dumps of byte arrays. beginProcess and
 * endProcess measure elapsed wall-clock time through a shared name-keyed map, so they are paired
 * by name. A separate private flag gates the TimingLogger helpers, which either keep one shared
 * startup logger or hand per-use loggers back to the caller.
 */
package com.lanretix.market.util;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimingLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * output log
 */
public class KLog {

    /**
     * 使 用标签的Label定义
     */
    private static final String TAG = "Application";

    /**
     * LogCat 输出设定
     */
    public static boolean isLoggable;

    /**
     * 存 储为文件的log输出设定
     */
    public static boolean isEnableFileDump;

    /**
     * Start times in epoch milliseconds keyed by process name; written by beginProcess and removed
     * only by endProcess.
     */
    private static Map<String, Long> sTimeMap = new HashMap<String, Long>();

    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSSZ");

    /**
     * Tag for timing output, kept apart from TAG so measurements can be filtered on their own.
     */
    private static final String MEASUREMENT_TAG = "TIME";

    /**
     * 输出logcat的调用Log
     *
     * @param _name
     *            函数名
     * @param _params
     *            输出参数
     */
    public static int funcIn(String _name, String _func, Object... _params) {
        int result = 0;

        if (isLoggable) {
            StringBuffer sbFuncInLog = new StringBuffer();
            sbFuncInLog.append("<" + _name + " func=" + _func);

            // Varargs are read as key/value pairs and an odd trailing item is dropped, e.g. three
            // params run the loop only for i=0; null keys or values print as NULL.
            int len = _params.length;
            for (int i = 0; i < len - 1; i += 2) {
                String key = _params[i] == null ? "NULL" : _params[i].toString();
                String value = _params[i + 1] == null ? "NULL" : _params[i + 1].toString();
                sbFuncInLog.append(" " + key + "=" + value);
            }
            sbFuncInLog.append(">");
            result = Log.v(KLog.TAG, sbFuncInLog.toString() );
        }
        return result;
    }

    /**
     *
     * log方法的Return
     *
     * @param _name
     *            函数名
     * @param _func
     *            视图名
     * @param _return
     *            Return值
     */
    public static int funcOut(String _name, String _func, Object _return) {
        int result = 0;
        if (isLoggable) {
            StringBuffer sbFuncOutLog = new StringBuffer();
            sbFuncOutLog.append("</" + _name + "func=" + _func );
            // A null return value is shown as NULL rather than calling toString on null.
            Object returnValue = _return;
            if (_return == null) {
                returnValue = "NULL";
            }
            sbFuncOutLog.append(" " + "return=" + returnValue.toString());
            sbFuncOutLog.append(">");
            result = Log.v(KLog.TAG, sbFuncOutLog.toString());
        }
        return result;
    }

    /**
     *
     * log方法的Return
     *
     * @param _name
     *            函数名
     * @param _func
     *            视图名
     */
    public static int funcOut(String _name, String _func) {
        int result = 0;
        if (isLoggable) {
            StringBuffer sbFuncOutLog = new StringBuffer();
            sbFuncOutLog.append("</" + _name + " func=" + _func + ">");
            result = Log.v(KLog.TAG, sbFuncOutLog.toString());
        }
        return result;
    }

    /**
     * log的Error级
     *
     * @param _name
     *            函数名
     * @param _msg
     *            输出信息
     */
    public static int e(String _name, String _msg) {
        // As in every level method here, the name is joined to the message with " - ", and 0 is
        // returned while logging is off.
        return isLoggable ? Log.e(KLog.TAG, _name + " - " + _msg) : 0;
    }

    /**
     * log的Error级
     *
     * @param _name
     *            函数名
     * @param _msg
     *            输出信息
     * @param _tr
     *            Exception
     */
    public static int e(String _name, String _msg, Throwable _tr) {
        return isLoggable ? Log.e(KLog.TAG, _name + " - " + _msg, _tr) : 0;
    }

    /**
     * log的Warn级
     *
     * @param _name
     *            函数名
     * @param _msg
     *            输出信息
     */
    public static int w(String _name, String _msg) {
        return isLoggable ? Log.w(KLog.TAG, _name + " - " + _msg) : 0;
    }

    /**
     * log的Warn级
     *
     * @param _name
     *            函数名
     * @param _tr
     *            异常
     */
    public static int w(String _name, Throwable _tr) {
        // The throwable is concatenated into the text through its toString, so no stack trace is
        // written, unlike the three-argument overload.
        return isLoggable ? Log.w(KLog.TAG, _name + " - " + _tr) : 0;
    }

    /**
     * log的Warn级
     *
     * @param _name
     *            函数名
     * @param _msg
     *            输出信息
     * @param _tr
     *            Exception
     */
    public static int w(String _name, String _msg, Throwable _tr) {
        return isLoggable ? Log.w(KLog.TAG, _name + " - " + _msg, _tr) : 0;
    }

    /**
     * log的Info级
     *
     * @param _name
     *            函数名
     * @param _msg
     *            输出信息
     * @param _tr
     *            Exception
     */
    public static int i(String _name, String _msg, Throwable _tr) {
        return isLoggable ? Log.i(KLog.TAG, _name + " - " + _msg, _tr) : 0;
    }

    /**
     * log的Info级
     *
     * @param _name
     *            函数名
     * @param _msg
     *            输出信息
     */
    public static int i(String _name, String _msg) {
        return isLoggable ? Log.i(KLog.TAG, _name + " - " + _msg) : 0;
    }

    /**
     * log的Debug级
     *
     * @param _name
     *            函数名
     * @param _msg
     *            输出信息
     * @param _tr
     *            Exception
     */
    public static int d(String _name, String _msg, Throwable _tr) {
        return isLoggable ? Log.d(KLog.TAG, _name + " - " + _msg, _tr) : 0;
    }

    /**
     * 输出普通log
     *
     * @param _name
     *            函数名
     * @param _msg
     *            输出信息
     */
    public static int d(String _name, String _msg) {
        return isLoggable ? Log.d(KLog.TAG, _name + " - " + _msg) : 0;
    }

    /**
     * 输出普通log，另外单数应该为标签
     *
     * @param objs
     *            输出信息
     */
    public static int debug(String _name, Object... objs) {
        int result = 0;
        if (!isLoggable) {
            return result;
        }
        // Items are joined by spaces with one trailing space; null items print as null, and a null
        // varargs array logs only the name and separator.
        StringBuilder sb = new StringBuilder();
        if (objs != null) {
            for (Object obj : objs) {
                // 当为byte列表的时候转为String后输出
                if (obj instanceof byte[]) {
                    sb.append("byte[");
                    sb.append(((byte[])obj).length);
                    sb.append("]=[");
                    sb.append(byteArrayToHexString((byte[])obj));
                    sb.append("]");
                } else {
                    sb.append(obj);
                }
                sb.append(" ");
            }
        }
        result = Log.d(KLog.TAG, _name + " - " + sb.toString());
        return result;
    }
    
    private static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (final byte b : bytes) {
            // %02x on a Byte formats negatives as unsigned, so every byte becomes two digits plus
            // a space.
            sb.append(String.format("%02x ", b));
        }

        return sb.toString();
    }

    /**
     * log的Verbose级
     *
     * @param _name
     *            函数名
     * @param _msg
     *            输出信息
     * @param _tr
     *            Exception
     */
    public static int v(String _name, String _msg, Throwable _tr) {
        return isLoggable ? Log.v(KLog.TAG, _name + " - " + _msg, _tr) : 0;
    }

    /**
     * log的Verbose级
     *
     * @param _name
     *            函数名
     * @param _msg
     *            输出信息
     */
    public static int v(String _name, String _msg) {
        return isLoggable ? Log.v(KLog.TAG, _name + " - " + _msg) : 0;
    }

    public static int beginProcess(String processName, String processPoint) {
        int result = 0;
        if (isLoggable) {
            long timeInMillis = System.currentTimeMillis();
            // Overwrites any earlier start recorded under the same name.
            sTimeMap.put(processName, timeInMillis);

            final String date = FORMAT.format(new Date(timeInMillis));
            StringBuilder msg = new StringBuilder();
            msg.append(date);
            msg.append(" <開始> ");
            msg.append(processName);
            // processPoint is optional; null or empty omits the " - point" suffix.
            if (!TextUtils.isEmpty(processPoint)) {
                msg.append(" - ");
                msg.append(processPoint);
            }

            result = Log.v(MEASUREMENT_TAG, msg.toString());
        }
        return result;
    }

    public static int endProcess(String processName, String processPoint) {
        int result = 0;
        if (isLoggable) {
            long now = System.currentTimeMillis();
            // Removing the entry makes each start usable once; an end with no matching begin, or a
            // second end, prints ? instead of a duration. E.g. start 1000 and now 1250 give "=>
            // 250 msec.".
            Long start = sTimeMap.remove(processName);
            String time = start == null ? "?" : String.valueOf(now - start.longValue());
            final String date = FORMAT.format(new Date(now));
            StringBuilder msg = new StringBuilder();
            msg.append(date);
            msg.append(" <終了> ");
            msg.append(processName);
            if (!TextUtils.isEmpty(processPoint)) {
                msg.append(" - ");
                msg.append(processPoint);
            }
            Log.v(MEASUREMENT_TAG, msg.toString());

            // Only the duration line's Log result is returned.
            result = Log.v(MEASUREMENT_TAG, " => " + time + " msec.");
        }
        return result;
    }

    /**
     * 将Map内容打印exception或是debug时使用
     */
    public static void putMap(String tag, Map<?, ?> map) {
        // Null returns before the flag check; when logging, a size line is followed by one d()
        // line per entry.
        if (map == null) {
            return;
        }

        if (isLoggable) {
            d(tag, "Map size is " + map.size());
            for (Object key : map.keySet()) {
                Object value = map.get(key);
                d(tag, key + " : " + value);
            }
        }
    }

    /**
     * 将Bundle内容打印exception或是debug时使用
     */
    public static void putMap(String _tag, Bundle bundle) {
        if (bundle == null) {
            return;
        }

        if (isLoggable) {
            d(_tag, "Bundle size is " + bundle.size());
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Routed through debug rather than d so byte[] values appear in hex; key,
                // separator and value end up space-joined.
                debug(_tag, key, " : ", value);
            }
        }
    }

    public static void outputMsgs(String _tag, String _msg, Object... _params) {
        if (!isLoggable) {
            return;
        }

        // No separator is written between _msg and the first pair, and pairs are comma-joined,
        // e.g. ("a",1,"b",2) appends "a=1,b=2"; an odd last param is ignored. Output goes to the
        // caller's tag, not TAG.
        StringBuilder sbBuilder = new StringBuilder();
        sbBuilder.append(_msg);

        for (int i = 0; i < _params.length - 1; i += 2) {
            if (i != 0) {
                sbBuilder.append(",");
            }

            sbBuilder.append(_params[i]);
            sbBuilder.append("=");
            sbBuilder.append(_params[i + 1]);
        }

        // Log出力.
        Log.d(_tag, sbBuilder.toString());
    }

    // 起動時間切り分けログ
    private static final String STARTUP_TIMING = "STARTUP_TIMING";

    /**
     * Gates every TimingLogger helper below; while false each returns at once, or returns null.
     */
    private static boolean isStartupTimingLogger;
    /**
     * Shared logger that exists between startStartupTimingLog and endStartupTimingLog and is null
     * otherwise.
     */
    private static TimingLogger startupTimingLogger;

    /**
     * 统一的时间测量用log开始
     *
     */
    public static void startStartupTimingLog() {
        if (!isStartupTimingLogger) {
            return;
        }
        // A repeated start keeps the existing logger and its splits instead of resetting them.
        if (startupTimingLogger == null) {
            // TimingLogger records and dumps only when the STARTUP_TIMING tag is loggable at
            // VERBOSE.
            startupTimingLogger = new TimingLogger(STARTUP_TIMING, "起動時間計測");
        }
    }

    /**
     * 统一的时间测量用log结束
     *
     */
    public static void endStartupTimingLog() {
        if (!isStartupTimingLogger) {
            return;
        }
        if (startupTimingLogger != null) {
            // Clearing after the dump lets the next start begin a fresh measurement; splits put
            // after the end are ignored because the field is null.
            startupTimingLogger.dumpToLog();
            startupTimingLogger = null;
        }
    }

    /**
     * 统一的时间测量用log加入确认点
     *
     * @param point
     */
    public static void putStartupTimingLog(String point) {
        if (!isStartupTimingLogger) {
            return;
        }
        if (startupTimingLogger != null) {
            startupTimingLogger.addSplit(point);
        }
    }

    public static TimingLogger startSimpleSubstanceTimingLogger(String logName) {
        if (!isStartupTimingLogger) {
            return null;
        }

        // Each call returns an independent logger owned by the caller, who passes it to the put
        // and end methods; those accept the null returned while disabled.
        return new TimingLogger(STARTUP_TIMING, logName);
    }

    public static void endSimpleSubstanceTimingLogger(TimingLogger targetLogger) {
        if (!isStartupTimingLogger) {
            return;
        }

        if (targetLogger != null) {
            targetLogger.dumpToLog();
        }
    }

    public static void putSimpleSubstanceTimingLogger(TimingLogger targetLogger, String point) {
        if (!isStartupTimingLogger) {
            return;
        }

        if (targetLogger != null) {
            targetLogger.addSplit(point);
        }
    }
}
