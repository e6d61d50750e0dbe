/*
 * Wraps the NmssSa security SDK so the game can start it, pass lifecycle and touch events to it,
 * and keep currency values in NmssSvInt holders. runNMSS stores the enable flag and game code,
 * then posts a runnable to the UI thread. That runnable initializes the SDK once, runs it under a
 * user ID, sets bInitNMSS and creates a fresh currency map. Until bInitNMSS is set, bHasNmss
 * returns false, so the SDK wrappers do nothing and GetCertValue returns its input unchanged.
 * Quest values are loaded separately by initQuestValue from a JSON object of integers.
 */
package com.zalvovan.sknightsmmo.sdk;

import com.epicgames.ue4.GameActivity;
import com.zalvovan.Session;
import com.zalvovan.sknightsmmo.R;

import java.util.HashMap;
import java.util.Iterator;

import nmss.app.NmssSa;
import nmss.app.NmssSvInt;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class NmssManager {
    private HashMap<Integer, NmssSvInt> currencyValue;
    private HashMap<String, QuestGameInfo> questValue;

    private boolean bEnableSecurity;

    /**
     * Set to true at the end of each run of the runnable. It keeps init from being repeated and
     * lets bHasNmss return true.
     */
    private boolean bInitNMSS = false;
    private String GameCode;

    /**
     * Returns true only when a run has completed and the SDK instance exists. An exception from
     * getInstObj is logged and treated as no SDK.
     */
    private boolean bHasNmss()
    {
        if(!bInitNMSS)
        {
            return false;
        }

        try {
            if (NmssSa.getInstObj() != null)
            {
                return true;
            }
        }catch (Exception e) {
            printLog("Exception bHasNmss : " + e.toString());
        }

        return false;
    }

    /**
     * Passed to init. InitCallbackStrings registers messages under the keys "default" and "1" to
     * "4". onDetectNotify is empty, so detection events are not handled here.
     */
    NmssSa.DetectCallBack NmssDetectCallBack = new NmssSa.DetectCallBack()
    {
        @Override
        public void onDetectNotify(int callConst, String callMsg) {

        }

        @Override
        public void InitCallbackStrings()
        {
            NmssSa.getInstObj().SetCustomMsg("default", "Hacking was detected.");
            NmssSa.getInstObj().SetCustomMsg("1","Application mudulation was detected.");
            NmssSa.getInstObj().SetCustomMsg("2","Hacking tool was detected.");
            NmssSa.getInstObj().SetCustomMsg("3","Hacking was detected.");
            NmssSa.getInstObj().SetCustomMsg("4","Emulator was detected");
        }
    };

    Runnable runnable = new Runnable() {
        public void run() {

            NmssSa nmss;
            nmss = NmssSa.getInstObj();

            boolean bExternalStore = isCPReal();
            if(nmss == null)
            {
                printLog("ZalvovanS.runNMSS() IsNull....................!!!!!!!!!!!!!!");
                return;
            }

            // Only the first run calls init. Later runNMSS calls skip it and call run again,
            // possibly with a different user ID.
            if(!bInitNMSS)
            {
                nmss.init(GameActivity.Get(), NmssDetectCallBack);
            }

            String nmssUserId;

            // With security enabled, the player ID from the session is used, and a null session
            // skips run while bInitNMSS is still set below. With security disabled and code "abc",
            // the ID is "abc_dev".
            if(bEnableSecurity)
            {
                Session session = Session.getInstance();
                if(session != null) {
                    nmssUserId = session.getPlayerID();
                    nmss.run(nmssUserId);
                }
            }else{
                nmssUserId = GameCode+"_dev";
                nmss.run(nmssUserId);
            }

            bInitNMSS = true;


            // Replaces the map on every run, so currency values stored earlier are discarded.
            initCurrency();
        }
    };

    public void Pause()
    {
        if(bHasNmss())
        {
            NmssSa.getInstObj().onPause();
        }
    }
    public void Resume()
    {
        if(bHasNmss())
        {
            NmssSa.getInstObj().onResume();
        }
    }

    /**
     * Reuses the holder already stored for id, or creates one. Before the first run the map is
     * null, so the write is dropped, but val is still returned.
     */
    public int setCurrent(int id, int val)
    {
        if(currencyValue != null)
        {
            NmssSvInt current = currencyValue.get(id);
            if(current == null)
            {
                current = new NmssSvInt();
            }
            current.set(val);
            currencyValue.put(id, current);
        }
        return val;
    }
    /**
     * Returns 0 for an unknown id or before the map exists, which cannot be told apart from a
     * stored 0.
     */
    public int getCurreny(int id)
    {
        if(currencyValue!= null)
        {
            NmssSvInt current = currencyValue.get(id);
            if(current != null)
            {
                return current.get();
            }
        }
        return 0;
    }
    public int getQuestValue2(String id)
    {
        QuestGameInfo item = questValue.get(id);
        if( item != null )
        {
            return item.getValue2();
        }
        // -10000 marks a quest id with no entry.
        return -10000;
    }
    public void initCurrency()
    {
        currencyValue = new HashMap<>();


    }

    /**
     * Scans the nmconfiguration XML for the first text after a "zone" start tag and returns true
     * only if that text is exactly "real". The scan stops once that text is read. A parse error
     * returns the result found so far.
     */
    private boolean isCPReal()
    {
        XmlPullParser xrp = GameActivity.Get().getResources().getXml(R.xml.nmconfiguration);
        boolean bReturn = false;
        // set once the text of the "zone" tag has been read
        boolean bFound = false;

        try {
            boolean reading = false;
            xrp.next();
            int eventType = xrp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT && !bFound) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:
                        String tagName = xrp.getName();

                        if (tagName.equals("zone")) {
                            reading = true;
                        }

                        break;
                    case XmlPullParser.END_TAG:

                        break;
                    case XmlPullParser.TEXT:
                        if (reading == true) {

                            if (xrp.getText().equals("real")) {
                                bReturn = true;
                            }
                            bFound = true;
                        }

                        break;
                }
                eventType = xrp.next();
            }
        }
        catch (Exception e) {
            return bReturn;
        }
        return bReturn;
    }


    /**
     * The runnable reads bEnableSecurity and GameCode only when it runs on the UI thread, so these
     * two fields must be set before it is posted.
     */
    public void runNMSS(boolean bEnable, String code)
    {
        printLog("ZalvovanS.runNMSS() isEnableSecurity: " + bEnable);

        bEnableSecurity = bEnable;
        GameCode = code;

        GameActivity.Get().runOnUiThread(runnable);
    }

    private void printLog(String sCmd) {
        ZalvovanS.getInstance().printLog(sCmd);
    }

    public void GetPoint(float x, float y)
    {
        if(bHasNmss())
        {
            NmssSa.getInstObj().GetPoint(x, y);
        }
    }

    public String GetCertValue(String str)
    {
        if(!bHasNmss())
        {
            return str;
        }

        // The SDK's value is returned and logged in place of the input.
        String  cert = NmssSa.getInstObj().getCertValue(str);

        printLog("ZalvovanS.progressAppCertVerify() :  " + cert);

        return cert;
    }

    public void VerifyAppCertValueNak()
    {
        if(bHasNmss())
        {
            NmssSa.getInstObj().detectApkIntgError(true, true);
        }
    }

    public void initQuestValue(String jsonList)
    {
        // The map is replaced before parsing, so a parse error leaves only the entries read before
        // the error. For example, {"q1":3} maps "q1" to QuestGameInfo(3).
        questValue = new HashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(jsonList.trim());
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                int val = jsonObject.getInt(key);
                questValue.put(key, new QuestGameInfo(val));
            }

        } catch (Exception e) {

        }

    }

}
