/*
 * Checks under Robolectric that the manifest routes an explicit intent for the WeChat entry class
 * to WXEntryActivity, and that this activity is exported so another app can start it. It also
 * checks that the activity is already finishing right after creation.
 */
package com.bravinix.mahjong.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void weChatOpensExportedEntryThatHandsOnAndCloses() {
        // 微信打开 <包名>.wxapi.WXEntryActivity
        Intent intent = new Intent().setClassName("com.bravinix.mahjong", "com.bravinix.mahjong.wxapi.WXEntryActivity");
        // resolveActivity reads the merged manifest; if the activity were not declared, it would
        // return null and this line would throw.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(WXEntryActivity.class.getName(), info.name);
        assertTrue(info.exported);

        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        // setup runs create, start and resume, so isFinishing is true only if finish was called
        // during them.
        assertTrue(activity.isFinishing());
    }
}
