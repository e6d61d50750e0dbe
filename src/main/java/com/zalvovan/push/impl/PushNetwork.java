/*
 * Sends requests to a push server (device registration, lookup and deletion, push-allow reads and
 * updates both overall and per world, in-game message sending) and loads notification images
 * through a file cache. Each request method builds its URL from serverUrl, puts its data in a
 * string map (GET) or a JSON body (POST, DELETE), adds headers and passes everything to
 * HttpAsyncTask.execute, which reports back through the caller's listener. The service code comes
 * from Configuration.getGameCode() each time. getBitmap reads an image from the app files
 * directory, named after the URL's last path segment, and falls back to requestBitmap, which
 * downloads the image, saves it under that name and reports it.
 */
package com.zalvovan.push.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; every method is static, and the only thing shared between calls is
 * the image files kept in the app files directory.
 */
public class PushNetwork {
    /**
     * 기기 삭제. API: [DELETE] {base url}/v3/devices
     */
    public static void deleteDevicesV3(String serverUrl, String pushUniqueID, final HttpAsyncTask.HttpAsyncTaskListener lsn) {
        // The body is nested, so the request sends {"pushInformation": {serviceCode, channelCode,
        // deviceKey}} rather than flat fields.
        JSONObject param = new JSONObject();
        JSONObject pushInformation = new JSONObject();
        try {
            pushInformation.put("serviceCode", Configuration.getGameCode());
            pushInformation.put("channelCode", 100);
            pushInformation.put("deviceKey", pushUniqueID);
            param.put("pushInformation", pushInformation);
        } catch (JSONException e) {
            e.printStackTrace();
            // The listener is called at once, before this method returns, with a null second
            // argument; the return keeps a partly built body from being sent.
            lsn.onReceive(new Result(196613, e.getMessage()), null);
            return;
        }

        String urlString = String.format("%s/v3/devices", serverUrl);
        // This DELETE carries a JSON body, passed to execute in the same way as the POST methods
        // pass theirs.
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlString, "DELETE");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        Log.d("ZalvovanS.Push", "deleteDevicesV3");
        httpAsyncTask.execute(param, lsn);
    }

    /**
     * 푸시알림 허용/거절 조회. API: [GET] {base url}/v1/push/allow
     */
    public static void getAllowPush(String serverUrl, String registrationId, String pushInfo, final HttpAsyncTask.HttpAsyncTaskListener lsn) {
        // GET data is passed to execute as a string map, not a JSON body; HashMap accepts null
        // values, so a null registrationId or pushInfo goes in as is.
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("serviceCode", Configuration.getGameCode());
        paramMap.put("registrationId", registrationId);
        paramMap.put("userKey", pushInfo);

        String urlString = String.format("%s/v1/push/allow", serverUrl);
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlString, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");
        Log.d("ZalvovanS.Push", "getAllowPush");
        httpAsyncTask.execute(paramMap, lsn);
    }

    /**
     * 월드별 푸시 허용/거절 조회. API: [GET] {base url}/device/v1/pushAllow/world/:serviceCode
     */
    public static void getWorldAllowPush(String serverUrl, String registrationId, final HttpAsyncTask.HttpAsyncTaskListener lsn) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("registrationId", registrationId);
        paramMap.put("deviceOs", "A");

        // Unlike getAllowPush, the service code goes into the URL path here, and the map carries
        // only registrationId and the fixed deviceOs value.
        String urlString = String.format("%s/device/v1/pushAllow/world/%s", serverUrl, Configuration.getGameCode());
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlString, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");
        Log.d("ZalvovanS.Push", "getWorldAllowPush");
        httpAsyncTask.execute(paramMap, lsn);
    }

    /**
     * 이미지를 저장된 파일에서 읽어오고, 없으면 서버에서 받아옴.
     */
    public static void getBitmap(Context context, String url, final GetBitmapListener listener) {
        String filename = url.substring(url.lastIndexOf('/') + 1);

        File file = new File(context.getFilesDir(), filename);
        // On a cache hit the listener is called before getBitmap returns; on a miss it is called
        // later from the download callback.
        if (file.exists()) {
            BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
            bitmapFactoryOptions.inPurgeable = true;
            // BitmapFactory.decodeFile returns null when the file cannot be decoded, and in that
            // case the listener still receives result code 0.
            Bitmap noticeImage = BitmapFactory.decodeFile(
                    context.getFilesDir() + "/" + filename, bitmapFactoryOptions);
            listener.onGet(0, noticeImage);
        } else {
            requestBitmap(context, url, listener);
        }
    }

    /**
     * 기기의 서비스 코드별 정보 조회. API: [GET] {base url}/v3/devices
     */
    public static void getDevicesV3(String serverUrl, String pushUniqueKey, final HttpAsyncTask.HttpAsyncTaskListener lsn) {
        Map<String, String> paramMap = new HashMap<String, String>();

        paramMap.put("deviceKey", pushUniqueKey);
        paramMap.put("serviceCode", Configuration.getGameCode());
        // Because this map is String-typed, the channel code is the string "100" here, while the
        // JSON bodies send the integer 100.
        paramMap.put("channelCode", "100");

        String urlString = String.format("%s/v3/devices", serverUrl);
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlString, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");
        Log.d("ZalvovanS.Push", "getDevicesV3");
        httpAsyncTask.execute(paramMap, lsn);
    }

    /**
     * 푸시 허용/거절 상태 변경. API: [POST] {base url}/v1/push/allow
     */
    public static void postAllowPush(String serverUrl, String pushUnique, Push.AllowPushNotification noticePush, Push.AllowPushNotification gamePush,
                                     Push.AllowPushNotification noticeNightPush, String pushInfo, String gameToken,
                                     String curGameVersion, final HttpAsyncTask.HttpAsyncTaskListener lsn) {
        JSONObject json = new JSONObject();
        try {
            json.put("serviceCode", Configuration.getGameCode());
            json.put("registrationId", pushUnique);
            json.put("userKey", pushInfo);
            // NONE leaves the key out of the body, so that setting is not sent; any other value
            // becomes true only for ON. Example: notice ON, game NONE, night OFF gives
            // {"allowNoticePush":true,"allowNightNoticePush":false}.
            if (Push.AllowPushNotification.NONE != noticePush) {
                json.put("allowNoticePush", noticePush == Push.AllowPushNotification.ON);
            }

            if (Push.AllowPushNotification.NONE != gamePush) {
                json.put("allowGamePush", gamePush == Push.AllowPushNotification.ON);
            }

            if (Push.AllowPushNotification.NONE != noticeNightPush) {
                json.put("allowNightNoticePush", noticeNightPush == Push.AllowPushNotification.ON);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Unlike the device methods, this error Result is built with three arguments: two
            // fixed codes and the message.
            lsn.onReceive(new Result(196613, -110004, e.getMessage()), null);
            return;
        }

        String urlString = String.format("%s/v1/push/allow", serverUrl);
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlString, "POST");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        // Only the POST methods add gameToken and version headers; the GET and DELETE requests
        // send none.
        httpAsyncTask.addHeader("gameToken", gameToken);
        httpAsyncTask.addHeader("gameVersion", curGameVersion);
        Log.d("ZalvovanS.Push", "postAllowPush");
        httpAsyncTask.execute(json, lsn);
    }

    /**
     * 기기 등록. API: [POST] {base url}/v3.1/devices
     */
    public static void postDevicesV3(String serverUrl, String pushUnique, String pushUniqueKey, int pushAllowFlag,
                                     String pushInfo, String gameToken,
                                     String gameVersion, String operateType, String nmWorld,
                                     final HttpAsyncTask.HttpAsyncTaskListener lsn) {
        JSONObject param = new JSONObject();
        JSONObject pushInformation = new JSONObject();
        try {
            pushInformation.put("serviceCode", Configuration.getGameCode());
            pushInformation.put("channelCode", 100);
            pushInformation.put("deviceKey", pushUniqueKey);
            // pushServiceType is always 0, while pushAllowFlag is sent exactly as the caller
            // passes it.
            pushInformation.put("pushServiceType", 0);
            pushInformation.put("pushAllowFlag", pushAllowFlag);
            pushInformation.put("pushRegistrationID", pushUnique);
            pushInformation.put("userKey", pushInfo);
            pushInformation.put("operateType", operateType);
            param.put("pushInformation", pushInformation);
        } catch (JSONException e) {
            e.printStackTrace();
            lsn.onReceive(new Result(196613, e.getMessage()), null);
            return;
        }

        // Registration uses the v3.1 path, while lookup and deletion use v3 at the same base URL.
        String urlString = String.format("%s/v3.1/devices", serverUrl);
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlString, "POST");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        httpAsyncTask.addHeader("gameToken", gameToken);
        httpAsyncTask.addHeader("gameVersion", gameVersion);
        // The NMWorld header is added only when a world is given; with null it is left out
        // entirely.
        if(nmWorld != null) {
            httpAsyncTask.addHeader("NMWorld", nmWorld);
        }
        Log.d("ZalvovanS.Push", "postDevicesV3");
        httpAsyncTask.execute(param, lsn);
    }

    /**
     * 푸시 발송(인게임). API: [POST] {base url}/v2/messages/ingame
     */
    public static void postMessagesInGame(String serverUrl, String gameServiceCode, Map<String, Object> paramMap, String gameToken,
      final  HttpAsyncTask.HttpAsyncTaskListener lsn) {
        JSONObject json = new JSONObject();
        try {
            json.put("senderType", 0);
            json.put("channelCode", 100);
            json.put("serviceCode", gameServiceCode);

            // Only keys present in paramMap are copied, so a missing key leaves its field out of
            // the body.
            if(paramMap.containsKey("userKey")) {
                json.put("userKey", paramMap.get("userKey"));
            }

            if(paramMap.containsKey("message")) {
                // "message" must be a String holding a JSON object. Bad JSON text throws
                // JSONException and ends in the error path below. A value of another type throws
                // ClassCastException, which this catch does not handle.
                json.put("payload", new JSONObject((String) paramMap.get("message")));
            }

            if(paramMap.containsKey("to")) {
                String to = (String)paramMap.get("to");
                // All spaces are removed before splitting: "a, b ,c" becomes "a,b,c" and then
                // ["a","b","c"]. "a,,b" keeps an empty entry, trailing commas are dropped by
                // split, and "" gives one empty entry.
                to = to.replace(" ", "");
                String[] userKeys = to.split(",");

                JSONArray userKeyArray = new JSONArray();
                for(String userKey : userKeys) {
                    userKeyArray.put(userKey);
                }
                json.put("targetUserList", userKeyArray);
            }

            if(paramMap.containsKey("reserveDate")) {
                json.put("reserveDate", paramMap.get("reserveDate"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The error Result here uses a second code that differs from the one in postAllowPush.
            lsn.onReceive(new Result(196613, -109004, e.getMessage()), null);
            return;
        }

        String urlString = String.format("%s/v2/messages/ingame", serverUrl);
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlString, "POST");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        httpAsyncTask.addHeader("gameToken", gameToken);
        Log.d("ZalvovanS.Push", "postMessagesInGame");
        httpAsyncTask.execute(json, lsn);
    }

    /**
     * 월드별 푸시 허용/거절 변경. API: [POST] {base url}/device/v1/pushAllow/world/:serviceCode
     */
    public static void postWorldsAllowPush(String serverUrl, String pushUnique, Map<String, Object> paramMap, final HttpAsyncTask.HttpAsyncTaskListener lsn) {
        // The whole paramMap is converted by Utils.toJSON with no field filtering; the cast
        // assumes the conversion returns a JSONObject for a map.
        JSONObject json = (JSONObject) Utils.toJSON(paramMap);

        // registrationId and deviceOs go into the query string through plain String.format, while
        // the body carries only the caller's map.
        String urlString = String.format("%s/device/v1/pushAllow/world/%s?deviceOs=A&registrationId=%s", serverUrl, Configuration.getGameCode(), pushUnique);
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(urlString, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");
        Log.d("ZalvovanS.Push", "postWorldsAllowPush");
        httpAsyncTask.execute(json, lsn);
    }

    /**
     * Gets 0 with the bitmap for a cache hit or a successful download, and -1 with null when the
     * download fails.
     */
    public interface GetBitmapListener {
        void onGet(int resultCode, Bitmap bitmap);
    }

    /**
     * Creates the file or overwrites it. Any exception is printed and swallowed, so a failed save
     * does not stop the listener from getting the downloaded bitmap.
     */
    private static void saveBitmapToFile(Context context, String filename, Bitmap bitmap) {
        try {
            File file = new File(context.getFilesDir(), filename);
            OutputStream out = new FileOutputStream(file);
            // The image is always stored as PNG, whatever the downloaded format or the file's
            // extension; PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the image through executeBitmap, which returns a decoded Bitmap to the callback
     * instead of a response body.
     */
    private static void requestBitmap(final Context context, final String url, final GetBitmapListener getBitmapListener) {
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.executeBitmap(new HttpAsyncTask.HttpAsyncTaskBitmapListener() {
            @Override
            public void onReceive(Result result, Bitmap bitmap) {
                if (result.isSuccess()) {
                    int cut = url.lastIndexOf('/');   // URL의 마지막 경로 부분을 파일명으로 사용
                    String filename = url.substring(cut + 1);
                    // The file is saved before the listener is called, so a later getBitmap for
                    // the same URL finds the file and skips the download.
                    saveBitmapToFile(context, filename, bitmap);

                    getBitmapListener.onGet(0, bitmap);
                } else {
                    // Nothing is saved on failure, so the next getBitmap for this URL tries the
                    // download again.
                    getBitmapListener.onGet(-1, null);
                }
            }
        });
    }
}
