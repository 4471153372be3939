package com.braberio.fanrenjie.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 接收微信回调的Activity
 */
public class WXEntryActivity extends WXCallbackActivity {
}
