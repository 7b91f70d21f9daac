/*
 * Exposes phone features to uni-app JavaScript. Each method takes the current Activity from
 * mUniSDKInstance and hands the work to the CallMananger singleton. openCallListener turns
 * CallStateListener events into JSON objects, each with a callState key, and sends them to one JS
 * callback that stays alive across events. Recording goes through a RecordManager that is created
 * on the first startRecord and then kept on the singleton.
 */
package com.ralvodex.phonecall;

import android.Manifest;
import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.ralvodex.phonecall.entity.CallConfigBean;
import com.ralvodex.phonecall.listener.CallStateListener;
import com.ralvodex.phonecall.listenphonecall.CallListenerService;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 文件描述：UniApp 电话模块，内部已封装了安卓本地插件的相关代码
 */

public class PhoneCallModule extends UniModule {
    int REQUEST_CODE = 11111;
    CallRecorder callRecorder;


    @UniJSMethod()
    public void setCallPageConfig(JSONObject param){
        CallConfigBean bean = param.toJavaObject(CallConfigBean.class);
        CallMananger.newInstance().setCallConfigBean(bean);
    }

    /**
     * 开启电话监听
     */
    @UniJSMethod()
    public void openCallListener(final UniJSCallback callback) {
        // Assumes the uni-app context is an Activity; any other context makes the cast throw
        // ClassCastException.
        Activity context = (Activity) mUniSDKInstance.getContext();
        CallMananger.newInstance().openCallListen(true, context);
        // The listener is installed even when openCallListen returned early for a missing
        // permission, so JS gets events once listening is started later. invokeAndKeepAlive lets
        // the same JS callback fire on every event.
        CallMananger.newInstance().setCallStateListener(new CallStateListener() {
            @Override
            public void pickUp() {
                JSONObject result = new JSONObject();
                result.put("callState", "pickup");
                if (callback != null) {
                    callback.invokeAndKeepAlive(result);
                }
            }

            @Override
            public void hangUp() {
                JSONObject result = new JSONObject();
                result.put("callState", "hangup");
                if (callback != null) {
                    callback.invokeAndKeepAlive(result);
                }
                Log.e("callState: ", "hangup");
            }

            @Override
            public void ringing() {
                JSONObject result = new JSONObject();
                result.put("callState", "ringing");
                if (callback != null) {
                    callback.invokeAndKeepAlive(result);
                }
            }

            @Override
            public void callingTime(long sec) {

                // For example, callingTime(42) sends {"callState":"calling","time":42}.
                JSONObject result = new JSONObject();
                result.put("callState", "calling");
                result.put("time", sec);
                if (callback != null) {
                    callback.invokeAndKeepAlive(result);
                }
            }

            @Override
            public void recordsDidChange() {
                JSONObject result = new JSONObject();
                result.put("callState", "recordsDidChange");
                Log.e("callState: ", "recordsDidChange");
                if (callback != null) {
                    callback.invokeAndKeepAlive(result);
                }
            }
        });

    }

    /***
     * 测试服务是否正常开启
     *
     */
    @UniJSMethod(uiThread = false)
    public Boolean listeningServiceIsRuning() {
        Activity context = (Activity) mUniSDKInstance.getContext();
        return CallMananger.newInstance().isServiceRunning(context, CallListenerService.class);
    }

    /**
     * 关闭电话监听
     */
    @UniJSMethod()
    public void removeCallListener() {
        Activity context = (Activity) mUniSDKInstance.getContext();
        // Stops the service and clears the listener, so the JS callback from openCallListener gets
        // no further events.
        CallMananger.newInstance().openCallListen(false, context);
    }

    @UniJSMethod(uiThread = false)
    public boolean isMultiSim() {
        Activity context = (Activity) mUniSDKInstance.getContext();
        return CallMananger.newInstance().isMultiSim(context);
    }


    @UniJSMethod()
    public void makingCalls(String phoneContactPhone, String phoneContactName) {
        Activity context = (Activity) mUniSDKInstance.getContext();
        // If CALL_PHONE is missing, this only requests it, and the call must be made again
        // afterwards.
        CallMananger.newInstance().call(context, phoneContactPhone, phoneContactName);
    }

    //这个Api暂时不用
    @UniJSMethod()
    public void setDefaultSimCardForCall(int operator) {
    }

    //指定sim卡打电话
    @UniJSMethod()
    public void makingCallsWithSim(String phoneContactPhone, String phoneContactName, int simIndex) {
        Activity context = (Activity) mUniSDKInstance.getContext();
        // simIndex must be 1 or 2; other values only show a toast.
        CallMananger.newInstance().callWithSim(context, phoneContactPhone, phoneContactName, simIndex);
    }

    @UniJSMethod()
    public void setToTheDefaultCallApplication() {
        Activity context = (Activity) mUniSDKInstance.getContext();
        CallMananger.newInstance().setPhoneCall(context);
    }

    @UniJSMethod(uiThread = false)
    public Boolean isDefaultCallApplication() {
        Activity context = (Activity) mUniSDKInstance.getContext();
        return CallMananger.newInstance().isDefaultPhoneCallApp(context);
    }

    @UniJSMethod()
    public void deleteCallRecords() {
        Activity context = (Activity) mUniSDKInstance.getContext();
        CallMananger.newInstance().deleteRecord(context);
    }

    @UniJSMethod()//请求所有权限
    public void requestAllPermission() {
        CallMananger.newInstance().requestPermission();
    }

    @UniJSMethod()
    public void startRecord() {
        Activity context = (Activity) mUniSDKInstance.getContext();
        // The RecordManager is built with the Activity current at the first startRecord and reused
        // after that.
        if (CallMananger.newInstance().getRecordManager() == null) {
            CallMananger.newInstance().setRecordManager(new RecordManager(context));
        }
        CallMananger.newInstance().getRecordManager().startRecord();

        return;
    }

    @UniJSMethod()
    public void stopRecord(UniJSCallback callback) {
        // Does nothing if startRecord was never called, in which case the callback is never
        // invoked.
        if (CallMananger.newInstance().getRecordManager() != null) {
            CallMananger.newInstance().getRecordManager().stopRecord(callback);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results with request code 11111 are examined, and a CALL_PHONE entry triggers no
        // action.
        if (requestCode == REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                if (Manifest.permission.CALL_PHONE.equals(permission)) {

                }
            }
        }
    }


}
