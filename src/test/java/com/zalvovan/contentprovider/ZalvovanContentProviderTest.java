package com.zalvovan.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Base64;

import com.zalvovan.Configuration;
import com.zalvovan.test.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ZalvovanContentProviderTest {
    private static final String BASE = "content://com.zalvovan.sknightsmmo.ZalvovanContentProvider";

    private PublisherServer server;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        server = PublisherServer.start();
        Sdk.installApp();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String insert(String path) {
        return resolver.insert(Uri.parse(BASE + path), null).toString();
    }

    private String decoded(String path) {
        return new String(Base64.decode(insert(path), Base64.DEFAULT));
    }

    @Test
    public void customConfigurationTakesEffectAtTheNextSessionAndResets() {
        assertTrue(insert("/configuration/set?zone=dev").startsWith("Fail"));
        assertEquals("Success", insert("/configuration/set?zone=dev&useLog=true&useTraceLog=true"));

        Sdk.createSession(server);
        assertEquals("dev", Configuration.getZone());
        assertTrue(Configuration.getUseLog());

        String configuration = decoded("/configuration/get");
        assertTrue(configuration, configuration.contains("zone=real"));
        assertTrue(configuration, configuration.contains("custom configuration\n\nzone=dev\nuseLog=true"));
        String version = decoded("/sdkVersion/get");
        assertTrue(version, version.contains("gameCode:sknightsmmo") && version.contains("\nIAP:"));
        assertTrue(decoded("/traceLog/get").contains("Session.createSession"));

        assertEquals("Success", insert("/traceLog/reset"));
        assertFalse(decoded("/traceLog/get").contains("Session.createSession"));
        assertEquals("Success", insert("/configuration/reset"));
        assertFalse(decoded("/configuration/get").contains("custom configuration"));
    }
}
