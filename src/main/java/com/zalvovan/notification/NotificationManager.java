package com.zalvovan.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Notification;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.TransferManager;
import com.zalvovan.core.nano.BasePacket;
import com.zalvovan.notification.nano.FilterValues;
import com.zalvovan.notification.nano.GetNotificationsReq;
import com.zalvovan.notification.nano.GetNotificationsRes;
import com.zalvovan.notification.nano.NotificationItem;
import com.zalvovan.notification.nano.NotificationNtf;
import com.zalvovan.notification.nano.User;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.TCPSession;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class NotificationManager extends TCPSession implements ITCPSession, ITransfer {

    private static final String TAG = NotificationManager.class.getCanonicalName();

    private final String KIT_NAME = "notification";

    private final String NOTIFICATION_COUNT = KIT_NAME + "/count";
    private final String NOTIFICATION_READ = KIT_NAME + "/read";
    private final String NOTIFICATION_SERVICE_DATA_KEY_DETAILS = KIT_NAME + "/serviceDataKey/details";
    private final String[] actions =
            new String[]{NOTIFICATION_COUNT, NOTIFICATION_READ, NOTIFICATION_SERVICE_DATA_KEY_DETAILS};

    private final String ALL = "all";

    private final String NM_DISPLAY = "NMDisplay";
    private final String NM_LANGUAGE = "NMLanguage";
    private final String NM_DEFAULT_LANGUAGE = "NMDefaultLanguage";
    private final String ZH_CN = "zh_CN";
    private final String ZH_TW = "zh_TW";
    private final String UNDER_LINE = "_";
    private final String NONE = "NONE";

    private static final String VERSION = "1.0.0.4100";

    private static class NotificationManagerHolder {
        final static NotificationManager instance = new NotificationManager();
    }

    private AtomicLong atomicLong = new AtomicLong();

    private NotificationDataManager notificationDataManager;

    private long getNotification;

    private final String SERVICE_DATA_KEYS = "serviceDataKeys";

    private NotificationManager() {
        initNotificationManager();

        android.util.Log.i(TAG, "[Plug-in Version] Notification : " + VERSION);
    }

    private void checkInvalidNotificationDetails(List<Notification.NotificationDetails> notificationDetailsList) {
        List<Notification.NotificationDetails> notificationDetailsListAll = notificationDataManager.getAllNotificationDetails();
        if (notificationDetailsListAll.size() == 0) {
            return;
        }

        List<Notification.NotificationDetails> deleteList = new ArrayList<>();
        for (Notification.NotificationDetails newDetails : notificationDetailsList) {
            String serviceCode = newDetails.serviceCode;
            String serviceDataKey = newDetails.serviceDataKey;

            if (!TextUtils.isEmpty(serviceCode) && !TextUtils.isEmpty(serviceDataKey)) {
                for (Notification.NotificationDetails savedDetails : notificationDetailsListAll) {
                    String serviceCodeSaved = savedDetails.serviceCode;
                    String serviceDataKeySaved = savedDetails.serviceDataKey;

                    if (!TextUtils.isEmpty(serviceCode) && !TextUtils.isEmpty(serviceDataKey)
                            && serviceCode.equalsIgnoreCase(serviceCodeSaved)
                            && serviceDataKey.equalsIgnoreCase(serviceDataKeySaved)) {
                        newDetails.read = savedDetails.read;

                        deleteList.add(savedDetails);
                        break;
                    }
                }
            }
        }

        if (deleteList.size() > 0) {
            notificationDataManager.deleteNotificationDetails(deleteList);
        }
    }

    private boolean checkNMDisplay(Map<String, List<String>> filter) {
        if (filter.containsKey(NM_DISPLAY) == false) {
            return true;
        }

        List<String> valueList = filter.get(NM_DISPLAY);
        if (valueList == null || valueList.size() == 0) {
            Log.v(TAG, "Invalid notification : reason(NMDisplay is null or empty)");
            return false;
        }

        if (valueList.contains("N")) {
            Log.v(TAG, "Invalid notification : reason(NMDisplay contains 'N')");
            return false;
        } else if (valueList.contains("Y")) {
            return true;
        } else {
            // Unknown value
            Log.v(TAG, "Invalid notification : reason(NMDisplay contains unknown values) : " + valueList);
            return false;
        }
    }

    private Notification.NotificationDetails convert(NotificationItem serverNotification) {
        if (serverNotification == null) {
            return null;
        }

        Notification.NotificationDetails details = new Notification.NotificationDetails();
        details.sequence = serverNotification.sequence;
        details.startDate = serverNotification.startDate;
        details.endDate = serverNotification.endDate;
        details.type = serverNotification.type;
        details.serviceCode = serverNotification.serviceCode;
        details.serviceDataKey = serverNotification.serviceDataKey;
        details.filter = convert(serverNotification.filter);
        details.extraData = serverNotification.extraData;
        details.deleted = serverNotification.deleted;
        details.read = false;

        return details;
    }

    private Map<String, List<String>> convert(Map<String, FilterValues> from) {
        Map<String, List<String>> to = new HashMap<String, List<String>>();
        if (from == null) {
            return to;
        }

        for (String key : from.keySet()) {
            FilterValues filterValues = from.get(key);
            if (filterValues == null) {
                continue;
            }

            String[] filterValue = filterValues.values;
            if (filterValue == null) {
                continue;
            }

            to.put(key, Arrays.asList(filterValue));
        }

        return to;
    }

    private byte[] convert(MessageNano messageNano) {
        byte[] bytes = new byte[messageNano.getSerializedSize()];
        CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(bytes);

        try {
            messageNano.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    private void convertDeviceInfoNMLanguage(Map<String, String> deviceInfo) {
        if (deviceInfo == null || deviceInfo.size() == 0) {
            return;
        }

        if (deviceInfo.containsKey(NM_LANGUAGE) == false) {
            return;
        }

        String value = deviceInfo.get(NM_LANGUAGE);
        if (TextUtils.isEmpty(value)) {
            return;
        }

        if (value.equalsIgnoreCase(ZH_CN) || value.equalsIgnoreCase(ZH_TW)) {
            return;
        }

        if (value.contains(UNDER_LINE)) {
            String[] valueSplit = value.split(UNDER_LINE);
            if (valueSplit.length > 0) {
                if (TextUtils.isEmpty(valueSplit[0]) == false) {
                    deviceInfo.put(NM_LANGUAGE, valueSplit[0].toLowerCase(Locale.US));
                }
            }
        }
    }

    private void convertFilterNMLanguage(Map<String, List<String>> filter) {
        if (filter == null || filter.size() == 0) {
            return;
        }

        if (filter.containsKey(NM_LANGUAGE) == false) {
            return;
        }

        List<String> valueList = filter.get(NM_LANGUAGE);

        List<String> newList = new ArrayList<>();
        for (String value : valueList) {
            if (TextUtils.isEmpty(value)) {
                continue;
            }

            if (value.equalsIgnoreCase(ZH_CN)) {
                newList.add(ZH_CN);
            } else if (value.equalsIgnoreCase(ZH_TW)) {
                newList.add(ZH_TW);
            } else if (value.contains(UNDER_LINE)){
                String[] valueSplit = value.split(UNDER_LINE);
                if (valueSplit.length > 0) {
                    if (TextUtils.isEmpty(valueSplit[0]) == false) {
                        newList.add(valueSplit[0].toLowerCase(Locale.US));
                    }
                }
            } else {
                newList.add(value.toLowerCase(Locale.US));
            }
        }

        filter.put(NM_LANGUAGE, newList);
    }

    private void deleteNotification(List<Notification.NotificationDetails> notificationDetailsList) {
        Log.v(TAG, "deleteNotification");

        if (notificationDetailsList == null || notificationDetailsList.size() == 0) {
            return;
        }

        List<Notification.NotificationDetails> deletedNotificationDetailsList = new ArrayList<>();

        List<Notification.NotificationDetails> notificationDetailsListAll = notificationDataManager.getAllNotificationDetails();
        if (notificationDetailsListAll == null || notificationDetailsListAll.size() == 0) {
            return;
        }

        for (Notification.NotificationDetails notificationDetails : notificationDetailsList) {
            String serviceCode = notificationDetails.serviceCode;
            String serviceDataKey = notificationDetails.serviceDataKey;

            if (TextUtils.isEmpty(serviceCode) || TextUtils.isEmpty(serviceDataKey)) {
                continue;
            }

            for (Notification.NotificationDetails notificationDetailsAll : notificationDetailsListAll) {
                String serviceCodeAll = notificationDetailsAll.serviceCode;
                String serviceDataKeyAll = notificationDetailsAll.serviceDataKey;

                if (TextUtils.isEmpty(serviceCodeAll) || TextUtils.isEmpty(serviceDataKeyAll)) {
                    continue;
                }

                if (serviceCode.equalsIgnoreCase(serviceCodeAll) && serviceDataKey.equalsIgnoreCase(serviceDataKeyAll)) {
                    Log.v(TAG, "deleteNotification found : " + notificationDetailsAll);

                    deletedNotificationDetailsList.add(notificationDetailsAll);
                    break;
                }
            }
        }

        notificationDataManager.deleteNotificationDetails(deletedNotificationDetailsList);
    }

    public static NotificationManager getInstance() {
        return NotificationManagerHolder.instance;
    }

    private void getNotificationReq() {
        getNotification = getSequence();
        Log.v(TAG, "getNotificationReq : " + getNotification);

        User user = new User();
        user.pid = SessionImpl.getInstance().getPlayerID();
        user.gameCode = Configuration.getGameCode();

        long lastSequence = notificationDataManager.getLastSeq();
        Log.v(TAG, "lastSequence : " + lastSequence);

        GetNotificationsReq req = new GetNotificationsReq();
        req.sequence = lastSequence;
        req.user = user;

        BasePacket packet = new BasePacket();
        packet.serviceCode = KIT_NAME;
        packet.msgType = 1;
        packet.payload = convert(req);
        packet.sequence = getNotification;

        boolean isSend = send(packet);
        Log.v(TAG, "isSend : " + isSend);
    }

    private long getSequence() {
        return atomicLong.incrementAndGet();
    }

    private List<Notification.NotificationDetails> getValidNotificationDetailsList(String serviceCode) {
        Log.v(TAG, "getValidNotificationDetailsList : " + serviceCode);

        List<Notification.NotificationDetails> validNotificationDetailsList = new ArrayList<>();

        List<Notification.NotificationDetails> notificationDetailsList =
                notificationDataManager.getNotificationDetails(serviceCode);
        if (notificationDetailsList == null || notificationDetailsList.size() == 0) {
            Log.v(TAG, "notificationDetailsList is null or empty");
            return validNotificationDetailsList;
        }

        Map<String, String> deviceInfo = SessionImpl.getInstance().getZalvovanSDeviceInfo();
        convertDeviceInfoNMLanguage(deviceInfo); // 디바이스 정보의 Language(NMLanguage)변환

        Log.v(TAG, "deviceInfo : " + deviceInfo);

        for (Notification.NotificationDetails validFilter : notificationDetailsList) {
            if (validFilter.read) {
                Log.v(TAG, "already read. pass...");
                continue;
            }

            long currentTime = System.currentTimeMillis() / 1000;
            long startDate = validFilter.startDate;
            long endDate = validFilter.endDate;

            if (currentTime < startDate || endDate < currentTime) {
                Log.d(TAG, "Invalid notification : reason(time)");
                continue;
            }

            Map<String, List<String>> filter = validFilter.filter; // 서버에서 넘겨받은 필터
            if (filter == null || filter.size() == 0) {
                Log.v(TAG, "filter is null or empty. validFilter : " + validFilter);
                validNotificationDetailsList.add(validFilter);
                continue;
            }

            if (deviceInfo == null || deviceInfo.size() == 0) {
                Log.v(TAG, "Invalid notification : reason(deviceInfo is null or empty)");
                continue;
            }

            if (checkNMDisplay(filter) == false) {
                continue;
            }

            Set<String> filterKeySet = filter.keySet(); // 서버에서 넘겨받는 필터의 키셋

            boolean isNMDefaultLanguageSet = false;
            if (filter.containsKey(NM_DEFAULT_LANGUAGE) == true) {
                List<String> valueList = filter.get(NM_DEFAULT_LANGUAGE);
                if (valueList != null) {
                    if (valueList.size() > 0) {
                        if (valueList.contains(NONE) == false) {
                            isNMDefaultLanguageSet = true;
                        }
                    }
                }
            }

            if (isNMDefaultLanguageSet == false) {
                convertFilterNMLanguage(filter); // 노티피케이션 필터의 Language(NMLanguage)변환
            }

            StringBuilder logSb = new StringBuilder();
            logSb.append(validFilter).append("\n");

            boolean isValidFilter = true;
            for (String filterKey : filterKeySet) { // filterKey는 서버에서 넘겨받은 필터의 키
                List<String> filterValueList = filter.get(filterKey); // 서버에서 넘겨받는 value list(NMFilter value)
                if (filterValueList == null || filterValueList.size() == 0) {
                    logSb.append("filter valueList is null or empty. skip..").append("\n");
                    continue;
                }

                if (filterValueList.contains(ALL)) {
                    logSb.append(filterKey).append(" contains '").append(ALL).append("'. ok..").append("\n");
                    continue;
                }

                if (filterKey.equalsIgnoreCase(NM_DEFAULT_LANGUAGE) || filterKey.equalsIgnoreCase(NM_DISPLAY)) {
                    continue;
                }

                String deviceKeyValue;

                if (filterKey.equalsIgnoreCase(NM_LANGUAGE) && isNMDefaultLanguageSet) {
                    deviceKeyValue = "NMDefaultLanguage value was set. ok..";

                    logSb.append(deviceKeyValue).append("\n");
                } else {
                    deviceKeyValue = deviceInfo.get(filterKey); // 디바이스에서 가져오는 value(NMFilter key가 일치하는 value)
                    if (TextUtils.isEmpty(deviceKeyValue)) {
                        logSb.append("Invalid notification : reason(deviceValue not found : ");
                        logSb.append(filterKey).append(")");

                        isValidFilter = false;
                        break;
                    }

                    if (filterValueList.contains(deviceKeyValue) == false) { // 필터 중에 키에 대응하는 디바이스 정보의 value가 없으면 사용 불가하게 구현함.
                        logSb.append("Invalid notification : reason(filter) : '").append(deviceKeyValue).append("'");
                        logSb.append(" is not included in ").append(filterValueList).append("\n");

                        isValidFilter = false;
                        break;
                    } else {
                        logSb.append("'").append(deviceKeyValue).append("' is included in ").append(filterValueList);
                        logSb.append(". ok..").append("\n");
                    }
                }
            }

            if (isValidFilter) {
                validNotificationDetailsList.add(validFilter);
            }

            logSb.append("\n").append("Validation result : '").append(isValidFilter);
            Log.d(TAG, logSb.toString());
        }

        return validNotificationDetailsList;
    }

    private void initNotificationManager() {
        String playerId = SessionImpl.getInstance().getPlayerID();
        Context context = ActivityManager.getInstance().getApplicationContext();

        notificationDataManager = new NotificationDataManager(context, playerId);
    }

    private void saveNotification(NotificationItem[] notifications) {
        if (notifications == null || notifications.length == 0) {
            Log.v(TAG, "notification is null or empty");
            return;
        }

        Log.v(TAG, "notifications.length : " + notifications.length);

        List<Notification.NotificationDetails> notificationDetailsList = new ArrayList<>();
        List<Notification.NotificationDetails> notificationDetailsDeletedList = new ArrayList<>();

        long lastSequence = 0;
        for (NotificationItem serverNotification : notifications) {
            Notification.NotificationDetails details = convert(serverNotification);
            if (details == null) {
                continue;
            }

            if (lastSequence < details.sequence) {
                lastSequence = details.sequence;
            }

            if (details.deleted) {
                notificationDetailsDeletedList.add(details);
            } else {
                notificationDetailsList.add(details);
            }
        }

        int notificationDetailsListSize = notificationDetailsList.size();
        int notificationDetailsDeletedListSize = notificationDetailsDeletedList.size();

        Log.v(TAG, "notificationDetailsListSize : " + notificationDetailsListSize);
        Log.v(TAG, "notificationDetailsDeletedListSize : " + notificationDetailsDeletedListSize);

        if (notificationDetailsListSize > 0) {
            checkInvalidNotificationDetails(notificationDetailsList); // 저장될 목록을 확인 하여 필요하면 원본을 갱신해야한다.
            notificationDataManager.saveNotificationDetails(notificationDetailsList);
        }

        if (notificationDetailsDeletedListSize > 0) {
            deleteNotification(notificationDetailsDeletedList);
        }

        if (0 < lastSequence) {
            notificationDataManager.saveNotificationLastSequence(lastSequence);
        }
    }

    private void sendNotificationCountSuccess(String receiver, int requestCode, int count) {
        TransferManager manager = TransferManager.getInstance();

        Transfer.TransferMessage transfer = new Transfer.TransferMessage();
        transfer.sender = KIT_NAME;
        transfer.receiver = receiver;
        transfer.action = NOTIFICATION_COUNT;
        transfer.requestCode = requestCode;
        transfer.type = 1;
        transfer.resultCode = 0;

        Bundle bundle = new Bundle();
        bundle.putInt("count", count);

        transfer.resultData = bundle;

        manager.send(transfer);
    }

    private void sendNotificationFail(String action, String receiver, int requestCode, int failReason, Bundle bundle) {
        TransferManager manager = TransferManager.getInstance();

        Transfer.TransferMessage transfer = new Transfer.TransferMessage();
        transfer.sender = KIT_NAME;
        transfer.receiver = receiver;
        transfer.action = action;
        transfer.requestCode = requestCode;
        transfer.type = 1;
        transfer.resultCode = failReason;
        transfer.resultData = bundle;

        manager.send(transfer);
    }

    private void sendNotificationLastServiceDataKeySuccess(String receiver, int requestCode, Bundle bundle) {
        TransferManager manager = TransferManager.getInstance();

        Transfer.TransferMessage transfer = new Transfer.TransferMessage();
        transfer.sender = KIT_NAME;
        transfer.receiver = receiver;
        transfer.action = NOTIFICATION_SERVICE_DATA_KEY_DETAILS;
        transfer.requestCode = requestCode;
        transfer.type = 1;
        transfer.resultCode = 0;
        transfer.resultData = bundle;

        manager.send(transfer);
    }

    private void sendNotificationReadSuccess(String receiver, int requestCode) {
        TransferManager manager = TransferManager.getInstance();

        Transfer.TransferMessage transfer = new Transfer.TransferMessage();
        transfer.sender = KIT_NAME;
        transfer.receiver = receiver;
        transfer.action = NOTIFICATION_READ;
        transfer.requestCode = requestCode;
        transfer.type = 1;
        transfer.resultCode = 0;

        manager.send(transfer);
    }

    private boolean updateReadNotification(String serviceCode, ArrayList<String> serviceDataKeyList) {
        if (TextUtils.isEmpty(serviceCode)) {
            Log.v(TAG, "serviceCode is null or empty");
            return false;
        }

        if (serviceDataKeyList == null || serviceDataKeyList.size() == 0) {
            Log.v(TAG, "serviceDataKeyList is null or empty");
            return false;
        }

        List<Notification.NotificationDetails> notificationDetailsList =
                notificationDataManager.getNotificationDetails(serviceCode);

        if (notificationDetailsList == null || notificationDetailsList.size() == 0) {
            Log.v(TAG, "notificationDetailsList is null or empty");
            return true;
        }

        for (Notification.NotificationDetails details : notificationDetailsList) {
            String serviceDataKey = details.serviceDataKey;

            if (TextUtils.isEmpty(serviceDataKey)) {
                continue;
            }

            for (String requestedServiceDataKey : serviceDataKeyList) {
                if (serviceDataKey.equalsIgnoreCase(requestedServiceDataKey)) {
                    details.read = true;

                    notificationDataManager.saveNotificationDetails(details);
                    break;
                }
            }
        }

        return true;
    }

    public int deleteInvalidNotificationDetails() {
        List<Notification.NotificationDetails> notificationDetailsAllList =
                notificationDataManager.getAllNotificationDetails();

        int deleteCount = 0;
        if (notificationDetailsAllList != null && notificationDetailsAllList.size() > 0) {
            for (Notification.NotificationDetails notificationDetails : notificationDetailsAllList) {
                if ((Utils.getCurrentTimeMillis() / 1000) > notificationDetails.endDate) {
                    Log.v(TAG, "deleted. because of time is over : " + notificationDetails.sequence);
                    notificationDataManager.deleteNotificationDetails(notificationDetails);
                    ++deleteCount;
                }
            }
        }

        return deleteCount;
    }

    @Override
    public String getKitName() {
        return KIT_NAME;
    }

    public int getNewNotificationCount(String serviceCode) {
        List<Notification.NotificationDetails> notificationDetailsList =
                getValidNotificationDetailsList(serviceCode);

        return notificationDetailsList.size();
    }

    public List<Notification.NotificationDetails> getNotificationDetailsList() {
        return notificationDataManager.getAllNotificationDetails();
    }

    @Override
    public String getServiceCode() {
        return KIT_NAME;
    }

    boolean isNewVersion(Context context) {
        boolean ret = false;
        String version = NotificationVersionDataManager.getVersion(context);
        if (!version.equals(VERSION)) {
            ret = true;
            NotificationVersionDataManager.setVersion(context, VERSION);
        }

        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

    }

    @Override
    public void onCreatedSession() {
        if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            NotificationLog.sendNewVersion("Notification",
                    VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onInitializedSession() {
        Log.v(TAG, "onInitializedSession");

        initNotificationManager();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onReceived(BasePacket packet) {
        Log.v(TAG, "onReceived");

        try {
            switch (packet.msgType) {
                case 2:
                    Log.v(TAG, "GET_NOTIFICATION_RES");

                    if (getNotification != packet.sequence) {
                        Log.e(TAG, "sequence not match");
                        return;
                    }

                    GetNotificationsRes res = GetNotificationsRes.parseFrom(packet.payload);

                    int errorCode = res.errorCode;
                    String errorMessage = res.errorMessage;

                    Log.v(TAG, "errorCode : " + errorCode);
                    Log.v(TAG, "errorMessage : " + errorMessage);

                    if (errorCode != 0) {
                        Log.e(TAG, "errorCode : " + errorCode);
                        return;
                    }

                    NotificationItem[] notifications = res.notification;
                    saveNotification(notifications);

                    int deleteCount = deleteInvalidNotificationDetails();
                    Log.v(TAG, "Invalid notification deleted : " + deleteCount);
                    break;
                case 3:
                    Log.v(TAG, "NOTIFICATION_NTF");
                    NotificationNtf ntf = NotificationNtf.parseFrom(packet.payload);
                    NotificationItem[] ntfNotifications = ntf.notification;
                    saveNotification(ntfNotifications);
                    break;
                default:
                    Log.e(TAG, "//TODO : parse :" + packet.msgType);
                    break;
            }
        } catch (InvalidProtocolBufferNanoException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceived(Transfer.TransferMessage message) {
        Log.v(TAG, "onReceived :" + message);

        if (message == null) {
            Log.e(TAG, "message is null");
            return;
        }

        String sender = message.sender;
        if (TextUtils.isEmpty(sender)) {
            Log.e(TAG, "sender is null or empty");
            return;
        }

        if (TextUtils.isEmpty(message.receiver)) {
            Log.e(TAG, "receiver is null or empty");
            return;
        }

        String action = message.action;
        if (TextUtils.isEmpty(action)) {
            Log.e(TAG, "action is null or empty");
            return;
        }

        Bundle bundle = null;

        switch (action) {
            case NOTIFICATION_COUNT:
                Log.v(TAG, NOTIFICATION_COUNT);

                if (message.type != 0) {
                    String errMsg = "message.type is not request : " + message.type;
                    Log.e(TAG, errMsg);

                    sendNotificationFail(NOTIFICATION_COUNT, sender,
                            message.requestCode, 4, bundle);
                    return;
                }

                bundle = message.requestParams;
                String serviceCode = null;
                if (bundle != null) {
                    serviceCode = bundle.getString("serviceCode");
                }
                int count = getNewNotificationCount(serviceCode);

                Log.v(TAG, "newCount : " + count);
                sendNotificationCountSuccess(sender, message.requestCode, count);
                break;
            case NOTIFICATION_READ:
                Log.v(TAG, NOTIFICATION_READ);

                if (message.type != 0) {
                    String errMsg = "message.type is not request : " + message.type;
                    Log.e(TAG, errMsg);

                    sendNotificationFail(NOTIFICATION_READ, sender,
                            message.requestCode, 4, bundle);
                    return;
                }

                bundle = message.requestParams;
                String serviceCode2 = null;
                if (bundle != null) {
                    serviceCode2 = bundle.getString("serviceCode");
                }

                if (TextUtils.isEmpty(serviceCode2)) {
                    String errMsg = "serviceCode is null or empty";

                    bundle = new Bundle();
                    bundle.putString("reason", errMsg);
                    sendNotificationFail(NOTIFICATION_READ, sender,
                            message.requestCode, 6, bundle);
                    return;
                }

                Log.v(TAG, "serviceCode : " + serviceCode2);

                ArrayList<String> serviceDataKeyList = bundle.getStringArrayList(SERVICE_DATA_KEYS);
                Log.v(TAG, "serviceDataKeyList : " + serviceDataKeyList);

                updateReadNotification(serviceCode2, serviceDataKeyList);
                sendNotificationReadSuccess(sender, message.requestCode);
                break;
            case NOTIFICATION_SERVICE_DATA_KEY_DETAILS:
                Log.v(TAG, NOTIFICATION_SERVICE_DATA_KEY_DETAILS);

                if (message.type != 0) {
                    String errMsg = "message.type is not request : " + message.type;
                    Log.e(TAG, errMsg);

                    sendNotificationFail(NOTIFICATION_SERVICE_DATA_KEY_DETAILS, sender,
                            message.requestCode, 4, bundle);
                    return;
                }

                bundle = message.requestParams;
                String serviceCode3 = null;
                if (bundle != null) {
                    serviceCode3 = bundle.getString("serviceCode");
                }

                Log.v(TAG, "serviceCode : " + serviceCode3);

                if (TextUtils.isEmpty(serviceCode3)) {
                    String errMsg = "serviceCode is null or empty";

                    bundle = new Bundle();
                    bundle.putString("reason", errMsg);
                    sendNotificationFail(NOTIFICATION_SERVICE_DATA_KEY_DETAILS, sender,
                            message.requestCode, 6, bundle);
                    return;
                }

                List<Notification.NotificationDetails> validNotificationDetailsList =
                        getValidNotificationDetailsList(serviceCode3);
                ArrayList<String> serviceDataKeyList3 = new ArrayList<String>();
                for (Notification.NotificationDetails validFilter : validNotificationDetailsList) {
                    String serviceDataKey = validFilter.serviceDataKey;
                    if (TextUtils.isEmpty(serviceDataKey)) {
                        continue;
                    }

                    serviceDataKeyList3.add(serviceDataKey);
                }

                bundle = new Bundle();
                bundle.putStringArrayList(SERVICE_DATA_KEYS, serviceDataKeyList3);
                sendNotificationLastServiceDataKeySuccess(sender, message.requestCode, bundle);
                break;
            default:
                String errMsg = "wrong action";
                Log.w(TAG, errMsg);

                bundle = new Bundle();
                bundle.putStringArray("actions", actions);
                sendNotificationFail(action, sender,
                        message.requestCode, 5, bundle);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onSessionSignInCompleted() {
        initNotificationManager();
        getNotificationReq();
    }

    @Override
    public void onSignedSession() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onUpdatedSession(int sessionStatus) {
        Log.v(TAG, "onUpdatedSession : " + sessionStatus);

        switch (sessionStatus) {
            case 3:
            case 4:
                initNotificationManager();
                break;
            default:
                // no handling
                break;
        }
    }
}
