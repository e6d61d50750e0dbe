package com.zalvovan.sknightsmmo.sdk;

import static org.junit.Assert.assertEquals;

import com.zalvovan.test.Engine;
import com.zalvovan.test.Sdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.PublisherServer;

/** The engine's own patch download reporting its progress through the setters, read back by getPlatformValue. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvovan.sknightsmmo.sdk", shadows = Engine.class)
public class DownloadProgressTest {
    @Test
    public void progressSettersAnswerTheStatusWithinTheTotalsAndResetClearsThem() throws Exception {
        PublisherServer server = PublisherServer.start();
        Engine.launch(server);
        ZalvovanS game = ZalvovanS.getInstance();

        Engine.call("InitDownload", "");
        Engine.call("SetTotalDownloadSize", "2500000");
        Engine.call("SetTotalDownloadFileNum", "3");
        Engine.call("SetCurrentDownloadFileNum", "5");
        Engine.call("UpdateDownloadSpeed", "2");
        // what the engine reports past the totals is answered as the totals
        Engine.call("UpdateDownloadStatus", "3000000");
        Sdk.idleUntil(() -> Engine.params("UpdateDownloadStatus").size() == 2);
        assertEquals("{\"complete\":false,\"downloadsize\":2.5,\"totalsize\":2.5,\"errorcode\":0,\"speed\":2,"
                + "\"currentfile\":3,\"totalfile\":3,\"status\":1}", Engine.await("UpdateDownloadStatus"));
        assertEquals("5", game.getPlatformValue("currentFileNum", ""));

        Engine.call("DownloadComplete", "");
        Sdk.idleUntil(() -> Engine.params("UpdateDownloadStatus").size() == 3);
        JSONObject complete = new JSONObject(Engine.await("UpdateDownloadStatus"));
        assertEquals(true, complete.getBoolean("complete"));
        assertEquals(10, complete.getInt("status"));

        Engine.call("SetCDNErrorCode", "404");
        Engine.call("resetDownload", "");
        Sdk.idleUntil(() -> "1".equals(game.getPlatformValue("currentstatus", "")));
        assertEquals("0.0", game.getPlatformValue("totaldnsize", ""));
        assertEquals("0", game.getPlatformValue("totalFileNum", ""));
        assertEquals("0", game.getPlatformValue("CDNFailCode", ""));
        server.stop();
    }
}
