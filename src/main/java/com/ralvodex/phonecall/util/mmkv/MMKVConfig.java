/*
 * Holds the storage key for the serialized call configuration.
 */
package com.ralvodex.phonecall.util.mmkv;

public class MMKVConfig {
    public final static String CALL_CONFIG_BEAN = "CALL_CONFIG_BEAN";
}
