/*
 * Holds the SDK's process-wide configuration in one lazily created instance, with two layers per
 * setting. The base layer starts with defaults and is filled from the app's
 * res/xml/nmconfiguration.xml by initWithXml. The override layer is set by the public setters, or
 * by checkDynamicConfiguration from a stored "key=value&key=value" string. Each getter returns the
 * override when it is non-null and the base value otherwise, so an override wins whether it is set
 * before or after the XML load. checkConfiguration validates the effective game code and zone and
 * then the manifest permissions, and the language methods switch the process locale and store the
 * chosen language.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.base.GameDetails;
import com.zalvovan.logger.Logger;
import com.zalvovan.storage.ConfigurationDataManager;
import com.zalvovan.util.Utils;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class ConfigurationImpl {
    public static final String TAG = ConfigurationImpl.class.getName();

    /**
     * Initialization-on-demand holder: the JVM creates the instance the first time getInstance
     * touches this class, and class initialization runs it once even when the first calls come
     * from several threads at once.
     */
    private static class ConfigurationImplHolder {
        static final ConfigurationImpl instance = new ConfigurationImpl();
    }

    public static ConfigurationImpl getInstance() {
        return ConfigurationImplHolder.instance;
    }

    // load xml flag
    private boolean isLoadXML = false;

    /**
     * Base values, filled by loadXml and read only when the matching override is null. A tag
     * missing from the XML keeps the initializer below, for example the 15-second HTTP timeout.
     */
    private String gameCode;
    private String zone;
    private boolean useLog = false;
    private String market = "googleplay";
    private int httpTimeOutSec = 15;
    @Deprecated
    private String gmc2Url;
    private Configuration.SDKType sdkType = Configuration.SDKType.Default;
    private boolean useAdvertisingId = true;
    /**
     * No XML tag feeds this field, so the base value stays "1" and only setLocalizedLevel changes
     * what getLocalizedLevel returns.
     */
    private String localizedLevel = "1";

    /**
     * Override layer, where null means not set; that is why it uses boxed Boolean and Integer,
     * which can be absent, instead of primitives.
     */
    private TopPriorityConfiguration topPriorityConfiguration = new TopPriorityConfiguration();
    private class TopPriorityConfiguration {
        private String gameCode = null;
        private String zone = null;
        private Boolean useLog = null;
        private String market = null;
        private Integer httpTimeOutSec = null;
        @Deprecated
        private String gmc2Url = null;
        private Configuration.SDKType sdkType = null;
        private Boolean useAdvertisingId = null;
        private String localizedLevel = null;
    }

    private ConfigurationImpl() {
    }

    /**
     * The flag is set only after a parse that threw nothing. A null context, a missing resource or
     * a failed parse leaves it false, and a later call tries again; synchronized keeps two threads
     * from parsing and writing the base fields at the same time.
     */
    public synchronized void initWithXml(){
        if(isLoadXML){
            //already loaded
            return;
        }

        ActivityManager activityManager = ActivityManager.getInstance();
        Context context = activityManager.getApplicationContext();

        if(null == context){
            android.util.Log.e(TAG, "context is null");
            return;
        }

        Resources resources = context.getResources();

        // getIdentifier looks the resource up by name at run time and returns 0 when the app has
        // no such XML resource.
        int resourcesID = resources.getIdentifier("nmconfiguration", "xml", context.getPackageName());

        if(0 == resourcesID){
            Log.e(TAG, "res/xml/nmconfiguration.xml file is not found.");
            return;
        }

        XmlResourceParser parser = resources.getXml(resourcesID);

        loadXml(parser);
    }

    /**
     * Applies the stored custom string as overrides. Every getter reads overrides first, so this
     * works before or after initWithXml; it does nothing while there is no application context.
     */
    public void checkDynamicConfiguration(){
        ActivityManager activityManager = ActivityManager.getInstance();
        Context context = activityManager.getApplicationContext();

        if(null == context){
            Log.w(TAG, "context is null");
            return;
        }

        String customConfiguration = ConfigurationDataManager.getCustomConfiguration(context);

        initDynamicConfigurationValue(customConfiguration);
    }

    public boolean changeApplicationLocale()
    {
        return changeApplicationLocale(getLanguage());
    }

    /**
     * Returns true only when it really switched the default locale and updated the activity's
     * resources. It returns false when no language can be found or when the language equals the
     * current locale; an empty argument falls back to the stored default language.
     */
    public boolean changeApplicationLocale(String newLanguage)
    {
        ActivityManager activityManager = ActivityManager.getInstance();
        Context context = activityManager.getApplicationContext();

        if(TextUtils.isEmpty(newLanguage)){
            newLanguage = ConfigurationDataManager.getDefaultLanguage(context);
        }

        if(TextUtils.isEmpty(newLanguage)){
            Log.e(TAG, "language is null or empty");
            return false;
        }

        // "en-us" and "en_us" both become "en_us", which splits into language "en" and country
        // "US", upper-cased with the current default locale's rules.
        newLanguage = newLanguage.replace("-", "_");

        Log.v(TAG, "language  : "+newLanguage);

        String[] split = newLanguage.split("_");
        Locale locale = null;

        if (1 == split.length) {
            locale = new Locale(split[0]);
        } else if (2 == split.length) {
            locale = new Locale(split[0], split[1].toUpperCase(Locale.getDefault()));
        } else{
            Log.v(TAG, "split.length : "+split.length);
            Log.e(TAG, "error occured");
        }

        if(null == locale){
            Log.d(TAG, "locale is null. set default.");
            locale = Locale.getDefault();
        }

        Log.v(TAG, "get Language : "+locale.getLanguage());
        Log.v(TAG, "get Country : "+locale.getCountry());

        // The comparison uses the normalized input string, not the built Locale. With a default of
        // "en_US" and input "en-us" the two match ignoring case, so the method returns false
        // without touching any resources.
        String strCurLocale = Locale.getDefault().toString();
        if(strCurLocale.equalsIgnoreCase(newLanguage)){
            Log.v(TAG, "Equal locale return.");
            return false;    // Equal language
        }

        // set new locale
        Locale.setDefault(locale);

        // update configuration
        activityManager  = ActivityManager.getInstance();
        // The activity is dereferenced below, so this path needs a current activity. Its base
        // context's resources receive the new locale, and its display metrics are reused.
        Activity activity = activityManager.getActivity();
        context = activityManager.getApplicationContext();
        Resources res = context.getResources();
        android.content.res.Configuration conf = res.getConfiguration();

        // The Configuration object comes from the application context's resources. It is given the
        // new locale and then pushed into the activity's base-context resources by
        // updateConfiguration.
        conf.locale = locale;

        Context baseContext = activity.getBaseContext();

        res = baseContext.getResources();
        res.updateConfiguration(conf, activity.getResources().getDisplayMetrics());

        Log.v(TAG, "Locale.getDefault().toString() : "+Locale.getDefault());

        return true;
    }

    public String getDefaultLanguage(){
        ActivityManager activityManager = ActivityManager.getInstance();
        Context context = activityManager.getApplicationContext();

        return ConfigurationDataManager.getDefaultLanguage(context);
    }

    /**
     * Stores the current default locale's toString form, such as "en_US", as the fallback that
     * changeApplicationLocale uses for an empty language.
     */
    public void setDefaultLanguage(){
        ActivityManager activityManager = ActivityManager.getInstance();
        Context context = activityManager.getApplicationContext();

        Locale locale = Locale.getDefault();
        String defaultLanguage = locale.toString();
        ConfigurationDataManager.setDefaultLanguage(context, defaultLanguage);
    }

    /**
     * Notifies ActivityManager only when the locale really changed. The raw argument is then saved
     * to GameDetails and ConfigurationDataManager whether or not it changed, provided a context
     * exists, so getLanguage returns it later.
     */
    public void setLanguage(String language){
        Log.d(TAG, "Save language : "+language);

        if(changeApplicationLocale(language)){
            ActivityManager activityManager = ActivityManager.getInstance();
            activityManager.onConfigurationChanged();
        }

        ActivityManager activityManager = ActivityManager.getInstance();
        Context context = activityManager.getApplicationContext();

        if(null != context){
            GameDetails gameDetails = GameDetails.INSTANCE;
            gameDetails.set(context, "language", language);
            ConfigurationDataManager.setLanguage(context, language);
        }
    }

    public String getLanguage(){
        ActivityManager activityManager = ActivityManager.getInstance();
        Context context = activityManager.getApplicationContext();

        return ConfigurationDataManager.getLanguage(context);
    }

    public void disableUsePushIfNChina(){
    }

    /**
     * Passes isForce because the public setUseLog refuses any change while the zone is "real".
     */
    public void disableUseLogIfRealZone(){
        String zone = getZone();

        if(!TextUtils.isEmpty(zone) && zone.equalsIgnoreCase("real")){
            setUseLog(false, true);
        }
    }

    /**
     * Returns true only when a game code is set, the zone is dev, beta, alpha or real in any case,
     * and checkPermission passes. Each failing step logs a sample XML snippet or the bad zone and
     * returns false; for example "Real" passes, and "prod" logs "zone is wrong : prod".
     */
    public boolean checkConfiguration(){
        String error = null;

        if(TextUtils.isEmpty(getGameCode())) {
            StringBuffer sb = new StringBuffer();
            sb.append("gameCode is not setting.\n");
            sb.append("<!-- set your issued gameCode -->\n");
            sb.append("<gameCode>banana</gameCode>");

            error = sb.toString();
            Log.e(TAG, error);
        }else{
            String zone = getZone();

            if(!TextUtils.isEmpty(zone)){
                Log.v(TAG, "check zone");

                if( zone.equalsIgnoreCase("dev") ||
                        zone.equalsIgnoreCase("beta") ||
                        zone.equalsIgnoreCase("alpha") ||
                        zone.equalsIgnoreCase("real"))
                {

                    // Tests only the base market field. When it is empty, the field is reset to
                    // the default value and the check goes on instead of failing.
                    if(TextUtils.isEmpty(market)){
                        StringBuffer sb = new StringBuffer();
                        sb.append("nmconfiguration.xml is wrong.\n");
                        sb.append("market is not setting.\n");
                        sb.append("<!-- googleplay, onestore, facebook, kakaomarket, marblestore, ljsdk -->\n");
                        sb.append("<market>googleplay</market>");

                        error = sb.toString();
                        Log.w(TAG, error);

                        market = "googleplay";

                        return checkPermission();
                    }

                    return checkPermission();
                }else{
                    error = "zone is wrong : "+zone;
                }
            }else{
                StringBuffer sb = new StringBuffer();
                sb.append("zone is not setting.\n");
                sb.append("<!-- dev, real -->\n");
                sb.append("<zone>real</zone>");

                error = sb.toString();
            }

            Log.e(TAG, error);
        }

        return false;
    }

    /**
     * Every getter follows the same rule: the override when it is non-null, otherwise the base
     * value.
     */
    public String getGameCode() {
        if (topPriorityConfiguration.gameCode != null) {
            return topPriorityConfiguration.gameCode;
        }
        return gameCode;
    }

    public String getZone() {
        if (topPriorityConfiguration.zone != null) {
            return topPriorityConfiguration.zone;
        }
        return zone;
    }

    public void setUsePush(boolean usePush){
    }

    public void setUseLog(boolean useLog) {
        setUseLog(useLog, false);
    }

    /**
     * Stores the logging override and switches the Logger's debug flag in the same step. Without
     * isForce the change is refused when the effective zone is "real"; an empty zone allows it.
     */
    private void setUseLog(boolean useLog, boolean isForce) {
        String zone = getZone();

        if(isForce || TextUtils.isEmpty(zone) || !zone.equalsIgnoreCase("real")) {
            topPriorityConfiguration.useLog = useLog;
            Logger.getConfig().setDebug(useLog);
        }else{
            Log.w(TAG, "setUseLog not available in real zone");
        }
    }

    public boolean getUseLog() {
        if (topPriorityConfiguration.useLog != null) {
            return topPriorityConfiguration.useLog;
        }
        return useLog;
    }

    public String getMarket() {
        if (topPriorityConfiguration.market != null) {
            return topPriorityConfiguration.market;
        }
        return market;
    }

    public int getHttpTimeOutSec() {
        if (topPriorityConfiguration.httpTimeOutSec != null) {
            return topPriorityConfiguration.httpTimeOutSec;
        }
        return httpTimeOutSec;
    }

    @Deprecated
    public String getGmc2Url() {
        if (topPriorityConfiguration.gmc2Url != null) {
            return topPriorityConfiguration.gmc2Url;
        }
        return gmc2Url;
    }

    public Configuration.SDKType getSDKType() {
        if (topPriorityConfiguration.sdkType != null) {
            return topPriorityConfiguration.sdkType;
        }

        return sdkType;
    }

    public boolean getUseAdvertisingId() {
        if (topPriorityConfiguration.useAdvertisingId != null) {
            return topPriorityConfiguration.useAdvertisingId;
        }

        return useAdvertisingId;
    }

    public String getLocalizedLevel() {
        if (topPriorityConfiguration.localizedLevel != null) {
            return topPriorityConfiguration.localizedLevel;
        }
        return localizedLevel;
    }

    /**
     * The setters write only the override layer, so a later initWithXml never replaces their
     * values. Passing null to a String setter clears the override and exposes the base value
     * again.
     */
    public void setGameCode(String gameCode) {
        topPriorityConfiguration.gameCode = gameCode;
    }

    public void setZone(String zone) {
        topPriorityConfiguration.zone = zone;
    }

    public void setMarket(String market) {
        topPriorityConfiguration.market = market;
    }

    public void setHttpTimeOutSec(int httpTimeOutSec) {
        topPriorityConfiguration.httpTimeOutSec = httpTimeOutSec;
    }

    @Deprecated
    public void setGmc2Url(String gmc2Url) {
        topPriorityConfiguration.gmc2Url = gmc2Url;
    }

    public void setSDKType(Configuration.SDKType type) { topPriorityConfiguration.sdkType = type; }

    public void setUseAdvertisingId(boolean useAdvertisingId) {
        topPriorityConfiguration.useAdvertisingId = useAdvertisingId;
    }

    public void setLocalizedLevel(String localizedLevel) {
        topPriorityConfiguration.localizedLevel = localizedLevel;
    }

    /**
     * Returns false when the context is missing or when any of ACCESS_NETWORK_STATE, INTERNET or
     * VIBRATE is not granted, and logs one manifest snippet that lists only the missing
     * permissions. The RECEIVE permission only produces a warning and does not affect the result.
     */
    private boolean checkPermission(){
        ActivityManager activityManager = ActivityManager.getInstance();
        Context context = activityManager.getApplicationContext();

        if(null != context){
        }else{
            Log.e(TAG, "context is null");
            return false;
        }

        boolean check = true;

        check = Utils.checkPermission(context, "com.google.android.c2dm.permission.RECEIVE");

        if(!check){
            Log.w(TAG, "com.google.android.c2dm.permission.RECEIVE\" permission denied");
        }

        check = true;

        StringBuffer sb = new StringBuffer();
        sb.append("Check AndroidManifest.xml\n");
        sb.append("<manifest>\n");
        sb.append("   <application>\n");

        if(!Utils.checkPermission(context, "android.permission.ACCESS_NETWORK_STATE")){
            sb.append("       <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />\n");
            check = false;
        }

        if(!Utils.checkPermission(context, "android.permission.INTERNET")){
            sb.append("       <uses-permission android:name=\"android.permission.INTERNET\" />\n");
            check = false;
        }

        if(!Utils.checkPermission(context, "android.permission.VIBRATE")){
            sb.append("       <uses-permission android:name=\"android.permission.VIBRATE\" />\n");
            check = false;
        }

        if(!check){
            sb.append("   </application>\n");
            sb.append("</manifest>");

            Log.e(TAG, sb.toString());
        }

        return check;
    }

    /**
     * Walks the parser's events, remembering the last start tag's name and assigning each text
     * event to that tag's base field, with names matched ignoring case; unknown tags are skipped.
     * Any exception ends the parse, keeps the fields set so far and leaves isLoadXML false.
     */
    private void loadXml(XmlPullParser parser){
        try {
            String currentTag = null;
            for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
            {
                if(eventType == XmlPullParser.START_TAG)
                {
                    currentTag = parser.getName();
                }
                else if(eventType == XmlPullParser.TEXT)
                {
                    if(true == currentTag.equalsIgnoreCase("gameCode")){
                        gameCode = parser.getText();
                    }
                    else if(true == currentTag.equalsIgnoreCase("zone")){
                        zone = parser.getText();
                    }
                    else if(true == currentTag.equalsIgnoreCase("market")){
                        market = parser.getText();
                    }
                    else if(true == currentTag.equalsIgnoreCase("useLog")){
                        useLog = Boolean.parseBoolean(parser.getText());
                    }
                    else if(true == currentTag.equalsIgnoreCase("httpTimeOutSec")){
                        String strHttpTimeOutSec = parser.getText();

                        // Accepts only positive all-digit text: "30" sets 30, "0" is logged and
                        // ignored, and "-5" fails isDigitsOnly. Every rejected value leaves the
                        // previous value in place, 15 by default.
                        if(TextUtils.isEmpty(strHttpTimeOutSec) || !TextUtils.isDigitsOnly(strHttpTimeOutSec)){
                            Log.e(TAG, "httpTimeOutSec is null or empty or not digits");
                        }else{
                            int tmpHttpTimeOutSec = Integer.parseInt(strHttpTimeOutSec);
                            if(0 < tmpHttpTimeOutSec){
                                this.httpTimeOutSec = tmpHttpTimeOutSec;
                            }
                            else{
                                Log.e(TAG, "httpTimeOutSec <= 0");
                            }
                        }
                    }
                    else if(true == currentTag.equalsIgnoreCase("gmc2Url")){
                        gmc2Url = parser.getText();
                    }
                    else if(true == currentTag.equalsIgnoreCase("SDKType")){
                        sdkType = Configuration.SDKType.get(parser.getText());
                    }
                    else if(currentTag.equalsIgnoreCase("useAdvertisingId")) {
                        String strUseAdvertisingId = parser.getText();
                        // Only "false", in any case, turns the advertising id off; empty text or
                        // any other text, such as "no", turns it on.
                        if (!TextUtils.isEmpty(strUseAdvertisingId) && strUseAdvertisingId.equalsIgnoreCase("false")) {
                            this.useAdvertisingId = false;
                        } else {
                            this.useAdvertisingId = true;
                        }
                    }
                    else{
                        // ignore currentTag
                    }
                }
            }

            isLoadXML = true;

        } catch (Exception e) {
            Log.w(TAG, "nmconfiguration.xml file parsing fail.");
            e.printStackTrace();
        }
    }

    /**
     * Splits on "&" and then on "=": "zone=dev&useLog=true" applies zone "dev" and then useLog
     * "true". Pairs are applied in order, so a repeated key keeps its last value.
     */
    private void initDynamicConfigurationValue(String customConfiguration){
        android.util.Log.v(TAG, "initDynamicConfigurationValue : "+customConfiguration);

        if(TextUtils.isEmpty(customConfiguration))
        {
            return;
        }

        String[] tokens = customConfiguration.split("&");

        String key;
        String value;
        for (String token : tokens) {
            String[] keyVal = token.split("=");
            key = keyVal[0];
            value = keyVal[1];
            setDynamicConfiguration(key, value);
        }
    }

    /**
     * Recognizes zone, useLog and useTraceLog, ignoring case. useLog takes the forced path, so it
     * applies even in the real zone, and parseBoolean makes any text other than "true" turn
     * logging off. An empty key or value, or an unknown key, is only logged as a warning.
     */
    private void setDynamicConfiguration(String key, String value){
        String log;

        if(TextUtils.isEmpty(key)) {
            log = "key is null or empty";
        }else if(TextUtils.isEmpty(value)) {
           log = "value is null or empty";
        }else{
            if(key.equalsIgnoreCase("zone")){
                setZone(value);
                android.util.Log.d(TAG, "Set custom configuration. "+key+" : "+value);
                return;
            } else if(key.equalsIgnoreCase("useLog")){
                boolean enabled = Boolean.parseBoolean(value);
                setUseLog(enabled, true);
                android.util.Log.d(TAG, "Set custom configuration. "+key+" : "+value);
                return;
            }else if(key.equalsIgnoreCase("useTraceLog")){
                boolean enabled = Boolean.parseBoolean(value);
                android.util.Log.d(TAG, "set "+key+" : "+value);

                Log.useTraceLog = enabled;
                return;
            }else {
                log = "Wrong key name key : "+key+", value : "+value;
            }
        }

        android.util.Log.w(TAG, log);
    }

    /**
     * Logs the SDK version and the effective values from the getters, overrides included.
     */
    public void print() {
        StringBuffer sb = null;

        android.util.Log.i("PlatformSdk", "PlatformSdk SDK version " + Configuration.getSDKVersion());

        sb = new StringBuffer();
        sb.append("<<< Configuration Start >>>\n");
        sb.append("    GameCode : ");
        sb.append(getGameCode());
        sb.append("\n");
        sb.append("    Zone : ");
        sb.append(getZone());
        sb.append("\n");
        sb.append("    Market : ");
        sb.append(getMarket());
        sb.append("\n");
        sb.append("    UseLog : ");
        sb.append(getUseLog());
        sb.append("\n");
        sb.append("<<< Configuration End >>>\n");

        android.util.Log.i("PlatformSdk", sb.toString());
    }

    @Override
    public String toString() {
        // Reads the base fields directly, so unlike print it does not show values set through the
        // setters or the dynamic configuration.
        StringBuffer sb = new StringBuffer();

        sb.append("ConfigurationImpl{");
        sb.append("GameCode=").append(gameCode);
        sb.append(", Zone=").append(zone);
        sb.append(", Market=").append(market);
        sb.append(", UseLog=").append(useLog);
        sb.append(", HttpTimeOutSec=").append(httpTimeOutSec);
        sb.append(", GMC2Url=").append(gmc2Url);
        sb.append(", sdkType=").append(sdkType.name());
        sb.append(", useAdvertisingId=").append(useAdvertisingId);
        sb.append("}");

        return sb.toString();
    }
}
