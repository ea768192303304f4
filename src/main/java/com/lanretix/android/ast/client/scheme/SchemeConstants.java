/*
 * Holds the string constants for the control scheme: the accepted scheme name in two spellings,
 * host names, query parameter keys and via values. It also holds a table of required parameters
 * per host, which SchemeUtil.isMandatoryParametersSet reads to check a parsed query.
 */
package com.lanretix.android.ast.client.scheme;

import java.util.HashMap;
import java.util.Map;

/**
 * スキーマ起動に関する定数定義クラス.
 */
class SchemeConstants {

    /**
     * スキーマのDefault Control-auoneidSetting.
     */
    static final class SchemeUri {
        /**
         * isSchemeValid accepts exactly these two spellings and no other mix of case.
         */
        static final String CONTROL_AUONEIDSETTING_CAPITAL = "Control-auoneidSetting";
        static final String CONTROL_AUONEIDSETTING_SMALL = "control-auoneidsetting";
    }

    /**
     * スキーマのDefault Control-auoneidSettingのホスト部.
     */
    static final class HostUri {
        static final String APP_START = "application.start";
        static final String SET = "set";
        static final String SET_AU = "set.au";
        static final String SET_UPDATE = "set.update";
    }

    /**
     * スキーマのDefault ControlのHostに対するパラメータ.
     */
    static final class Parameter {
        /**
         * Keys looked up in the map built by SchemeUtil.getParameter.
         */
        static final String DONE = "done";
        static final String VIA = "via";
        static final String SK = "sk";
        static final String TS = "ts";
        static final String OT = "ot";
        static final String UT = "ut";
        static final String IDT = "idt";
    }

    /**
     * スキーマのDefault Control-auoneidSettingのViaパラメータ.
     */
    static final class ViaType {
        static final String AUID_SETTING = "";
        static final String PASSWORD_CHANGE = "reminder";
    }

    /**
     * スキーマのDefault 各ControlのHostに対する必須パラメータ.
     */
    static final Map<String, String[]> MANDATORY_PARAMETERS_CONTROL_AUONEIDSETTING = new HashMap<>();
    static {
        // Every listed host needs sk and ts; set.au and set also need ot, while set.update needs
        // ut. Hosts with no entry, such as application.start, need no parameters.
        String[] mandatoryParams_setAu = new String[]{Parameter.SK, Parameter.TS, Parameter.OT};
        String[] mandatoryParams_set = new String[]{Parameter.SK, Parameter.TS, Parameter.OT};
        String[] mandatoryParams_setUpdate = new String[]{Parameter.SK, Parameter.TS, Parameter.UT};
        MANDATORY_PARAMETERS_CONTROL_AUONEIDSETTING.put(HostUri.SET_AU, mandatoryParams_setAu);
        MANDATORY_PARAMETERS_CONTROL_AUONEIDSETTING.put(HostUri.SET, mandatoryParams_set);
        MANDATORY_PARAMETERS_CONTROL_AUONEIDSETTING.put(HostUri.SET_UPDATE, mandatoryParams_setUpdate);
    }


    /**
     * private コンストラクタ.
     */
    private SchemeConstants() {}

}
