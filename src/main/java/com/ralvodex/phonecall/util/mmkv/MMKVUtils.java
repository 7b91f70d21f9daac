/*
 * Wraps the default MMKV store behind a lazily created singleton, with chainable typed writes,
 * typed reads with defaults, and object and list storage through Gson. init must run first: until
 * then mmkv is null, so every write is silently dropped and every read returns its default.
 * Objects are stored as JSON strings and read back through getString.
 */
package com.ralvodex.phonecall.util.mmkv;

import android.app.Application;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.Type;
import java.util.List;

public class MMKVUtils {

    private MMKV mmkv;
    private String key;
    private Class<Object> cls;

    private static volatile MMKVUtils mmkvUtils;

    public static MMKVUtils newInstance(){
        if (mmkvUtils == null){
            synchronized (MMKVUtils.class){
                if (mmkvUtils == null){
                    mmkvUtils = new MMKVUtils();
                }
            }
        }
        return mmkvUtils;
    }

    /**
     * Initializes MMKV for the process and binds the default store that all other methods use.
     */
    public void init(Application application){
        MMKV.initialize(application);
        mmkv = MMKV.defaultMMKV();
    }


    /**
     * Each encode returns this so that writes can be chained.
     */
    public MMKVUtils encode(String key, int value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
        return this;
    }

    public MMKVUtils encode(String key, long value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
        return this;
    }

    public MMKVUtils encode(String key, float value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
        return this;
    }

    public MMKVUtils encode(String key, double value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
        return this;
    }

    public MMKVUtils encode(String key, String value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
        return this;
    }

    public MMKVUtils encode(String key, boolean value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
        return this;
    }

    public MMKVUtils remove(String key) {
        if (mmkv != null) {
            mmkv.remove(key);
        }
        return this;
    }

    public void clear() {
        if (mmkv != null) {
            mmkv.clear();
        }
    }


    /**
     * The one-argument getters fall back to 0, 0L, 0.0f, false or an empty string, so a stored
     * zero cannot be told apart from a missing key.
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {

        return mmkv != null ? mmkv.getInt(key, defaultValue) : defaultValue;
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        return mmkv != null ? mmkv.getLong(key, defaultValue) : defaultValue;
    }

    public float getFloat(String key) {
        return getFloat(key, 0.0f);
    }

    public float getFloat(String key, float defaultValue) {
        return mmkv != null ? mmkv.getFloat(key, defaultValue) : defaultValue;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mmkv != null ? mmkv.getBoolean(key, defaultValue) : defaultValue;
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return mmkv != null ? mmkv.getString(key, defaultValue) : defaultValue;
    }

    /**
     * The value goes through the String encode, so it is also dropped before init.
     */
    public <T> MMKVUtils putT(String key, T value) {
        String s = new Gson().toJson(value);
        return encode(key, s);
    }

    /**
     * The Boolean is unboxed for the boolean encode, so a null value throws NullPointerException.
     */
    public <T> MMKVUtils putBoolen(String key, Boolean value) {
        return encode(key, value);
    }

    /**
     * Returns null when the key is missing or empty and when the JSON cannot be parsed into
     * beanClass.
     */
    public <T> T getT(String key,Class<T> beanClass){
        String string = getString(key);
        if (TextUtils.isEmpty(string)){
            return null;
        }
        T t = null;
        try {
            t  = new Gson().fromJson(string, beanClass);
        }catch (Exception e){
            t = null;
        }
        return t;
    }

    /**
     * type must describe the whole List, for example a Gson TypeToken type, because fromJson uses
     * it; cls only fixes T for the compiler. Missing or unparsable data gives null, not an empty
     * list.
     */
    public <T> List<T> getList(String key, Class<T> cls, Type type) {
        String s = getString(key);
        if (TextUtils.isEmpty(s)) return null;
        List<T> list = null;
        try {
            list = new Gson().fromJson(s, type);
        } catch (Exception exception) {
            list = null;
        }
        return list;
    }

}
