package com.lanretix.market.exception;

import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfoBase;

/**
 * CriticalException class.
 */
public class CriticalException extends AppException {
    /** TAG */
    @SuppressWarnings("unused")
    private static final String TAG     = "CriticalException";

    /** errorId */
    private String errorId = null;

    /**
     * Constructor
     */
    public CriticalException() {
        // The implicit super() leaves messageId at -1, but the error banner and stack trace are
        // still written.
        printLog(this);
    }

    /**
     * Constructor
     * 
     * @param pMessageId
     */
    public CriticalException(int pMessageId) {
        super(pMessageId);
        printLog(this);
    }

    /**
     * Constructor
     * 
     * @param pMessageId
     * @param pThrowable
     */
    public CriticalException(int pMessageId, Throwable pThrowable) {
        super(pMessageId, pThrowable);
        printLog(this);
    }

    /**
     * Constructor
     * 
     * @param pMessageStr
     */
    public CriticalException(String pMessageStr) {
        super(pMessageStr);
        printLog(this);
    }

    /**
     * Constructor
     * 
     * @param pThrowable
     */
    public CriticalException(Throwable pThrowable) {
        super(pThrowable);
        printLog(this);
    }

    /**
     * getErrorId
     *
     * @return errorId
     */
    public String getErrorId() {
        return errorId;
    }

    /** setErrorId 
    *
    * @param pErrorId
    */
    public void setErrorId(String pErrorId) {
        errorId = pErrorId;
    }

   /**
    * makeErrorId
    *
    * @param pTarget StackTraceElement
    * @return errorid
    */
    public static String makeErrorId(StackTraceElement pTarget) {
        // getClassName is fully qualified, and only the part after the last dot is kept.
        // "com.lanretix.market.Foo" becomes "Foo". A name with no dot is kept whole, since lastIndexOf
        // returns -1.
        String fileName   = pTarget.getClassName();
        String className  = fileName.substring(fileName.lastIndexOf('.') + 1);
        String lineNumber = Integer.toString(pTarget.getLineNumber());

        return makeErrorId(className, lineNumber);
    }

   /**
    * makeErrorId
    *
    * @param pClass Object
    * @param pLineNumber String
    * @return errorid
    */
    public static String makeErrorId(Object pClass, String pLineNumber) {
        // A String is used as the class name as given. Any other object supplies its runtime
        // simple name, so a Class object yields "Class". Null throws NullPointerException.
        StringBuilder sb = new StringBuilder();
        String className = null;

        // String or class name convert.
        if (pClass instanceof String) {
            className = (String) pClass;
        } else {
            className = pClass.getClass().getSimpleName();
        }

        // Debug builds show the readable name, for example "Foo-12". Release builds show the coded
        // name, "5EE-12".
        if (KStaticInfoBase.isDebuggable()) {
            // Debug
            sb.append(className);
        } else {
            // Release
            sb.append(makeClassNameCode(className));
        }

        sb.append("-");
        sb.append(pLineNumber);

        return sb.toString();
    }

   /**
    * makeClassNameCode
    *
    * @param pClassName String
    * @return classnamecode
    */
    private static String makeClassNameCode(String pClassName) {
        int inClassLength = 0;
        // Lowercased first, so case does not change the code. The output has one character per
        // input character: "Foo" gives 5, E, E, which makes "5EE".
        String keyText = pClassName.toLowerCase();
        int length = keyText.length();
        StringBuilder sb = new StringBuilder();
        String outClassNameCode = "";

        for (inClassLength = 0; inClassLength < length; inClassLength++) {
            sb.append(encodeForChar(keyText.charAt(inClassLength)));
        }

        outClassNameCode = sb.toString();
        return outClassNameCode;
    }

    /**
     * encodeForChar
     * 
     * @param pChar the char for encode
     * @return encode char
     */
    private static String encodeForChar(char pChar) {
        int offset = 0;
        int mychar = 0;

        // Only a to z get an offset. Digits, '$' and '_' stay at 0 and encode as "0", the same as
        // 'a'.
        if ('a' <= pChar && pChar <= 'z') {
            offset = pChar - 'a';
        }

        mychar = offset;
        if (mychar < 1) {
            mychar = 0;
        }

        // Offsets 16 to 25 (q to z) continue past F as G to P, so every letter encodes as a single
        // character. For example 'q' gives "G" and 'z' gives "P".
        if (15 < mychar) {
            mychar -= 10;
            return Character.toString((char) (mychar + 'A'));
        } else {
            return Integer.toHexString(mychar).toUpperCase();
        }
    }

    /**
     * printLog.
     */
    private void printLog(Throwable pThrowable) {
        // Logs at error level and, unlike the warning types, also prints the full stack trace.
        StackTraceElement[] stacks = pThrowable.getStackTrace();
        stacks[0].getFileName();
        KLog.e(TAG, "========= ========= ERROR ========= =========");
        KLog.e(TAG, "Error File   : " + stacks[0].getFileName());
        KLog.e(TAG, "Error Class  : " + stacks[0].getClassName());
        KLog.e(TAG, "Error Method : " + stacks[0].getMethodName());
        KLog.e(TAG, "Error Line   : " + stacks[0].getLineNumber());
        KLog.e(TAG, "Error Detail : " + pThrowable.getMessage());
        KLog.e(TAG, "========= ========= ERROR ========= =========");

        pThrowable.printStackTrace();
    }

}
