/*
 * Serves as the process-wide helper behind the uni-app module: it asks to become the default
 * dialer, checks service and SIM state, places calls, starts or stops CallListenerService, deletes
 * or reads the call log and requests permissions. Calls go either through
 * TelecomManager.placeCall, which lets the system choose the account, or through an ACTION_CALL
 * intent carrying a chosen PhoneAccountHandle. State shared between callers lives on the one
 * lazily created instance: the call-state listener, the recording manager and the last dialed
 * number and label. Configuration is stored in the ConfigUtils singleton, where other classes also
 * read it.
 */
package com.ralvodex.phonecall;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralvodex.phonecall.entity.CallConfigBean;
import com.ralvodex.phonecall.listener.CallStateListener;
import com.ralvodex.phonecall.listenphonecall.CallListenerService;
import com.ralvodex.phonecall.util.ConfigUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件描述：通话管理类
 */
public class CallMananger {


    /**
     * Created by the module on the first startRecord and reused by later start and stop calls, so
     * one RecordManager spans a whole recording.
     */
    RecordManager recordManager;
    /**
     * Installed by the module when listening opens. openCallListen(false, ...) sets it to null, so
     * each new listening session must install it again.
     */
    CallStateListener callStateListener;

    public void setCallStateListener(CallStateListener callStateListener) {
        this.callStateListener = callStateListener;
    }

    public CallStateListener getCallStateListener() {
        return callStateListener;
    }

    public RecordManager getRecordManager() {
        return recordManager;
    }

    public void setRecordManager(RecordManager recordManager) {
        this.recordManager = recordManager;
    }

    CallConfigBean callConfigBean;

    /**
     * Storage is delegated to the ConfigUtils instance, so getCallConfigBean returns whatever was
     * last stored there rather than a copy held by this class.
     */
    public void setCallConfigBean(CallConfigBean callConfigBean) {
        ConfigUtils.newInstance().setCallConfigBean(callConfigBean);
    }

    public CallConfigBean getCallConfigBean() {
        return ConfigUtils.newInstance().getCallConfigBean();
    }

    /**
     * volatile makes the double-checked locking below work: no thread can see a reference to an
     * instance that is still being built.
     */
    private volatile static CallMananger callMananger;

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static CallMananger newInstance() {
        if (callMananger == null) {
            synchronized (CallMananger.class) {
                if (callMananger == null) {
                    callMananger = new CallMananger();
                }
            }
        }
        return callMananger;
    }

    /**
     * Request code for the Android 10+ role request. The role request result comes back to that
     * Activity's onActivityResult with this code.
     */
    public static int CHANGE_DEFAULT_DIALER_CODE = 6280;

    /**
     * Asks the user to make this app the default dialer, and does nothing below Android 6.0.
     */
    public void setPhoneCall(Activity activity) {
        final String myPackageName = activity.getPackageName();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10+ the role request is launched even if the app already holds the
                // dialer role.
                RoleManager roleManager = (RoleManager) activity.getSystemService(Context.ROLE_SERVICE);
                Intent roleRequestIntent = roleManager.createRequestRoleIntent("android.app.role.DIALER");
                activity.startActivityForResult(roleRequestIntent, CHANGE_DEFAULT_DIALER_CODE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TelecomManager telecomManager = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
                // On Android 6–9 the system dialog is shown only when another package is the
                // current default dialer.
                if (!myPackageName.equals(telecomManager.getDefaultDialerPackage())) {
                    Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                            .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, activity.getPackageName());
                    activity.startActivity(intent);
                }
            } else {
                ToastUtils.showLong("Android 6.0 以上才支持修改默认电话应用！");
            }
        }
    }

    /**
     * 判断服务是否正常启动
     */
    public boolean isServiceRunning(Activity context, Class<?> clazz) {
        // A null ActivityManager counts as the service not running.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // A service counts as running when a running-service entry has the same fully qualified
        // class name as clazz.
        return manager.getRunningServices(Integer.MAX_VALUE).stream().anyMatch(service -> clazz.getName().equals(service.service.getClassName()));
    }


    /**
     * 判断是否是默认电话应用
     */
    public boolean isDefaultPhoneCallApp(Activity context) {
        // Returns true only on Android 6+ when a default dialer package exists and equals this
        // app's package. In every other case it returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                if (telecomManager.getDefaultDialerPackage() != null) {
                    return telecomManager.getDefaultDialerPackage().equals(context.getPackageName());
                }
            }
        }
        return false;
    }


    public boolean isDefaultSIMEnabled(Activity context) {
        // Without READ_PHONE_STATE it starts a permission request with code 1 and returns false at
        // once. The caller has to ask again after the user grants it.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            return false;
        }
        SubscriptionManager manager = (SubscriptionManager) context.getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        int defaultSMSSub = SubscriptionManager.getDefaultSmsSubscriptionId();
        SubscriptionManager.getDefaultSubscriptionId();
        manager.getActiveSubscriptionInfo(defaultSMSSub);

        List<SubscriptionInfo> subscriptionList = manager.getActiveSubscriptionInfoList();
        if (subscriptionList != null) {                 //没有可用的SIM卡时为null
            for (SubscriptionInfo item : subscriptionList) {
                Log.d("item: ", item.getSubscriptionId() + "");
            }
        }
        // The result depends only on the default SMS subscription id. An id of -1, for example,
        // gives false.
        return defaultSMSSub >= 0;
    }

    /**
     * Reaches hidden TelephonyManager methods through reflection, so the result depends on the
     * device's framework.
     */
    public int getDefaultSim(Activity context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method method = telephonyManager.getClass().getDeclaredMethod("getDefaultSim");
            method.setAccessible(true);
            method.invoke(telephonyManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays -1 when getSmsDefaultSim is missing or its call throws, because exceptions are
        // only printed.
        int defaultSim = -1;
        try {
            Method method = telephonyManager.getClass().getDeclaredMethod("getSmsDefaultSim");
            defaultSim = (int) method.invoke(telephonyManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultSim;
    }


    /**
     * 判断系统是否是双卡双待手机
     */
    public boolean isMultiSim(Activity context) {
        // As in isDefaultSIMEnabled, a missing READ_PHONE_STATE starts a request and returns
        // false.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            return false;
        }
        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();
        // A null list, which means no usable SIM, gives false, and one active subscription also
        // gives false. Two or more give true.
        return subscriptionInfos != null && 2 <= subscriptionInfos.size();
    }

    /**
     * 调用指定电话号码
     * simIndex表示选择哪张SIM卡拨号，如果只有一张SIM卡可以传0；
     * 如果有两张，传递0或1来表示选择哪张SIM卡，
     * 但是弊端就是这个值会因手机厂商不同而不同，
     * 就会导致出错
     */
    public static void call(Activity context, int simIndex, String phoneNumber) {
        // Returns without dialing if there is no TelecomManager, READ_PHONE_STATE is not granted,
        // the device is below Android 6.0 or no call-capable account exists.
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager == null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<PhoneAccountHandle> phoneAccountHandles = telecomManager.getCallCapablePhoneAccounts();
            if (phoneAccountHandles == null || phoneAccountHandles.size() == 0) {
                return;
            }
            Intent intent = new Intent();
            // ACTION_CALL dials straight away with no confirmation screen, which needs the
            // CALL_PHONE permission to have been granted.
            intent.setAction(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            // As in callWithSim, a single call-capable account serves whatever simIndex says.
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountHandles.get(phoneAccountHandles.size() == 1 ? 0 : simIndex));
            // Used only for logging: the first account is logged whichever account was put in the
            // intent.
            PhoneAccountHandle phoneAccountHandle = phoneAccountHandles.get(0);
            Log.d("PhoneAccountHandle", "id: " + phoneAccountHandle.getId() + "componentName: " + phoneAccountHandle.getComponentName());
            context.startActivity(intent);
        }
    }

    /**
     * Runs the delete on a ThreadUtils pool of two threads, away from the caller's thread. onFail
     * ignores its Throwable, so a failed delete is not reported.
     */
    public void deleteRecord(Activity context) {
        ThreadUtils.executeByFixed(2, new ThreadUtils.Task<Object>() {
            @Override
            public Object doInBackground() throws Throwable {
                delPhoneRecord(context);
                return null;
            }

            @Override
            public void onSuccess(Object result) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFail(Throwable t) {

            }
        });
    }

    /**
     * 删除手机通话记录
     */
    private void delPhoneRecord(Activity context) {
        // A null selection removes every row of the call log.
        context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
    }


    /**
     * 开启通话监听
     */
    public void openCallListen(boolean openState, Activity context) {

        // On Android 6+ a missing overlay permission starts a request and returns without starting
        // the service. openCallListen has to be called again once the permission is granted.
        if (openState && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                askForDrawOverlay(context);
                return;
            }
        }
        // From Android 12 on, the listener starts only once READ_PRECISE_PHONE_STATE is granted.
        if (openState && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PRECISE_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }


        // Stopping also drops the listener. Installing a new one is left to the next
        // openCallListener.
        Intent intent = new Intent(context, CallListenerService.class);
        if (openState) {
            context.startService(intent);
        } else {
            context.stopService(intent);
            callStateListener = null;
        }


    }


    /**
     * 申请悬浮权限
     */
    private void askForDrawOverlay(Activity context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Both callbacks are empty, so granting the permission does not start listening by itself.
        PermissionUtils.requestDrawOverlays(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied() {
            }
        });
    }

    /**
     * 打开悬浮权限
     */
    private void openDrawOverlaySettings(Activity context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            // Reads the ACTION_MANAGE_OVERLAY_PERMISSION constant through reflection and opens the
            // overlay settings page for this package. Any exception shows a toast asking the user
            // to enable the permission by hand.
            Field field = Settings.class.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION");
            Intent intent = new Intent(field.get(null).toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showLong("请在悬浮窗管理中打开权限");
        }
    }


    /**
     * Dials through TelecomManager.placeCall with empty extras, so the system picks the account.
     * Without CALL_PHONE it requests the permission and returns, and neither dialing nor the show
     * fields are updated.
     */
    public void call(Activity context, String phoneContactPhone, String phoneContactName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            Bundle extras = new Bundle();

            Uri uri = Uri.parse("tel:" + phoneContactPhone);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.CALL_PHONE}, 1);
                return;
            }
            telecomManager.placeCall(uri, extras);

            showPhone = phoneContactPhone;
            // The label falls back to the number when the name is empty. For example, ("5550100",
            // "") gives showText "5550100".
            showText = TextUtils.isEmpty(phoneContactName) ? phoneContactPhone : phoneContactName;
        }

    }

    /**
     * The last number dialed and its display label. They start empty and change only after call or
     * callWithSim places a call.
     */
    public String showText = "";
    public String showPhone = "";

    /**
     * Here simIndex is one-based, 1 or 2; any other value shows a toast and returns. The static
     * call method takes a zero-based index instead.
     */
    public void callWithSim(Activity context, String phoneContactPhone, String phoneContactName, int simIndex) {
        if (1 == simIndex || 2 == simIndex) {
        } else {
            Toast.makeText(context, "SIM卡参数不合规", Toast.LENGTH_SHORT).show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            Bundle extras = new Bundle();

            Uri uri = Uri.parse("tel:" + phoneContactPhone);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE}, 1);
                return;
            }
            List<PhoneAccountHandle> phoneAccountHandles = telecomManager.getCallCapablePhoneAccounts();
            if (phoneAccountHandles == null || phoneAccountHandles.size() == 0) {
                return;
            }
            PhoneAccountHandle phoneAccountHandle;
            if (1 == phoneAccountHandles.size()) {
                phoneAccountHandle = phoneAccountHandles.get(0);
            } else {
                // With two or more accounts, simIndex 2 selects get(1), so only the first two
                // accounts can be reached.
                phoneAccountHandle = phoneAccountHandles.get(simIndex - 1);
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneContactPhone));
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountHandle);

            // Used only for logging, whichever account was chosen.
            PhoneAccountHandle phoneAccountHandleTest = phoneAccountHandles.get(0);
            Log.d("PhoneAccountHandle", "id: " + phoneAccountHandleTest.getId() + "componentName: " + phoneAccountHandleTest.getComponentName());
            context.startActivity(intent);

            showPhone = phoneContactPhone;
            showText = TextUtils.isEmpty(phoneContactName) ? phoneContactPhone : phoneContactName;
        }

    }


    /**
     * Reads the call log newest first and turns each row into a map of display strings. Without
     * READ_CALL_LOG it shows a toast and returns an empty list.
     */
    private List<Map<String, String>> getDataList(Activity context, int type) {
        List<Map<String, String>> list = new ArrayList<>();
        Uri uri = CallLog.Calls.CONTENT_URI;
        String[] projection = new String[]{
                CallLog.Calls.CACHED_NAME,//通话记录的联系人
                CallLog.Calls.NUMBER,//通话记录的电话号码
                CallLog.Calls.DATE,//通话记录的日期
                CallLog.Calls.DURATION,//通话时长
                CallLog.Calls.TYPE};//通话类型
        ContentResolver contentResolver = context.getContentResolver();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "没有获取通话记录权限！", Toast.LENGTH_SHORT).show();
            return list;
        }
        // 按照时间倒序查询
        // 此时的Cursor就是获取系统数据库某张表中的某些字段数据的游标
        Cursor cursor = contentResolver.query(uri, projection, null, null, "date DESC");
        // For type 1 only the newest row is passed to getCursorStr, which keeps it only if it is a
        // missed call. Any other type walks every row.
        if (type == 1) {//未接记录
            if (cursor.moveToFirst()) {
                getCursorStr(cursor, list, type);
            }
        } else {
            while (cursor.moveToNext()) {
                getCursorStr(cursor, list, type);
            }
        }
        cursor.close();
        return list;
    }


    /**
     * Builds one map per row with the keys name, number, duration, type, date and time, and adds
     * it to list. Row type values other than incoming, outgoing and missed leave typeStr empty.
     */
    private void getCursorStr(Cursor cursor, List<Map<String, String>> list, int type) {
        String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
        String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
        // Each formatter uses the device's default locale and time zone, so day boundaries follow
        // local time.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = simpleDateFormat.format(new Date(date));
        simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        String timeStr = simpleDateFormat.format(new Date(date));
        int duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
        int calltype = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        //当前日期
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayTime = simpleDateFormat.format(new Date());
        //昨天日期
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String yesterdayTime = simpleDateFormat.format(yesterday.getTime());
        //通话日期
        String calltime = simpleDateFormat.format(new Date(date));
        String typeStr = "";
        switch (calltype) {
            case CallLog.Calls.INCOMING_TYPE:
                typeStr = "打入";
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                typeStr = "打出";
                break;
            case CallLog.Calls.MISSED_TYPE:
                typeStr = "未接";
                break;
        }
        // Whole dates are compared. With today as 2024-03-01, a call that day reads 今天 and one
        // on 2024-02-29 reads 昨天.
        if (todayTime.equals(calltime)) {
            dateStr = "今天";
        }
        if (yesterdayTime.equals(calltime)) {
            dateStr = "昨天";
        }
        // A contact with no cached name is shown with a fixed placeholder.
        if (name == null) {
            name = "未备注联系人";
        }
        // Converts seconds into minutes and seconds. For example, a 125-second call gives min 2
        // and sec 5, so the duration reads "2分钟5秒".
        int min = duration / 60;
        int sec = duration % 60;
        String timeMin = "";
        if (min < 10) {
            timeMin = min + "分钟";
        } else {
            timeMin = min + "分钟";
        }
        String timeSec = "";
        if (sec < 10) {
            timeSec = sec + "秒";
        } else {
            timeSec = sec + "秒";
        }
        String timeAll = timeMin + timeSec;
        Map<String, String> callRecord = new HashMap<>();
        callRecord.put("name", name);
        callRecord.put("number", number);
        callRecord.put("duration", timeAll);
        callRecord.put("type", typeStr);
        callRecord.put("date", dateStr);
        callRecord.put("time", timeStr);
        // Type 1 keeps only missed calls. Any other type keeps every row.
        if (type == 1) { //未接电话
            if (typeStr.equals("未接")) {
                list.add(callRecord);
            }
        } else {
            list.add(callRecord);
        }
    }


    /**
     * 请求所有权限
     */
    public void requestPermission() {
        // The permissions are requested as one group with no callback, so this method does not
        // learn the outcome.
        PermissionUtils.permissionGroup(
                        /*电话
                        *通讯录
                        *通话
                        * */
                        Manifest.permission.CALL_PHONE
                        , Manifest.permission.READ_PHONE_STATE
                        , Manifest.permission.READ_PRECISE_PHONE_STATE
                        , Manifest.permission.SYSTEM_ALERT_WINDOW
                        , Manifest.permission.WRITE_CONTACTS
                        , Manifest.permission.WRITE_CALL_LOG
                        , Manifest.permission.READ_CONTACTS
                        , Manifest.permission.READ_CALL_LOG
                        /*录音*/
                        , Manifest.permission.WAKE_LOCK
                        , "android.permission.DISABLE_KEYGUARD"
                        , Manifest.permission.MODIFY_AUDIO_SETTINGS
                        , Manifest.permission.READ_EXTERNAL_STORAGE
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.RECORD_AUDIO
                        , "android.permission.MOUNT_UNMOUNT_FILESYSTEMS"
                )
                .request();

    }

}
