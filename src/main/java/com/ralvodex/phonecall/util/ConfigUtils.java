/*
 * Saves and loads the call configuration as one JSON entry through the MMKVUtils singleton, and is
 * itself a lazily created singleton. Reads never return null: a missing or unparsable entry, or a
 * store not yet initialized, yields a fresh CallConfigBean.
 */
package com.ralvodex.phonecall.util;

import com.ralvodex.phonecall.entity.CallConfigBean;
import com.ralvodex.phonecall.util.mmkv.MMKVConfig;
import com.ralvodex.phonecall.util.mmkv.MMKVUtils;

public class ConfigUtils {
    private static volatile ConfigUtils configUtils;

    public static ConfigUtils newInstance(){
        // Double-checked locking; the volatile field makes other threads see a fully built
        // instance.
        if (configUtils == null){
            synchronized (ConfigUtils.class){
                if (configUtils == null){
                    configUtils = new ConfigUtils();
                }
            }
        }
        return configUtils;
    }

    public void setCallConfigBean(CallConfigBean bean){
        MMKVUtils.newInstance().putT(MMKVConfig.CALL_CONFIG_BEAN,bean);
    }


    public CallConfigBean getCallConfigBean(){
        CallConfigBean t = MMKVUtils.newInstance().getT(MMKVConfig.CALL_CONFIG_BEAN, CallConfigBean.class);
        if (t == null) {
            return new CallConfigBean();
        }
        return t;
    }
}
