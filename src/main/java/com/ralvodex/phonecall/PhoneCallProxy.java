/*
 * Runs as uni-app's application hook: at app creation it stores the Application in CallConstance
 * and initialises MMKV storage, before any module method runs.
 */
package com.ralvodex.phonecall;

import android.app.Application;
import android.util.Log;

import com.ralvodex.phonecall.util.CallConstance;
import com.ralvodex.phonecall.util.mmkv.MMKVUtils;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * 文件描述：初始化所有第三方框架
 */

public class PhoneCallProxy implements UniAppHookProxy {

  @Override
  public void  onCreate(Application application) {
    Log.e("onSubProcessCreate","onSubProcessCreate");

    CallConstance.setApplication(application);

    MMKVUtils.newInstance().init(application);


  }

  /**
   * Sub-processes get no setup.
   */
  @Override
  public void onSubProcessCreate(Application application) {

  }

}
