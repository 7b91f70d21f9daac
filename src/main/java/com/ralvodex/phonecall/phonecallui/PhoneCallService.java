/*
 * Acts as the in-call service that shows its own full-screen overlay window for calls. When a
 * ringing or connecting call is added, it wakes and unlocks the screen and adds an overlay. The
 * overlay shows the number, which may be masked, styled from a config bean, along with answer,
 * hang-up and speaker buttons. A Timer started in onCreate ticks every second; while isUp is set,
 * by STATE_ACTIVE or the answer button, it counts seconds on the UI thread, shows them as mm:ss
 * and reports them to CallMananger's listener. Disconnection or removal of the call takes the
 * overlay down and resets the count through stopTimer, and removal of the last call re-enables the
 * keyguard.
 */
package com.ralvodex.phonecall.phonecallui;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ThreadUtils;
import com.bumptech.glide.Glide;
import com.ralvodex.phonecall.ActivityStack;
import com.ralvodex.phonecall.CallMananger;
import com.ralvodex.phonecall.R;
import com.ralvodex.phonecall.entity.CallConfigBean;
import com.ralvodex.phonecall.listener.CallStateListener;
import com.ralvodex.phonecall.util.ConfigUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneCallService extends InCallService {

    /**
     * Chosen in onCallAdded from the call's first state: RINGING gives CALL_IN and CONNECTING
     * gives CALL_OUT. It decides the label text and whether the answer button is shown.
     */
    public enum CallType {
        CALL_IN,
        CALL_OUT
    }

    LinearLayout layoutPickUp;
    LinearLayout layoutPickFree;
    TextView tvPickUp;
    TextView tvPickFree;
    TextView tvHangUp;
    TextView tvCallingTime;
    TextView tvShowText;               //来电/呼叫号码显示
    TextView tvCallNumberLabel;        //来电号码前面的说明  (如：来电号码、呼叫号码)
    ImageView pickUp;//接听
    ImageView hangUp;
    ImageView pickFree;
    ImageView bg;

    /**
     * Fetched lazily in showFloatView; the removal paths use it only when inflate is non-null, by
     * which point showFloatView has set it.
     */
    WindowManager windowManager;
    /**
     * The overlay root. Every removal path checks it, removes it and sets it back to null, so
     * removeView runs once per attached overlay.
     */
    View inflate;
    private CallConfigBean callConfigBean;

    PhoneCallManager phoneCallManager;
    Timer onGoingCallTimer;       //计时器


    /**
     * Registered on each added call. STATE_ACTIVE starts the seconds count, and STATE_DISCONNECTED
     * closes PhoneCallActivity, takes the overlay down and resets the count; other states are
     * ignored.
     */
    private final Call.Callback callback = new Call.Callback() {
        @Override
        public void onStateChanged(Call call, int state) {
            super.onStateChanged(call, state);
            switch (state) {
                case Call.STATE_ACTIVE:
                    isUp = true;
                    break;
                case Call.STATE_DISCONNECTED:
                    isUp = false;
                    ActivityStack.getInstance().finishActivity(PhoneCallActivity.class);
                    if (inflate != null) {
                        windowManager.removeView(inflate);
                        inflate = null;
                        stopTimer();
                    }
                    break;
            }
        }
    };

    /**
     * Seconds counted since the call went up; it changes only inside the runnables posted to the
     * UI thread and is zeroed by stopTimer.
     */
    private int callingTime;
    /**
     * Gate for the ticking Timer, read on the Timer's own thread. It is set by STATE_ACTIVE or the
     * answer button and cleared by disconnect, removal and stopTimer.
     */
    boolean isUp = false;
    /**
     * Records the route the speaker button last chose; it starts false, meaning earpiece, and
     * flips after each press.
     */
    private boolean isOpenSpeaker;
    /**
     * Created on the first wakeUp and kept, so onCallRemoved re-enables the same keyguard lock it
     * disabled.
     */
    private KeyguardManager.KeyguardLock keyguardLock;

    @Override
    public void onCreate() {
        super.onCreate();


        isOpenSpeaker = false;

        phoneCallManager = new PhoneCallManager(this);

        onGoingCallTimer = new Timer();
        // Ticks every second for the life of the service (cancelled in onDestroy) and counts only
        // while isUp is true; tvCallingTime is assigned in showFloatView.
        onGoingCallTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isUp) {
                    //通话接通后每秒更新通话时长
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The counter is incremented inside the posted runnable, so the count
                            // and the views change on the same thread.
                            callingTime++;
                            if (tvCallingTime != null) {        //没有悬浮窗时只上报通话时长
                                if (tvCallingTime.getVisibility() != View.VISIBLE) {
                                    tvCallingTime.setVisibility(View.VISIBLE);
                                }
                                tvCallingTime.setText("通话中：" + getCallingTime());
                            }
                            // The listener is looked up on every tick, so one set later still
                            // receives the following ticks; it gets raw seconds, not the mm:ss
                            // text.
                            if (CallMananger.newInstance().getCallStateListener() != null) {
                                CallMananger.newInstance().getCallStateListener().callingTime(callingTime);
                            }
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    @Override
    public void onDestroy() {
        // Stops the per-second task scheduled in onCreate, so no more runnables are posted once
        // the service ends.
        onGoingCallTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        // Runs for every added call, including calls that end up with no overlay.
        wakeUp();

        call.registerCallback(callback);
        // Stored in a static field so the current call can be reached outside this service;
        // onCallRemoved clears it.
        PhoneCallManager.call = call;

        // Any first state other than RINGING or CONNECTING leaves callType null, and then no
        // overlay is shown.
        CallType callType = null;
        int state = call.getState();
        if (state == Call.STATE_RINGING) {                  //来电
            callType = CallType.CALL_IN;
        } else if (state == Call.STATE_CONNECTING) {               //去电
            callType = CallType.CALL_OUT;
        }

        if (callType != null) {
            Uri handle = call.getDetails().getHandle();
            // A hidden or restricted number has no handle.
            String handleStr = handle == null ? "" : handle.getSchemeSpecificPart();
            try {
                showFloatView(callType, handleStr);
            } catch (Exception e) {
                e.printStackTrace();
                // An overlay that failed before addView was never attached: nothing to remove later.
                if (inflate != null && inflate.getParent() == null) {
                    inflate = null;
                }
            }
        }

    }

    @SuppressLint("InvalidWakeLockTag")
    public void wakeUp() {
        try {
            // 解除锁屏
            if (keyguardLock == null) {
                KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                keyguardLock = mKeyguardManager.newKeyguardLock("unLock");
            }
            // Called on every wakeUp, even when the lock already existed.
            keyguardLock.disableKeyguard();

            // 唤醒屏幕
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; releasing it
            // straight away means the screen is not held on afterwards.
            PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK,
                    "bright");
            // 点亮屏幕
            mWakeLock.acquire();

            // 释放
            mWakeLock.release();
        } catch (Exception e) {
            Log.e("2222222222", e.toString());
        }
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        call.unregisterCallback(callback);
        PhoneCallManager.call = null;
        isUp = false;
        // The keyguard is restored only when no other call remains, so a call still in progress
        // keeps the screen unlocked. The lock is then dropped, so the next wakeUp creates a new
        // one.
        if (keyguardLock != null && getCalls().isEmpty()) {
            try {
                keyguardLock.reenableKeyguard();
            } catch (Exception e) {
                Log.e("2222222222", e.toString());
            }
            keyguardLock = null;
        }
        // Takes down an overlay still present at removal; when the disconnect callback already
        // removed it, inflate is null and nothing is removed twice.
        if (inflate != null) {
            windowManager.removeView(inflate);
            inflate = null;
            stopTimer();
        }
    }

    public void showFloatView(final CallType callType, String handleStr) throws Exception {
        // The configuration is reloaded on every call, so changes take effect on the next call. It
        // may be null, and each use below checks for that.
        callConfigBean = ConfigUtils.newInstance().getCallConfigBean();
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        // An existing view is reused, and every child reference is looked up again from it below.
        if (inflate == null) {
            inflate = LayoutInflater.from(getApplicationContext()).inflate(R.layout.float_view, null);
        }

        layoutPickUp = inflate.findViewById(R.id.layout_phone_pick_up);
        layoutPickFree = inflate.findViewById(R.id.layout_phone_pick_free);
        LinearLayout layoutHangUp = inflate.findViewById(R.id.layout_phone_hang_up);
        tvCallingTime = inflate.findViewById(R.id.tv_phone_calling_time);
        tvPickUp = inflate.findViewById(R.id.tv_phone_pick_up);
        tvHangUp = inflate.findViewById(R.id.tv_phone_hang_up);
        tvPickFree = inflate.findViewById(R.id.tv_phone_pick_free);
        tvCallNumberLabel = inflate.findViewById(R.id.tv_call_number_label);
        tvShowText = inflate.findViewById(R.id.tv_call_number);
        bg = inflate.findViewById(R.id.img_bg);
        pickUp = inflate.findViewById(R.id.img_phone_pick_up);
        hangUp = inflate.findViewById(R.id.img_phone_hang_up);
        pickFree = inflate.findViewById(R.id.img_phone_pick_free);

        //判断来电类型
        if (callType == CallType.CALL_IN) {  //来电
            if (callConfigBean != null && !TextUtils.isEmpty(callConfigBean.callInlabel)) {
                tvCallNumberLabel.setText(callConfigBean.callInlabel);
            } else {
                tvCallNumberLabel.setText("来电号码");
            }

            layoutPickUp.setVisibility(View.VISIBLE);
        } else if (callType == CallType.CALL_OUT) {  //呼出

            if (callConfigBean != null && !TextUtils.isEmpty(callConfigBean.callOutlabel)) {
                tvCallNumberLabel.setText(callConfigBean.callOutlabel);
            } else {
                tvCallNumberLabel.setText("呼叫号码");
            }

            layoutPickUp.setVisibility(View.GONE);
        }

        //来电号码前面说明
        if (callConfigBean != null && !TextUtils.isEmpty(callConfigBean.labelColor)) {
            // Color.parseColor throws IllegalArgumentException on an unrecognised string. That
            // exception leaves showFloatView before addView and is caught in onCallAdded, so no
            // overlay is shown.
            tvCallNumberLabel.setTextColor(Color.parseColor(callConfigBean.labelColor));
        } else {
            tvCallNumberLabel.setTextColor(Color.WHITE);
        }

        //配置文件假号码判断
        //来电
        if (callType == CallType.CALL_IN) {
            if (callConfigBean == null) {
                tvShowText.setText(handleStr);
            } else {
                // The real-number flag here is read from CallMananger's config bean, not from the
                // ConfigUtils bean checked just above.
                boolean isRealPhone = CallMananger.newInstance().getCallConfigBean().isRealPhone;
                if (isRealPhone) {  //控制是否显示真实号码
                    tvShowText.setText(handleStr);
                } else {
                    if (TextUtils.isEmpty(handleStr)) {
                        tvShowText.setText("");
                    } else if (handleStr.length() > 7) {
                        tvShowText.setText(handleStr.substring(0, 3) + "****" + handleStr.substring(7));
                    } else {
                        tvShowText.setText(handleStr.substring(0, 1) + "****");
                    }
                }
            }
        } else {
            //呼叫号码与配置的号码一致时，显示配置的文字
            String showPhone = CallMananger.newInstance().showPhone;
            // A match on the configured showPhone replaces the number with showText, before any
            // config or masking rule is checked.
            if (!TextUtils.isEmpty(showPhone) && showPhone.equals(handleStr)) {
                tvShowText.setText(CallMananger.newInstance().showText);
            } else if (callConfigBean == null) {          //配置文件为空
                tvShowText.setText(handleStr);
            } else {
                if (callConfigBean.isRealPhone) {       //控制是否显示真实号码
                    tvShowText.setText(handleStr);
                } else if (TextUtils.isEmpty(handleStr)) {
                    tvShowText.setText("");
                } else if (handleStr.length() > 7) {
                    tvShowText.setText(handleStr.substring(0, 3) + "****" + handleStr.substring(7));
                } else {
                    tvShowText.setText(handleStr.substring(0, 1) + "****");
                }
            }
        }

        //文字颜色
        if (callConfigBean != null && !TextUtils.isEmpty(callConfigBean.showTxtColor)) {
            tvShowText.setTextColor(Color.parseColor(callConfigBean.showTxtColor));
        }

        //文字大小
        if (callConfigBean != null && callConfigBean.showTxtSize != 0) {
            // Zero means not configured, so the layout's text size stays; the one-argument
            // setTextSize takes scaled pixels.
            tvShowText.setTextSize(callConfigBean.showTxtSize);
        }

        //背景图片
        if (callConfigBean != null && !TextUtils.isEmpty(callConfigBean.bgImg)) {
            // Only the background gets a placeholder; the icons below keep their layout images
            // while loading and fall back to built-in icons on error.
            Glide.with(inflate)
                    .load(callConfigBean.bgImg)
                    .placeholder(R.mipmap.bg)
                    .error(R.mipmap.bg)
                    .into(bg);
        }

        //接听按钮图标
        if (callConfigBean != null && !TextUtils.isEmpty(callConfigBean.pickUpImg)) {
            Glide.with(inflate)
                    .load(callConfigBean.pickUpImg)
                    .error(R.mipmap.ic_phone_pick_up)
                    .into(pickUp);
        }

        //挂断按钮图标
        if (callConfigBean != null && !TextUtils.isEmpty(callConfigBean.hangUpImg)) {
            Glide.with(inflate)
                    .load(callConfigBean.hangUpImg)
                    .error(R.mipmap.ic_phone_hang_up)
                    .into(hangUp);
        }

        //免提图标
        if (callConfigBean != null && !TextUtils.isEmpty(callConfigBean.pickFreeImg)) {
            Glide.with(inflate)
                    .load(callConfigBean.pickFreeImg)
                    .error(R.mipmap.ic_phone_pick_free_normal)
                    .into(pickFree);
        }

        //接听文字颜色
        if (callConfigBean != null && !TextUtils.isEmpty(callConfigBean.pickUpColor)) {
            tvPickUp.setTextColor(Color.parseColor(callConfigBean.pickUpColor));
        }

        //挂断文字颜色
        if (callConfigBean != null && !TextUtils.isEmpty(callConfigBean.hangUpColor)) {
            tvHangUp.setTextColor(Color.parseColor(callConfigBean.hangUpColor));
        }

        //免提文字颜色
        if (callConfigBean != null && !TextUtils.isEmpty(callConfigBean.pickFreeColor)) {
            tvPickFree.setTextColor(Color.parseColor(callConfigBean.pickFreeColor));
        }

        layoutHangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the counter at once instead of waiting for the disconnect callback, which
                // resets it again.
                phoneCallManager.disconnect();
                stopTimer();
            }
        });

        layoutPickUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneCallManager.answer();
                layoutPickUp.setVisibility(View.GONE);
                // Setting isUp here makes counting start at the tap, before STATE_ACTIVE arrives.
                isUp = true;
            }
        });

        layoutPickFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is swapped to match the new route, and the flag flips afterwards so the
                // next press goes the other way.
                if (isOpenSpeaker) {
                    setAudioRoute(CallAudioState.ROUTE_EARPIECE);
                    Glide.with(inflate).load(R.mipmap.ic_phone_pick_free_normal).into(pickFree);
                } else {
                    setAudioRoute(CallAudioState.ROUTE_SPEAKER);
                    Glide.with(inflate).load(R.mipmap.ic_phone_pick_free_selected).into(pickFree);
                }
                isOpenSpeaker = !isOpenSpeaker;

            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY needs API 26 and the draw-over-other-apps permission. Without
        // them addView throws, and onCallAdded catches the exception.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // Each assignment replaces the earlier flags instead of combining with them; on KITKAT and
        // later the flags in effect are flag_hide_navigation.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_FULLSCREEN;

        //兼容4.4 透明状态栏和虚拟导航栏
        final int flag_hide_navigation = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.flags = flag_hide_navigation;
        }

        // Real screen dimensions make the overlay cover the whole display, including the system
        // bar areas on API 17 and later.
        layoutParams.height = getScreenHeight();
        layoutParams.width = getScreenWidth();
        layoutParams.x = 0;
        layoutParams.y = 0;
        // Only after this call does inflate have a parent; the catch in onCallAdded relies on that
        // to tell an unattached view.
        windowManager.addView(inflate, layoutParams);
    }

    public int getScreenWidth() {
        WindowManager wm = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        // A missing WindowManager makes the overlay fill its parent instead.
        if (wm == null)
            return WindowManager.LayoutParams.MATCH_PARENT;
        Point point = new Point();
        // On API 17 and later getRealSize includes the system decoration areas; getSize on older
        // versions leaves them out.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealSize(point);
        } else {
            wm.getDefaultDisplay().getSize(point);
        }
        return point.x;

    }


    /**
     * Works like getScreenWidth but returns the vertical size.
     */
    public int getScreenHeight() {
        WindowManager wm = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)
            return WindowManager.LayoutParams.MATCH_PARENT;
        Point point = new Point();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealSize(point);
        } else {
            wm.getDefaultDisplay().getSize(point);
        }
        return point.y;
    }

    /**
     * Formats callingTime as zero-padded minutes and seconds, so 125 gives 02:05. Minutes are not
     * capped at 59, so 3725 gives 62:05.
     */
    private String getCallingTime() {
        String callingTimeStr;
        int minute = callingTime / 60;
        int second = callingTime % 60;
        if (minute < 10) {
            callingTimeStr = "0" + minute;
        } else {
            callingTimeStr = minute + "";
        }
        callingTimeStr = callingTimeStr + ":";
        if (second < 10) {
            callingTimeStr = callingTimeStr + "0" + second;
        } else {
            callingTimeStr = callingTimeStr + second;
        }
        return callingTimeStr;
    }

    /**
     * Leaves the Timer running; zeroing the count and clearing isUp makes later ticks do nothing
     * until isUp is set again.
     */
    private void stopTimer() {
        callingTime = 0;
        isUp = false;
    }

    CallStateListener callStateListener;

    public void setCallStateListener(CallStateListener callStateListener) {
        this.callStateListener = callStateListener;
    }

    public CallStateListener getCallStateListener() {
        return callStateListener;
    }
}
