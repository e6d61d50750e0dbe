/*
 * Serves as a diagnostic channel in which every request arrives through insert. The URI path picks
 * an action, and the answer comes back as the returned Uri rather than as a stored row. Reads of
 * the SDK and app versions, of the XML configuration plus any custom override, and of the trace
 * log are Base64-encoded into that Uri. Set and reset actions write or clear the custom
 * configuration or the trace log, then return a plain status text. query, update, delete and
 * getType return fixed values.
 */
package com.zalvovan.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;
import com.zalvovan.storage.ConfigurationDataManager;

import net.zalvovan.m.billing.raven.refer.IAP;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;

public class ZalvovanContentProvider extends ContentProvider {
    private String TAG = "ZalvovanContentProvider";
    
    /**
     * Paths are compared against uri.getPath() ignoring case, so /Configuration/Get picks the same
     * action as /configuration/get.
     */
    private final String CONFIGURATION_RESET = "/configuration/reset";
    private final String CONFIGURATION_SET = "/configuration/set";
    private final String CONFIGURATION_GET = "/configuration/get";
    private final String SDKVERSION_GET = "/sdkVersion/get";
    private final String TRACELOG_GET = "/traceLog/get";
    private final String TRACELOG_RESET = "/traceLog/reset";

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletion does nothing, and -1 is returned for every URI.
        return -1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        if (uri == null){
            Log.w(TAG, "uri is null");
            return null;
        }
        
        // contentValues is never read; the path and, for set, the query string carry everything.
        String path = uri.getPath();
        Log.d(TAG, "path " + path);
        
        if (TextUtils.isEmpty(path)){
            Log.w(TAG, "path is null or emphy");
            return null;
        }
        
        if (path.equalsIgnoreCase(SDKVERSION_GET)){
            Log.v(TAG, "Request get sdkVersion");
            return makeSDKVersionUri();
        } else if (path.equalsIgnoreCase(CONFIGURATION_GET)){
            Log.v(TAG, "Request get congifuration");   
            return makeConfigurationUri();
        } else if (path.equalsIgnoreCase(TRACELOG_GET)){
            Log.v(TAG, "Request get traceLog");
            return getTraceLog();
        } else if (path.equalsIgnoreCase(CONFIGURATION_RESET)) {
            Log.v(TAG, "Request congifuration reset");
            return resetConfiguration();
        } else if (path.equalsIgnoreCase(TRACELOG_RESET)) {
            Log.v(TAG, "Request traceLog reset");
            return resetTraceLog();
        } else if (path.equalsIgnoreCase(CONFIGURATION_SET)) {
            Log.v(TAG, "Request set congifuration");
            // getQuery gives the decoded query text after '?', which setConfiguration stores
            // whole.
            return setConfiguration(uri.getQuery());
        }
        
        return null;
    }
    
    private Uri setConfiguration(String data) {
        String result = "Success";
        Log.v(TAG, "data : " + data);
        if (TextUtils.isEmpty(data)) {
            Log.w(TAG, "data is null or empty");
            result = "Fail. cause of data is null or empty";
        } else {
            // Validation only checks that the three names occur somewhere in the text, so
            // zone=real&useLog=true&useTraceLog=false passes; values and format go unchecked.
            if (data.contains("zone") && data.contains("useLog") && data.contains("useTraceLog")) {
                ConfigurationDataManager.setCustomConfiguration(getContext(), data);
            } else {
                result = "Fail. cause of data is wrong : " + data;
                Log.w(TAG, "data is wrong : " + data);
            }
        }
        
        // The status text itself becomes the Uri, so callers read the outcome from the Uri's
        // string form.
        return Uri.parse(result);
    }
    private Uri resetConfiguration() {
        // Passing null is how the override is cleared, after which makeConfigurationUri shows only
        // the XML part.
        ConfigurationDataManager.setCustomConfiguration(getContext(), null);
        return Uri.parse("Success");
    }
    
    private Uri resetTraceLog() {
        LogImpl.getInstance().writeTraceLog(getContext(), null);
        return Uri.parse("Success");
    }
    
    private Uri makeSDKVersionUri() {
        Context context = getContext();
        StringBuilder result = new StringBuilder();
        // The result is newline-separated name:value lines, to which package and IAP lines are
        // added when available.
        result.append("netmarbles:").append(Configuration.getSDKVersion())//zalvovan
                                    .append("\ngameCode:").append(Configuration.getGameCode());//game code
        
        // app version
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            result.append("\npackageName:").append(packageInfo.packageName);
            result.append("\nversionCode:").append(String.valueOf(packageInfo.versionCode));
            result.append("\nversionName:").append(String.valueOf(packageInfo.versionName));
        } catch (Exception e1) {
            // If the package lookup fails, the version lines are left out and the remaining lines
            // are still returned.
            System.out.println("versionName Fail - " + e1.getMessage());
        }
        
        // iap
        try {
            Class clazz = IAP.class;
            // getVersion is looked up and invoked with a null target, as a static method; any
            // failure just omits the IAP line.
            Method method = clazz.getDeclaredMethod("getVersion");
            String iapVersion = (String) method.invoke(null);
            result.append("\nIAP:").append(iapVersion);
        } catch (Exception e) {
            // ignore
        }
        
        Log.v(TAG, "sdk version : " + result);
        // Bytes use the platform default charset, and Base64.DEFAULT wraps long output across
        // lines, so callers must Base64-decode the Uri's string.
        return Uri.parse(Base64.encodeToString(result.toString().getBytes(), Base64.DEFAULT));
    }
    
    private Uri getTraceLog(){
        try {
            String traceLog = LogImpl.getInstance().readTraceLog(getContext());
            return Uri.parse(Base64.encodeToString(traceLog.getBytes(), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, the exception message is encoded in the same way, so an error looks like
            // log text to the caller.
            return Uri.parse(Base64.encodeToString(e.getMessage().getBytes(), Base64.DEFAULT));
        }
    }

    private Uri makeConfigurationUri() {
        Context context = getContext();
        StringBuilder result = new StringBuilder();
        result.append("at res/xml/nmconfiguration.xml\n\n");
        // getIdentifier returns 0 when no such resource exists, leaving only the header and any
        // custom section.
        int confXmlId = context.getResources().getIdentifier("nmconfiguration", "xml", context.getPackageName());
        if (confXmlId != 0) {
            result.append(loadXml(context.getResources().getXml(confXmlId)));
        } else {
            Log.e(TAG, "res/xml/nmconfiguration.xml file is not found.");
        }
        
        String conf = ConfigurationDataManager.getCustomConfiguration(context);
        if (!TextUtils.isEmpty(conf)) {
            result.append("\n\nat custom configuration\n\n");
            
            // The stored override separates key=value pairs with &, so turning each & into a
            // newline matches the line layout of the XML section.
            conf = conf.replaceAll("&", "\n");
            result.append(conf);
        }
        return Uri.parse(Base64.encodeToString(result.toString().getBytes(), Base64.DEFAULT));
    }
    
    /**
     * Flattens the XML into name=text lines. Each start tag other than properties begins a line
     * with its name and '=', each text event appends its text, and every other event is skipped.
     * For <properties><zone>real</zone></properties> this yields zone=real.
     */
    private String loadXml(XmlPullParser parser) {
        StringBuilder result = new StringBuilder();
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String data = "";
                if (eventType == XmlPullParser.START_TAG) {
                    data = parser.getName();
                    if (data.equalsIgnoreCase("properties")) {
                        // The properties element adds no line; its children become the entries.
                        eventType = parser.next();
                        continue;
                    }
                    
                    // A newline is written only between entries, so the output starts without a
                    // blank line.
                    if (result.length() != 0) {
                        result.append("\n");
                    }
                    result.append(data);
                    data = "=";
                } else if (eventType == XmlPullParser.TEXT) {
                    data = parser.getText();
                } else {
                    eventType = parser.next();
                    continue;
                }
                
                result.append(data);
                eventType = parser.next();
            }
        } catch (Exception e) {
            // A parse error keeps the lines collected so far, and they are still returned.
            Log.w(TAG, "nmconfiguration.xml file parsing fail.");
            e.printStackTrace();
        }
        
        return result.toString();
    }

    @Override
    public boolean onCreate() {
        // No setup happens here; each action fetches getContext when it runs.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // No cursor is returned; reads go through insert instead.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return -1;
    }

}
