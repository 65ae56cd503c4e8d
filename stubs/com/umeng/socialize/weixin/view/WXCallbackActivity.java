/*
 * 替身（stand-in）：代替友盟分享SDK的 com.umeng.socialize.weixin.view.WXCallbackActivity。
 * 此处没有该SDK，这里只接收微信的回调 Intent，然后关闭。
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes at once without reading the incoming intent, whereas the Umeng class passes
        // WeChat's response to its share API.
        finish();
    }
}
