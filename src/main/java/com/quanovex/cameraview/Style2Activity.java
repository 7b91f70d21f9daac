/*
 * Full-screen portrait camera screen built on android.hardware.Camera. It takes a photo or records
 * a clip from one round button, shows the result for confirmation, and returns the saved file
 * paths to the caller. onCreate reads the intent extras, sizes the views and wires the callbacks.
 * The preview SurfaceView's surfaceCreated opens a camera through switchCamera and its
 * surfaceDestroyed releases it, so hiding and showing that view closes and reopens the camera. A
 * photo is rotated by the orientation code taken at the shutter and written to a JPEG on a worker
 * thread; a recording runs MediaRecorder on the unlocked camera while a 100 ms Handler tick drives
 * the progress ring and the time label. The confirm button returns result code 1002 with type, url
 * and image extras, while cancel or back returns to the live preview.
 */
package com.quanovex.cameraview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.math.MathUtils;

import com.quanovex.cameraview.util.DeviceUtil;
import com.quanovex.cameraview.util.ScreenUtils;
import com.quanovex.cameraview.view.CameraPreviewView;
import com.quanovex.cameraview.view.RoundButtonView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the preview surface's callback, opening and releasing the camera, and as the click
 * listener for the close, switch-camera and flash buttons.
 */
public class Style2Activity extends AppCompatActivity implements SurfaceHolder.Callback, View.OnClickListener {
    private CameraPreviewView surfaceView;                  //用于预览的SurfaceView
    private SurfaceHolder surfaceHolder;                         //SurfaceView的控制器
    private ImageButton turnOffFlash;                                //闪光灯按钮
    private ImageView imagePicture;                              //图片显示框
    private RoundButtonView roundButton;                            //圆形拍照按钮
    private ImageButton close_back_btu;                              //关闭预览页面按钮
    private RelativeLayout bottomControlView;                       //底部按钮功能区域
    private RelativeLayout bottomControlOkView;                     //底部按钮功能----确定按钮区域
    private TypeButton btn_confirm;                                 //确定按钮
    private TypeButton btn_cancel;                                  //取消按钮

    private Camera camera;                                             //相机
    /**
     * True while a taken photo or a recorded clip is shown for confirmation; onBackPressed then
     * goes back to the live preview instead of leaving the screen.
     */
    private boolean isPreview;                                        //是否在预览状态
    private boolean setFlash;                                          //是否开启闪光灯

    private String saveDirectory;                                      //存储的目录
    private int Imagequality;                                        //保存图片的质量
    private String saveImagePath;                                      //保存图片的地址
    private String saveVideoPath;                                      //保存视频的地址
    private Thread saveImageThread;                                    //写入照片的线程
    private String mResolution;                                        //设置视频的分辨率
    private String mRatio;                                        //设置视频的尺寸比例
    private int setMediaQuality;                                  //设置拍摄视频的码率
    /**
     * Holds one of four codes, 90, 180, -90 or -180, written by the orientation listener; each
     * code is later mapped to a photo rotation and a recording hint. It starts at 90, so a capture
     * made before the first sensor event gets the mapping used for 90.
     */
    private int setOrientation = 90;                                   //旋转的角度

    private boolean isPreviewing = false;                                                  //是否正在预览
    /**
     * switchCamera flips this value before it opens a camera, so just before that call it holds
     * the other id, and just after it holds the id in use.
     */
    private int cameraId = 0;                                        //相机Id,0为后置和1为前置

    private MediaPlayer mediaPlayer;                                    //视频播放器
    private SurfaceView playVideoView;                                  //播放视频的SurfaceView
    private SurfaceHolder surfaceVideoHolder;                         //播放视频控制器
    private int widthPixels;                                        //屏幕的宽度(设置SurfaceView的宽度为屏幕的宽度)
    private OrientationEventListener orientationEventListener;          //监听手机旋转的角度

    private MediaRecorder mediaRecorder;                                //录制视频MediaRecorder
    private TextView setTip;                                            //提示文本
    /**
     * Advanced in 100 ms steps by the timer runnable and also used as the round button's progress
     * value; it is reset to 0 after each stop.
     */
    private int milliseconds = 0;                                     //记录递增时候的毫秒数
    private int minduration;                                          //最小录制视多长时间
    private String minTip;                                            //最小录制视频时长的提示文本
    private boolean isRecording = false;

    /**
     * The recording timer. startRecording posts the runnable; stopRecord, the failed-start path
     * and onDestroy remove it.
     */
    private Handler handler;
    private Runnable runnable;
    private TextView timeShowText;                                        //显示时间文本
    private TextView promptText;                                          //显示提示语文本
    private boolean isTimeShow;                                     // 是否显示时间
    private String formatCountTime;                                   //格式化时间
    private int heightPixels;                                         //屏幕高度


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on, shows the activity over the lock screen, wakes the display and
        // dismisses the keyguard.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Translucent status and navigation bars plus FLAG_LAYOUT_NO_LIMITS let the layout
            // extend under the system bars.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // setFitsSystemWindows is applied only when the content view already has a child at
            // this point.
            View rootView = ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            if (rootView != null)
                rootView.setFitsSystemWindows(true);
            setFullScreenWindowLayoutInDisplayCutout(getWindow());                      //极窄屏支持
        }
        // Runs before setContentView, so the immersive flags are on the decor view from the start.
        hideBottomUIMenu();
        setContentView(R.layout.activity_style2);
        mRatio = getIntent().getStringExtra("ratio");
        minduration = getIntent().getIntExtra("setMinduration", 0);
        minTip = getIntent().getStringExtra("minTip");
        float previewHeight;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 获取宽高
        widthPixels = dm.widthPixels;                                    //获取屏幕宽度
        // Preview heights are for portrait, so the ratio is height over width. On a 1080 px wide
        // screen the default gives 1.7777778 × 1080 = 1920 px, "3/4" gives 1440 px and "1/1" gives
        // 1080 px.
        previewHeight = 1.7777778f * widthPixels;
        if (mRatio.equals("1/1")) {
            previewHeight = widthPixels;
        } else if (mRatio.equals("3/4")) {
            previewHeight = 1.3333334f * widthPixels;
        }
        // 设置 surfaceView 的宽高
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthPixels, (int) previewHeight);
        // Only the "3/4" and "1/1" previews are centred; the default 16:9 preview keeps the
        // position the layout gives it.
        if (mRatio.equals("3/4") || mRatio.equals("1/1"))
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView = findViewById(R.id.surfaceView);
        surfaceView.setLayoutParams(layoutParams);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        turnOffFlash = findViewById(R.id.turnOffFlash);
        findViewById(R.id.close_back_btu).setOnClickListener(this);
        findViewById(R.id.switchCamera).setOnClickListener(this);
        turnOffFlash.setOnClickListener(this);
        imagePicture = findViewById(R.id.imagePicture);
        close_back_btu = findViewById(R.id.close_back_btu);
        bottomControlView = findViewById(R.id.bottomControlView);
        bottomControlOkView = findViewById(R.id.bottomControlOkView);
        roundButton = findViewById(R.id.roundButton);
        // The playback view starts with the same size as the preview and is always centred;
        // stopRecord later resizes it to the recorded clip.
        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(widthPixels, (int) previewHeight);
        videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playVideoView = findViewById(R.id.playVideoView);
        playVideoView.setLayoutParams(videoLayoutParams);
        setTip = findViewById(R.id.setTip);
        timeShowText = findViewById(R.id.timeShowText);
        promptText = findViewById(R.id.promptText);

        final String prompt = getIntent().getStringExtra("prompt");
        if (!TextUtils.isEmpty(prompt)) {
            promptText.setText(prompt);
            String promptColor = getIntent().getStringExtra("promptColor");
            // The promptColor extra must be a colour string Color.parseColor accepts, such as
            // "#FFFFFF"; it is read only when a prompt is given.
            promptText.setTextColor(Color.parseColor(promptColor));
            float textSize = getIntent().getFloatExtra("textSize", 16);
            promptText.setTextSize(textSize);
            promptText.setVisibility(View.VISIBLE);
        }

        mResolution = getIntent().getStringExtra("resolution");
        // Defaults to "720p"; lowercasing lets an extra such as "1080P" match the "1080p" check in
        // startRecording.
        if (TextUtils.isEmpty(mResolution)) {
            mResolution = "720p";
        } else {
            mResolution = mResolution.toLowerCase();
        }
        setFlash = getIntent().getBooleanExtra("setFlash", false);
        // The default bitrate is 5 × 1024 × 1024 = 5242880 bits per second, and the default
        // maximum duration is 11000 ms.
        setMediaQuality = getIntent().getIntExtra("setMediaQuality", 5 * 1024 * 1024);
        int setMaxduration = getIntent().getIntExtra("setMaxduration", 11 * 1000);
        int setFeatures = getIntent().getIntExtra("setFeatures", RoundButtonView.FEATURES_BOTH);
        int Cameras = getIntent().getIntExtra("Camera", 0);
        isTimeShow = getIntent().getBooleanExtra("isTimeShow", false);
        String SpeedColor = getIntent().getStringExtra("SpeedColor");
        timeShowText.setTextColor(Color.parseColor(SpeedColor));
        // The "Camera" extra is stored inverted because switchCamera flips cameraId before
        // opening. For example, Camera = 1 gives cameraId 0, which is flipped to 1, so camera 1
        // opens; any other value ends up opening camera 0.
        if (Cameras == 1)
            cameraId = 0;
        else
            cameraId = 1;
        final String timeType = getIntent().getStringExtra("timeType");
        SpeedColor = getIntent().getStringExtra("SpeedColor");
        setTip.setText(getIntent().getStringExtra("setTip"));
        // A final copy, so that the delayed runnable below can read the preview height.
        final float finalPreviewHeight = previewHeight;
        Handler hands = new Handler();
        hands.postDelayed(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
                heightPixels = getWindow().getDecorView().getHeight();

                int setTipMinDP = 35;
                int setTipMinPX = ScreenUtils.dpToPx(Style2Activity.this, setTipMinDP);

                // Runs 200 ms later, so the decor view has been laid out and has a real height.
                // freeSpace is the space below the preview: half the leftover for the centred
                // "3/4" and "1/1" previews, all of it otherwise. For example, 2340 - 1920 = 420
                // for 16:9 on a 1080 px wide screen.
                float freeSpace = (heightPixels - finalPreviewHeight) / 2;
                if (!(mRatio.equals("3/4") || mRatio.equals("1/1")))
                    freeSpace = heightPixels - finalPreviewHeight;
                // When less than 280 px is free below the preview, the bottom controls are lifted
                // so their top sits 280 + setTipMinPX above their laid-out top, and the tip sits
                // 40 px higher still. For example, with getTop 2000 and setTipMinPX 105, the
                // topMargin is 1615 and the tip's is 1575. The new params carry only a width, a
                // height and a top margin.
                if (280 > freeSpace) {
                    layoutParams.topMargin = bottomControlView.getTop() - 280 - setTipMinPX;
                    bottomControlView.setLayoutParams(layoutParams);
                    RelativeLayout.LayoutParams tipLayoutParams = new RelativeLayout.LayoutParams(widthPixels, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    tipLayoutParams.topMargin = bottomControlView.getTop() - 280 - setTipMinPX - 40;
                    setTip.setLayoutParams(tipLayoutParams);
                }
            }
        }, 200);

        //大拍照按钮事件监听
        roundButton.setMaxProgress(setMaxduration);
        roundButton.setFeatures(setFeatures);
        roundButton.setProgressColor(Color.parseColor(SpeedColor));
        roundButton.setClickEventListener(new RoundButtonView.clickEventListener() {
            @Override
            public void takePhoto() {
                setTip.setVisibility(View.GONE);                            //拍照时隐藏提示语
                promptText.setVisibility(View.GONE);
                timeShowText.setVisibility(View.GONE);
                findViewById(R.id.switchCamera).setVisibility(View.GONE);                 //拍照时隐藏切换相机按钮
                turnOffFlash.setVisibility(View.GONE);                 //拍照时隐藏闪光灯按钮
                close_back_btu.setVisibility(View.GONE);               //拍照时隐藏关闭按钮
                takePhotos();
            }

            @Override
            public void startRecord() {
                setTip.setVisibility(View.GONE);                   //录视频时隐藏提示语
                turnOffFlash.setVisibility(View.GONE);                 //录视频时隐藏闪光灯按钮
                close_back_btu.setVisibility(View.GONE);                     //录视频时隐藏关闭按钮
                findViewById(R.id.switchCamera).setVisibility(View.GONE);               //录视频时隐藏切换相机按钮
                if (isTimeShow)
                    timeShowText.setVisibility(View.VISIBLE);
                startRecording();
            }

            @Override
            public void stopRecord() {
                // The timer is stopped first, so milliseconds keeps the value the checks below
                // use.
                handler.removeCallbacks(runnable);
                roundButton.setProgress(0);                     //录视频结束时设置大拍照按钮的进度条为0
                if (mediaRecorder == null) {                    //录制没能开始（见 startRecording），回到预览
                    cancel(1);
                    return;
                }
                // MediaRecorder.stop throws when called too soon after start with no usable data.
                // So below 1000 ms of recording that failure is caught; the clip is then unfinished
                // and is dropped below as too short.
                if (milliseconds > 1000) {                            //如果录制时间大于1秒时，停止录制后释放，否则直接释放
                    mediaRecorder.stop();
                    mediaRecorder.release();
                    mediaRecorder = null;
                } else {
                    try {
                        mediaRecorder.stop();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    mediaRecorder.release();
                    mediaRecorder = null;
                }
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                String video_duration = null;
                try {
                    mediaMetadataRetriever.setDataSource(saveVideoPath);
                    video_duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } catch (RuntimeException e) {                  //未完成的视频文件无法读取
                    e.printStackTrace();
                }
                // The minimum length is checked against the duration stored in the file, not the
                // timer. A too-short clip, or one with no readable duration, is deleted, and the UI
                // goes back to preview with the tip fading out over 3 s.
                if (video_duration == null || Integer.parseInt(video_duration) < minduration) {       //录制时间低于指定的时长
                    milliseconds = 0;
                    if (!TextUtils.isEmpty(saveVideoPath)) {
                        File file = new File(saveVideoPath);
                        if (file.exists()) {
                            file.delete();
                            saveVideoPath = "";
                        }
                    }
                    cancel(1);
                    setTip.setText(minTip);
                    setTip.setVisibility(View.VISIBLE);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(setTip, "alpha", 1f, 0f);
                    animator.setDuration(3 * 1000);
                    animator.start();
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            setTip.setVisibility(View.GONE);
                        }
                    });
                    try {
                        mediaMetadataRetriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;

                }

                // The rotation, width and height are read before the retriever is released; a
                // missing rotation counts as 0.
                String strRotation = mediaMetadataRetriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                int rotationDegree = 0;
                if (strRotation != null) {
                    rotationDegree = Integer.parseInt(strRotation);
                }

                //获取视频第一帧作为预览图
                Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                try {
                    mediaMetadataRetriever.release();                       //停止视频文件的读取
                } catch (IOException e) {
                    e.printStackTrace();
                }
                saveImagePath = saveImage(bitmap);                        //保存视频第一帧图片
                float widthX = Float.parseFloat(width);
                float heightY = Float.parseFloat(height);
                RelativeLayout.LayoutParams lp;
                float videoHeight;
                // The playback view takes the screen width and keeps the clip's aspect ratio. For
                // rotation 0 or 180, a 1920×1080 clip on a 1080 px screen gives 1080 / 1920 × 1080
                // ≈ 607 px. For 90 or 270 the sides swap, giving 1920 / 1080 × 1080 = 1920 px. Any
                // other rotation leaves the earlier params.
                if (rotationDegree == 0 || rotationDegree == 180) {
                    videoHeight = heightY / widthX * widthPixels;
                    lp = new RelativeLayout.LayoutParams(widthPixels, (int) videoHeight);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    playVideoView.setLayoutParams(lp);
                } else if (rotationDegree == 270 || rotationDegree == 90) {

                    videoHeight = widthX / heightY * widthPixels;
                    lp = new RelativeLayout.LayoutParams(widthPixels, (int) videoHeight);
                    if (mRatio.equals("1/1") || mRatio.equals("3/4"))
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    playVideoView.setLayoutParams(lp);
                }

                // Switches to the confirmation state. Hiding surfaceView destroys its surface,
                // which releases the camera in surfaceDestroyed; showing playVideoView creates its
                // surface, which starts playback.
                close_back_btu.setVisibility(View.GONE);             //预览时隐藏关闭按钮
                bottomControlView.setVisibility(View.GONE);
                turnOffFlash.setBackground(getResources().getDrawable(R.drawable.flashbulb_close));
                bottomControlOkView.setVisibility(View.VISIBLE);
                surfaceView.setVisibility(View.GONE);
                playVideoView.setVisibility(View.VISIBLE);

                timeShowText.setVisibility(View.GONE);
                // With isPreview set, back returns to the preview; milliseconds is cleared for the
                // next recording.
                isPreview = true;
                milliseconds = 0;
            }
        });

        surfaceVideoHolder = playVideoView.getHolder();
        surfaceVideoHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A new player is built each time the playback surface is created. It loops the
                // clip at saveVideoPath; an IOException is only logged and leaves the view empty.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDisplay(holder);
                mediaPlayer.setLooping(true);
                try {
                    mediaPlayer.setDataSource(saveVideoPath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player is released whenever the playback surface goes away, as when cancel
                // hides the view.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        });

        //当屏幕方向旋转的时候，监听事件
        orientationEventListener = new OrientationEventListener(Style2Activity.this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN is reported when the phone lies flat; the last code is kept.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;  //手机平放时，检测不到有效的角度
                }
                // The circle is split into four 90-degree sectors centred on 0, 90, 180 and 270,
                // mapped to codes 90, 180, -90 and -180. For example, a reading of 100 falls in
                // 45–134 and sets 180.
                if ((orientation >= 0 && orientation < 45) || (orientation >= 315 && orientation < 360)) { //把orientation划分为4个区间,并赋予不同的角度值。
                    setOrientation = 90;
                } else if (orientation >= 45 && orientation < 135) {
                    setOrientation = 180;
                } else if (orientation >= 135 && orientation < 225) {
                    setOrientation = -90;
                } else if (orientation >= 225 && orientation < 315) {
                    setOrientation = -180;
                }
            }
        };

        // The listener is enabled only when the device can report orientation; otherwise
        // setOrientation stays 90.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }

        // The confirm and cancel buttons are sized at a 4.8th of the screen width, so 1080 / 4.8 =
        // 225 px.
        int TypeButtonSize = (int) (widthPixels / 4.8f);          // 确定和取消按钮大小
        btn_cancel = new TypeButton(this, 1, TypeButtonSize);
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams1.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        layoutParams1.setMargins(0, 0, 0, 0);
        btn_cancel.setLayoutParams(layoutParams1);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(0) pre-flips cameraId because showing the preview again recreates its
                // surface, and switchCamera flips the id back, reopening the same camera. The wait
                // then makes sure saveImagePath is set before the file is deleted.
                cancel(0);
                waitForSavedImage();
                if (!TextUtils.isEmpty(saveImagePath)) {
                    File file = new File(saveImagePath);
                    if (file.exists()) {
                        file.delete();
                        saveImagePath = "";
                    }
                }

                // The clip is deleted, and its path is cleared only when the file existed, so a
                // later confirm does not report a deleted file.
                if (!TextUtils.isEmpty(saveVideoPath)) {
                    File file = new File(saveVideoPath);
                    if (file.exists()) {
                        file.delete();
                        saveVideoPath = "";
                    }
                }
            }
        });
        btn_confirm = new TypeButton(this, TypeButton.TYPE_CONFIRM, TypeButtonSize);
        FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        layoutParams2.setMargins(0, 0, 0, 0);
        btn_confirm.setLayoutParams(layoutParams2);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waits for the photo write so that saveImagePath is set. A photo gives type
                // "image", an empty url and the image path; a clip gives type "video", the clip
                // path as url and the cover path as image. With neither path set, the intent
                // carries no extras.
                waitForSavedImage();
                Intent intent = new Intent();
                if (!TextUtils.isEmpty(saveImagePath) && TextUtils.isEmpty(saveVideoPath)) {
                    intent.putExtra("type", "image");
                    intent.putExtra("url", "");
                    intent.putExtra("image", saveImagePath);

                } else if (!TextUtils.isEmpty(saveVideoPath)) {
                    intent.putExtra("type", "video");
                    intent.putExtra("url", saveVideoPath);
                    intent.putExtra("image", saveImagePath);
                }
                setResult(1002, intent);
                finish();
            }
        });
        LinearLayout CancelButton = findViewById(R.id.cancelButton);
        CancelButton.addView(btn_cancel);
        LinearLayout ConfirmButton = findViewById(R.id.confirmButton);
        ConfirmButton.addView(btn_confirm);
        Intent intent = getIntent();
        // JPEG quality for saveImage, in Bitmap.compress's 0–100 range; the default is 90.
        Imagequality = intent.getIntExtra("quality", 90);
        saveDirectory = intent.getStringExtra("saveDirectory");
        String setFolder = intent.getStringExtra("setFolder");
        if (!TextUtils.isEmpty(saveDirectory)) {
            File file = new File(saveDirectory);
            if (!file.exists())
                file.mkdir();
            File newPath;
            // Joins the directory and setFolder with exactly one slash: "dir/" and "dir" both give
            // "dir/f" for folder "f". mkdir creates only the last level, so the parent must
            // already exist.
            if (saveDirectory.lastIndexOf("/") + 1 == saveDirectory.length()) {
                newPath = new File(saveDirectory + setFolder);
            } else {
                newPath = new File(saveDirectory + "/" + setFolder);
            }
            if (!newPath.exists())
                newPath.mkdir();
            saveDirectory = newPath.getAbsolutePath();
        } else {
            // Without a saveDirectory extra, the app-specific external files directory is used,
            // with setFolder as its type subfolder.
            saveDirectory = getExternalFilesDir(intent.getStringExtra("setFolder")).getPath();
        }
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Ticks every 100 ms and adds 100 to milliseconds. This value is also the progress
                // of the round button, whose maximum is setMaxduration (11000 by default).
                milliseconds += 100;
                roundButton.setProgress(milliseconds);
                // A timeType of "up" in any case counts up; every other value counts down.
                if (timeType.toLowerCase().equals("up")) {
                    // Counting up is shifted back by 1000 ms. At milliseconds = 61000, dt1 = 60,
                    // which shows "01:00".
                    float dt1 = (float) (milliseconds - 1000) / 1000;
                    // In the first second the value is negative, for example (100 − 1000) / 1000 =
                    // −0.9, and both casts truncate it to 0, so the label shows "00:00" until
                    // milliseconds passes 2000.
                    int fen = (int) (dt1 / 60);
                    int miao = (int) (dt1 % 60);
                    formatCountTime = String.format("%02d:%02d", fen, miao);
                    timeShowText.setText(formatCountTime);
                } else {
                    // Counting down shows the time left before the maximum. With a maximum of
                    // 11000 and milliseconds = 1000, 10 s remain, which shows "00:10".
                    float dtx2 = (float) (roundButton.getMaxProgress() - milliseconds) / 1000;
                    int fen2 = (int) (dtx2 / 60);
                    int miao2 = (int) (dtx2 % 60);
                    formatCountTime = String.format("%02d:%02d", fen2, miao2);
                    timeShowText.setText(formatCountTime);
                }
                // Reposts itself every 100 ms, so it keeps running until removeCallbacks is
                // called.
                handler.postDelayed(this, 100);
            }
        };

        surfaceView.setHandleEvent(new CameraPreviewView.HandleEvent() {
            @Override
            public void handleFocusEvent(float x, float y) {
                // The touch point is mapped across the view to the camera's −1000..1000 area
                // space. A touch at the centre of the view gives (0, 0) and the rect (−100, −100,
                // 100, 100); a touch at x = 0 gives left −1000, clamped to −1000..−900. The area
                // gets weight 1000, and exposure compensation is reset on each tap.
                if (camera != null) {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setExposureCompensation(0);
                    if (parameters.getMaxNumFocusAreas() > 0) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                        int left = (int) ((x / surfaceView.getWidth()) * 2000 - 1000);
                        int top = (int) ((y / surfaceView.getHeight()) * 2000 - 1000);
                        int touchRadius = 100;
                        int left1 = MathUtils.clamp(left - touchRadius, -1000, 1000);
                        int top1 = MathUtils.clamp(top - touchRadius, -1000, 1000);
                        int right2 = MathUtils.clamp(left + touchRadius, -1000, 1000);
                        int bottom2 = MathUtils.clamp(top + touchRadius, -1000, 1000);
                        Rect areaRect1 = new Rect(left1, top1, right2, bottom2);
                        focusAreas.add(new Camera.Area(areaRect1, 1000));
                        // 只有自动对焦的时候, 设置FocusArea才有效
                        parameters.setFocusAreas(focusAreas);
                        // setParameters and autoFocus can throw RuntimeException on some camera
                        // states; it is only logged, and the focus result is not used.
                        try {
                            camera.setParameters(parameters);
                            camera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Cameras without focus areas get only the exposure reset.
                        camera.setParameters(parameters);
                    }
                }
            }

            @Override
            public void brightnessProgress(int progress) {
                if (camera != null) {
                    Camera.Parameters parameters = camera.getParameters();
                    int maxExposureCompensation = parameters.getMaxExposureCompensation();
                    int minExposureCompensation = parameters.getMinExposureCompensation();
                    // Progress 0–200 is scaled linearly onto the exposure range. With min −12, max
                    // 12 and progress 150, the value is 24 × 0.75 − 12 = 6. The int cast truncates
                    // toward zero.
                    float exposureCompensationValue = (maxExposureCompensation - minExposureCompensation) * (progress / 200.f) + minExposureCompensation;
                    parameters.setExposureCompensation((int) exposureCompensationValue);
                    camera.setParameters(parameters);
                }
            }

            @Override
            public void setZoom(boolean isZoomIn) {
                if (camera != null) {
                    Camera.Parameters parameters = camera.getParameters();
                    // Moves one zoom step per call and stays within 0..getMaxZoom.
                    int zoom = parameters.getZoom();
                    if (isZoomIn) {
                        if (zoom < parameters.getMaxZoom()) {
                            zoom++;
                            parameters.setZoom(zoom);
                            camera.setParameters(parameters);
                        }
                    } else {
                        if (zoom > 0) {
                            zoom--;
                            parameters.setZoom(zoom);
                            camera.setParameters(parameters);
                        }
                    }
                }
            }
        });

        Handler synhandler = new Handler();
        // This runs 1 s later so the camera opened by surfaceCreated exists. When the setFlash extra
        // asks for it, it turns the torch on for the back camera if that is still open and its
        // flash is off.
        synhandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (setFlash && cameraId == 0 && camera != null) {
                    Camera.Parameters parameters = camera.getParameters();
                    if ("off".equals(parameters.getFlashMode())) {
                        parameters.setFlashMode("torch");
                        camera.setParameters(parameters);
                        turnOffFlash.setBackground(getResources().getDrawable(R.drawable.flashbulb_open));
                    }
                }
            }
        }, 1000);
    }

    private void startRecording() {
        // The timer starts before the recorder is set up; if the start fails, the catch below
        // removes it.
        handler.postDelayed(runnable, 0);
        mediaRecorder = new MediaRecorder();
        Camera.Parameters parameters = camera.getParameters();
        // The parameters are read while the camera is still locked; unlock must come before
        // setCamera so that MediaRecorder can drive the camera.
        camera.unlock();
        mediaRecorder.setCamera(camera);
        // MediaRecorder requires this order: sources, then output format, then encoders, then
        // size, bitrate and output file, then prepare and start. A call out of order throws
        // IllegalStateException.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        File saveDestDir = new File(saveDirectory);
        if (!saveDestDir.exists()) {
            saveDestDir.mkdir();
        }

        // The file name comes from the current time in ms, so two recordings get distinct names
        // unless they start in the same ms.
        String fileName = "video_" + System.currentTimeMillis() + ".mp4";
        File videoFile = new File(saveDestDir, fileName);

        // 设置视频分辨率相关参数
        int videoWidth = 0;                                   //设置视频的宽度
        int videoHigh = 0;                                    //设置视频的高度

        // 华为荣耀机型的码率固定设置为 0.4M
        if (DeviceUtil.isHuaWeiRongyao()) {
            mediaRecorder.setVideoEncodingBitRate(4 * 100 * 1000);
        } else {
            //VideoEncodingBit 视频清晰度，为0表示采用默认配置
            if (setMediaQuality > 0) {
                mediaRecorder.setVideoEncodingBitRate(setMediaQuality);
            }
        }

        //VideoFrameRate 设置帧数/秒，仅在相机支持该帧率时生效
        int videoFrameRate = getIntent().getIntExtra("setFrameRate", 25);
        // The requested rate, 25 by default, is set only when it equals one of the camera's
        // supported preview frame rates; otherwise the encoder default applies.
        if (videoFrameRate > 0) {
            List<Integer> parameterVideoFrameRate = parameters.getSupportedPreviewFrameRates();
            if (parameterVideoFrameRate != null) {
                for (int f : parameterVideoFrameRate) {
                    if (videoFrameRate == f) {
                        mediaRecorder.setVideoFrameRate(videoFrameRate);
                    }
                }
            }
        }

        List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
        if (videoSizes == null) {                              //相机没有单独的视频尺寸时，沿用预览尺寸
            videoSizes = parameters.getSupportedPreviewSizes();
        }
        // Reversing changes the list in place, so sizes are tried from the last of the camera's
        // order to the first. The first size above the height threshold whose ratio matches
        // exactly wins. The float compare works for exact sizes: 1080 / 1920 = 0.5625 = 9/16, and
        // 1080 / 1440 = 0.75.
        Collections.reverse(videoSizes);
        if (videoSizes != null) {
            for (Camera.Size size : videoSizes) {
                int setResolution;
                // "1080p" needs a height above 1000, and any other resolution a height above 700.
                // For example, 1280×720 at "720p" passes with 720 > 700 and 720 / 1280 = 0.5625,
                // so it is chosen for 16:9.
                if (TextUtils.isEmpty(mResolution) || !mResolution.equals("1080p"))
                    setResolution = 700;
                else
                    setResolution = 1000;
                if (size.height > setResolution) {
                    if (mRatio.equals("1/1")) {         //设置录制的界面尺寸
                        if ((size.width == size.height)) {
                            videoWidth = size.width;
                            videoHigh = size.height;
                            break;
                        }
                    } else if (mRatio.equals("3/4")) {
                        float temp = 3f / 4;
                        if (temp == (float) size.height / size.width) {
                            videoWidth = size.width;
                            videoHigh = size.height;
                            break;
                        }
                    } else {
                        float temp = 9f / 16;
                        if (temp == (float) size.height / size.width) {
                            videoWidth = size.width;
                            videoHigh = size.height;
                            break;
                        }
                    }
                }
            }
        }
        if (videoWidth > 0 && videoHigh > 0) {
            mediaRecorder.setVideoSize(videoWidth, videoHigh);
        } else {
            // With no match, the last entry of the reversed list is used, which is the first entry
            // in the camera's own order.
            Camera.Size rs = videoSizes.get(videoSizes.size() - 1);
            mediaRecorder.setVideoSize(rs.width, rs.height);
        }

        // The path is stored before start, so that stopRecord, the player and the cancel button
        // can find the file.
        saveVideoPath = videoFile.getAbsolutePath();
        mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
        // Recording uses the same preview surface, so the preview keeps showing while recording.
        mediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());

        // For the back camera, codes 90, 180, −180 and −90 map to hints 90, 180, 0 and 270. The
        // front camera maps 90 to 270 and −90 to 90, and keeps 180 and 0 for the other two.
        if (cameraId == 0) {
            if (setOrientation == 90) {
                mediaRecorder.setOrientationHint(90);
            } else if (setOrientation == 180) {
                mediaRecorder.setOrientationHint(180);
            } else if (setOrientation == -180) {
                mediaRecorder.setOrientationHint(0);
            } else if (setOrientation == -90) {
                mediaRecorder.setOrientationHint(270);
            }
        } else {
            if (setOrientation == 90) {
                mediaRecorder.setOrientationHint(270);
            } else if (setOrientation == 180) {
                mediaRecorder.setOrientationHint(180);
            } else if (setOrientation == -180) {
                mediaRecorder.setOrientationHint(0);
            } else if (setOrientation == -90) {
                mediaRecorder.setOrientationHint(90);
            }
        }

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // Nothing is recorded: the timer stops, the recorder is let go and the camera taken
            // back, and stopRecord then only returns to the preview.
            Log.e("MainActivity", "prepareVideoRecorder failed");
            // Undoes the start: the timer is removed, the recorder is released and nulled so
            // stopRecord only returns to the preview, the camera is locked again for the app, and
            // the path is cleared.
            handler.removeCallbacks(runnable);
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
            saveVideoPath = "";
        }
    }

    /**
     * Writes the bitmap as a JPEG at Imagequality into saveDirectory, creating the last directory
     * level if needed, under a time-based name. Errors are logged, and the path of the intended
     * file is returned either way. It is called from the photo worker thread and from stopRecord
     * on the UI thread.
     */
    public String saveImage(Bitmap bitmap) {
        File saveDestDir = new File(saveDirectory);
        if (!saveDestDir.exists()) {
            saveDestDir.mkdir();
        }

        String fileName = "image_" + System.currentTimeMillis() + ".jpg";
        File imageFile = new File(saveDestDir, fileName);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, Imagequality, outputStream);
            outputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, so it is closed even when compress or flush fails.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return imageFile.getAbsolutePath();
    }

    /**
     * 隐藏底部虚拟栏
     **/
    protected void hideBottomUIMenu() {
        // On API 12–18 only the navigation bar is hidden. From API 19 the immersive sticky flag
        // also lets a swipe show the bars briefly before they hide again.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Wraps the window's LayoutParams in a vendor class found by reflection and calls its
     * addHwFlags with a fixed flag value. On devices without that class or method, the exception
     * is logged and the window is left unchanged; a null window returns at once.
     */
    public static void setFullScreenWindowLayoutInDisplayCutout(Window window) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        try {
            Class layoutParamsExCls = Class
                    .forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(layoutParams);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, 0x00010000);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (IllegalAccessException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (InstantiationException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (InvocationTargetException e) {
            Log.e("test", "hw add notch screen flag api error");
        } catch (Exception e) {
            Log.e("test", "other Exception");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder arg0) {
        // Lets the preview view draw on itself, then opens the camera through switchCamera, which
        // flips cameraId to the id that should open.
        surfaceView.setWillNotDraw(false);
        switchCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) {
        // Releases the camera whenever the preview surface goes away, as when a result is shown or
        // the activity stops; surfaceCreated reopens it.
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public void takePhotos() {
        if (camera != null) {
            // The orientation code is captured at the shutter press, so later sensor changes do
            // not alter the photo's rotation.
            final int oldOrientation = setOrientation;
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, final Camera camera) {
                    // Set at once, so back during review returns to the preview.
                    isPreview = true;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Camera.Parameters parameters = camera.getParameters();
                            // The flash is turned off after capture, so a torch left on does not
                            // stay lit during review; the button icon is reset below.
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(parameters);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            Matrix matrix = new Matrix();
                            // For the back camera, codes 90, −180, 180 and −90 rotate by 90, 0,
                            // −180 and −90. The front camera uses the same rotations except that
                            // −180 sets none. Its preScale(−1, 1) is applied before the rotation
                            // and mirrors the image horizontally.
                            if (cameraId == 0) {
                                if (oldOrientation == 90)
                                    matrix.setRotate(90);
                                else if (oldOrientation == -180)
                                    matrix.setRotate(0);
                                else if (oldOrientation == 180)
                                    matrix.setRotate(-180);
                                else if (oldOrientation == -90)
                                    matrix.setRotate(-90);
                            } else {
                                if (oldOrientation == 90)
                                    matrix.setRotate(90);
                                else if (oldOrientation == 180)
                                    matrix.setRotate(-180);
                                else if (oldOrientation == -90)
                                    matrix.setRotate(-90);
                                matrix.preScale(-1, 1);
                            }
                            final Bitmap bitmaps = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                    bitmap.getHeight(), matrix, true);
                            imagePicture.setVisibility(View.VISIBLE);
                            // The image view spans the full width with its height wrapping the
                            // bitmap, and is centred for the "3/4" and "1/1" ratios.
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            if (mRatio.equals("3/4") || mRatio.equals("1/1"))
                                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            imagePicture.setLayoutParams(layoutParams);
                            imagePicture.setImageBitmap(bitmaps);
                            // Hiding the preview releases the camera through surfaceDestroyed;
                            // cancel makes it visible again.
                            surfaceView.setVisibility(View.GONE);

                            close_back_btu.setVisibility(View.GONE);             //拍照时隐藏关闭按钮
                            bottomControlView.setVisibility(View.GONE);
                            turnOffFlash.setBackground(getResources().getDrawable(R.drawable.flashbulb_close));
                            bottomControlOkView.setVisibility(View.VISIBLE);

                            // Writing the JPEG happens off the UI thread. saveImagePath is only
                            // set once the write has finished; confirm and cancel wait for it.
                            saveImageThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    saveImagePath = saveImage(bitmaps);
                                }
                            });
                            saveImageThread.start();
                        }
                    });
                }
            });
        }
    }

    /**
     * Waits for the photo that takePhotos is still writing, so its path is set.
     */
    private void waitForSavedImage() {
        // join blocks the UI thread until the write ends; with no photo thread it returns at once.
        // The field stays set after the thread finishes, so later joins return immediately.
        if (saveImageThread != null) {
            try {
                saveImageThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void switchCamera() {
        Camera.getNumberOfCameras();//得到摄像头的个数
        // The old camera is released before another is opened.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // The id is flipped before the open, so each call switches to the other camera.
        // surfaceCreated and cancel(0) depend on this flip.
        if (cameraId == 0) {
            cameraId = 1;
        } else {
            cameraId = 0;
        }
        camera = Camera.open(cameraId);
        Camera.Parameters parameter = camera.getParameters();
        // Only the back camera (id 0) shows the flash button; for the front camera the button is
        // hidden and the flash mode is forced off.
        if (cameraId == 0) {
            turnOffFlash.setVisibility(View.VISIBLE);
        } else {
            turnOffFlash.setVisibility(View.GONE);
            turnOffFlash.setBackground(getResources().getDrawable(R.drawable.flashbulb_close));
            parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameter);
        }

        // Picture sizes are tried in reversed order and must be taller than 1000 px with an exact
        // ratio match; 4000×3000 fits "3/4" because 3000 / 4000 = 0.75. With no match, the
        // fallback is the last entry of the reversed list.
        List<Camera.Size> sizes = parameter.getSupportedPictureSizes();
        Collections.reverse(sizes);
        int setwidth = 0, setheight = 0;
        for (Camera.Size size : sizes) {
            if (size.height > 1000) {
                if (mRatio.equals("1/1")) {
                    if (size.width == size.height) {
                        setwidth = size.width;
                        setheight = size.height;
                        break;
                    }
                } else if (mRatio.equals("3/4")) {
                    float temp = 3F / 4;
                    if (temp == (float) size.height / size.width) {
                        setwidth = size.width;
                        setheight = size.height;
                        break;
                    }
                } else {
                    float temp = 9f / 16;
                    if (temp == (float) size.height / size.width) {
                        setwidth = size.width;
                        setheight = size.height;
                        break;
                    }
                }
            }
        }
        if (setwidth > 0 && setheight > 0) {
            parameter.setPictureSize(setwidth, setheight);
        } else {
            Camera.Size rs = sizes.get(sizes.size() - 1);
            parameter.setPictureSize(rs.width, rs.height);
        }

        // Preview sizes use the camera's own order and no height minimum; the first exact ratio
        // match wins, and the fallback is entry 0.
        List<Camera.Size> previewsize = parameter.getSupportedPreviewSizes();
        setwidth = 0;
        setheight = 0;
        for (Camera.Size size : previewsize) {
            if (mRatio.equals("1/1")) {
                if (size.width == size.height) {
                    setwidth = size.width;
                    setheight = size.height;
                    break;
                }
            } else if (mRatio.equals("3/4")) {
                float temp = 3F / 4;
                if (temp == (float) size.height / size.width) {
                    setwidth = size.width;
                    setheight = size.height;
                    break;
                }
            } else {
                float temp = 9f / 16;
                if (temp == (float) size.height / size.width) {
                    setwidth = size.width;
                    setheight = size.height;
                    break;
                }
            }

        }
        if (setwidth > 0 && setheight > 0) {
            parameter.setPreviewSize(setwidth, setheight);
        } else {
            Camera.Size rs = previewsize.get(0);
            parameter.setPreviewSize(rs.width, rs.height);
        }

        try {
            Camera.CameraInfo info =
                    new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            // The shutter sound is turned off only when the camera reports that it can be
            // disabled.
            if (info.canDisableShutterSound)
                camera.enableShutterSound(false);                   // 静默拍照
            parameter.setExposureCompensation(0);
            // Captures are JPEG at quality 95; saveImage later re-encodes the rotated bitmap at
            // Imagequality.
            parameter.setJpegQuality(95);
            parameter.setPictureFormat(ImageFormat.JPEG);
            parameter.set("camera-sound", 0);

            camera.setParameters(parameter);

            // The display orientation is fixed at 90 for the portrait screen.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The close button finishes the activity without setting a result.
        if (v.getId() == R.id.close_back_btu) {
            finish();
        } else if (v.getId() == R.id.switchCamera) {
            switchCamera();
        } else if (v.getId() == R.id.turnOffFlash) {
            switchFlash();
        }
    }

    private void switchFlash() {
        // Toggles the flash: "off" becomes torch, and any other mode, including null, becomes off.
        // The button icon follows the new mode.
        Camera.Parameters parameters = camera.getParameters();
        String camera_parameter = parameters.getFlashMode();
        if (Camera.Parameters.FLASH_MODE_OFF.equals(camera_parameter)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            turnOffFlash.setBackground(getResources().getDrawable(R.drawable.flashbulb_open));
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            turnOffFlash.setBackground(getResources().getDrawable(R.drawable.flashbulb_close));
        }
    }

    /**
     * Returns the size with the largest width × height, keeping the earlier entry on ties, or null
     * for an empty list.
     */
    private Camera.Size getOptimalPictureSize(final List<Camera.Size> pictureSizes) {
        Camera.Size pictureSize = null;
        for (final Camera.Size size : pictureSizes) {
            if (pictureSize == null) {
                pictureSize = size;
            } else {
                final int resultArea = pictureSize.width * pictureSize.height;
                final int newArea = size.width * size.height;
                if (newArea > resultArea) pictureSize = size;
            }
        }

        return pictureSize;
    }


    @Override
    public void onBackPressed() {
        // During review, back returns to the preview through cancel(0) and leaves the saved files
        // and paths as they are.
        if (!isPreview)
            super.onBackPressed();
        else
            cancel(0);
    }

    /**
     * With index 0, cameraId is pre-flipped because the preview surface was hidden and will be
     * recreated, and switchCamera flips the id back. Index 1 comes from stopRecord, where the
     * preview was never hidden and the camera is still open, so no flip is needed.
     */
    private void cancel(int index) {
        if (index == 0)
            cameraId = cameraId == 0 ? 1 : 0;
        imagePicture.setVisibility(View.GONE);
        surfaceView.setVisibility(View.VISIBLE);
        close_back_btu.setVisibility(View.VISIBLE);
        bottomControlView.setVisibility(View.VISIBLE);
        timeShowText.setVisibility(View.GONE);
        isPreview = false;
        bottomControlOkView.setVisibility(View.GONE);
        // With index 0 this sees the pre-flipped id; switchCamera sets the final flash-button
        // state once the surface returns.
        if (cameraId == 0)
            turnOffFlash.setVisibility(View.VISIBLE);
        findViewById(R.id.switchCamera).setVisibility(View.VISIBLE);
        playVideoView.setVisibility(View.GONE);
        // The prompt is shown again only when the prompt extra gave it text.
        if (!TextUtils.isEmpty(promptText.getText()))
            promptText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On destroy, the timer, the camera, a running recorder and the orientation listener are
        // all released or stopped.
        handler.removeCallbacks(runnable);                      //停止录制计时
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // A recorder that is still running when the activity is destroyed is stopped before
        // release; a stop that fails, as right after start, is let go.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        // The orientation listener is disabled so that it stops receiving sensor events after the
        // activity is gone.
        orientationEventListener.disable();
    }
}
