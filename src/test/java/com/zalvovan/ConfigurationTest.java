package com.zalvovan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    @Test
    public void readsGameCodeFromNmConfiguration() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityManager.getInstance().setActivity(activity);
        ConfigurationImpl.getInstance().initWithXml();
        assertEquals("sknightsmmo", Configuration.getGameCode());
    }
}
