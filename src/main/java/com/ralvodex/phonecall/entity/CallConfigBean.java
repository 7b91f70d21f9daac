package com.ralvodex.phonecall.entity;

/**
 * The in-call overlay and recorder config set from JS by setCallPageConfig. fastjson and Gson map
 * the public fields by name; colours are "#RRGGBB" strings and images are URLs or paths.
 */
public class CallConfigBean {
    public String recordPath;       //录音文件保存目录
    public String callInlabel;      //来电号码前的说明
    public String callOutlabel;     //呼叫号码前的说明
    public String labelColor;
    public boolean isRealPhone;     //是否显示真实号码
    public String showTxtColor;
    public float showTxtSize;
    public String bgImg;
    public String pickUpImg;
    public String hangUpImg;
    public String pickFreeImg;
    public String pickUpColor;
    public String hangUpColor;
    public String pickFreeColor;
}
