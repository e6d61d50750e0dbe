package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.test.Sdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    private Activity activity;

    @Before
    public void setUp() {
        Sdk.installApp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityManager.getInstance().setActivity(activity);
        ConfigurationImpl.getInstance().initWithXml();
    }

    @Test
    public void readsGameCodeFromNmConfiguration() {
        assertEquals("sknightsmmo", Configuration.getGameCode());
    }

    @Test
    public void setConfigurationKeepsTheLogOffInTheRealZone() {
        // as ZalvovanS.setConfiguration(zone, isUseLog) sets them
        Configuration.setZone("real");
        Configuration.setUseLog(true);
        Configuration.setMarket("googleplay");
        assertEquals("real", Configuration.getZone());
        assertFalse(Configuration.getUseLog());

        Configuration.setZone("dev");
        Configuration.setUseLog(true);
        assertEquals("dev", Configuration.getZone());
        assertTrue(Configuration.getUseLog());
        assertEquals("googleplay", Configuration.getMarket());
    }

    @Test
    public void sdkConfigurationSetsTheLanguageAndLocale() {
        Configuration.setLanguage(Configuration.Language.JAPANESE);

        assertEquals(Configuration.Language.JAPANESE, Configuration.getLanguage());
        assertEquals(Locale.JAPAN, Locale.getDefault());
        assertEquals(Locale.JAPAN, activity.getResources().getConfiguration().locale);
    }

    @Test
    public void createSessionRefusesAWrongZoneOrAMissingGameCode() throws Exception {
        Configuration.setZone("test");
        assertFalse(Session.createSession(activity));

        Configuration.setZone("dev");
        Configuration.setGameCode("");
        assertFalse(Session.createSession(activity));
        assertNull(Session.getInstance());

        Configuration.setGameCode(null);
        PublisherServer server = PublisherServer.start();
        try {
            Sdk.createSession(server);
        } finally {
            server.stop();
        }
    }
}
