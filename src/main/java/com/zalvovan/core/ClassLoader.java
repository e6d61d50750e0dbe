/*
 * Builds the SDK's objects and registers them with the matching managers. Core objects are added
 * directly; plugin objects are listed in res/xml/nmplugin.xml, where each known start tag names a
 * class whose static no-argument getInstance is called by reflection. The result is type-checked
 * for that tag and then passed to ActivityManager, SessionImpl, ChannelManager,
 * DeepLinkDispatcher, LogImpl, TCPSessionManager, TransferManager or UIViewManager as the tag
 * requires. isLoadPluginClass stops the XML from being loaded again once one full pass succeeds.
 */
package com.zalvovan.core;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalvovan.Log;
import com.zalvovan.log.RequiredLog;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.ILogEvent;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.plugin.ITCPSession;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.IUIView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;

public class ClassLoader {
    private static final String TAG = ClassLoader.class.getName();

    /**
     * Becomes true only after loadXml walks the whole document without an exception; read and
     * written inside the synchronized loadPluginClass.
     */
    private boolean isLoadPluginClass = false;

    /**
     * Holder idiom: the singleton is built on first getInstance call, made thread-safe by class
     * initialisation.
     */
    private static class ClassLoaderHolder {
        final static ClassLoader instance = new ClassLoader();
    }

    /***
     *     // app event, deep link manager
     *     <DeepLink className="com.zalvovan.core.AppEventManager" host="app.event.manager"/>
     */
    private static final String HOST_APP_EVENT_MANAGER = "app.event.manager";

    /**
     * Tag names are matched case-sensitively by loadXml's String switch, while attribute names
     * below are compared ignoring case.
     */
    private static final String TAG_NAME_CHANNEL = "Channel";
    private static final String TAG_NAME_DEEPLINK = "DeepLink";
    private static final String TAG_NAME_LOGEVENT = "LogEvent";
    private static final String TAG_NAME_REQUEST = "Request";
    private static final String TAG_NAME_TRANSFER = "Transfer";
    private static final String TAG_NAME_UIVIEW = "UIView";
    private static final String TAG_NAME_TCP_SESSION = "TCPSession";

    private static final String ATTRIBUTE_NAME_CLASSNAME = "className";
    private static final String ATTRIBUTE_NAME_HOST = "host";
    private static final String ATTRIBUTE_NAME_LOCATION = "location";

    private static final int PROMOTION_VIEW_RANGE_LOWER = 1;
    private static final int PROMOTION_VIEW_RANGE_UPPER = 1000;

    private ClassLoader() {
    }

    /**
     * Registers the channel both as a lifecycle callback and with ChannelManager, so IChannel must
     * be assignable to ApplicationCallback for this to compile.
     */
    private void addChannel(IChannel object) {
        ActivityManager.getInstance().addApplicationCallback(object);
        ChannelManager.getInstance().addChannel(object);
    }

    /**
     * If className appears more than once, the last value wins; if it is missing, getInstance logs
     * and returns null and the element is skipped.
     */
    private void addChannel(XmlPullParser parser) {
        String className = null;
        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String name = parser.getAttributeName(i);
            if (name.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = parser.getAttributeValue(i);
            }
        }

        Object object = getInstance(className);
        if (object == null) {
            Log.e(TAG, "Create Channel Object failure: object is null");
            return;
        }

        if (false == (object instanceof IChannel)) {
            Log.e(TAG, "Create Channel Object failure: object is not IChannel");
            return;
        }

        addChannel((IChannel) object);
    }

    private void addDeepLink(String host, IDeepLink target) {
        DeepLinkDispatcher.getInstance().addDeepLink(host, target);
    }

    /**
     * The host is checked only after the object is created, so the class's getInstance still runs
     * for an element without a host.
     */
    private void addDeepLink(XmlPullParser parser) {
        String className = null;
        String host = null;
        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String name = parser.getAttributeName(i);
            if (name.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = parser.getAttributeValue(i);
            } else if (name.equalsIgnoreCase(ATTRIBUTE_NAME_HOST)) {
                host = parser.getAttributeValue(i);
            }
        }

        Object object = getInstance(className);
        if (object == null) {
            Log.e(TAG, "Create DeepLink Object failure: object is null");
            return;
        }

        if (false == (object instanceof IDeepLink)) {
            Log.e(TAG, "Create DeepLink Object failure: object is not IDeepLink");
            return;
        }

        if (host == null) {
            Log.e(TAG, "Host is null");
            return;
        }

        addDeepLink(host, (IDeepLink) object);
    }

    private void addLogEvent(ILogEvent object) {
        LogImpl.getInstance().addLogEvent(object);
    }

    private void addLogEvent(XmlPullParser parser) {
        String className = null;
        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String name = parser.getAttributeName(i);
            if (name.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = parser.getAttributeValue(i);
            }
        }

        Object object = getInstance(className);
        if (object == null) {
            Log.e(TAG, "Create LogEvent Object failure: object is null");
            return;
        }

        if (false == (object instanceof ILogEvent)) {
            Log.e(TAG, "Create LogEvent Object failure: object is not ILogEvent");
            return;
        }
        addLogEvent((ILogEvent) object);
    }

    /**
     * IRequest objects receive both activity lifecycle and session events.
     */
    private void addRequest(IRequest object) {
        ActivityManager.getInstance().addApplicationCallback(object);
        SessionImpl.getInstance().addSessionCallback(object);
    }

    private void addRequest(XmlPullParser parser) {
        String className = null;
        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String name = parser.getAttributeName(i);
            if (name.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = parser.getAttributeValue(i);
            }
        }

        Object object = getInstance(className);
        if (object == null) {
            Log.e(TAG, "Create Request Object failure: object is null");
            return;
        }

        if (false == (object instanceof IRequest)) {
            Log.e(TAG, "Create Request Object failure: object is not IRequest");
            return;
        }
        addRequest((IRequest) object);
    }

    private void addTCPSession(ITCPSession object) {
        TCPSessionManager.getInstance().addTCPSession(object);
    }

    /**
     * After registering with TCPSessionManager, the object is cast to ApplicationCallback and
     * SessionCallback; a class lacking either throws ClassCastException, which loadXml catches,
     * ending the rest of the parse.
     */
    private void addTCPSession(XmlPullParser parser) {
        String className = null;
        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String name = parser.getAttributeName(i);
            if (name.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = parser.getAttributeValue(i);
            }
        }

        Object object = getInstance(className);
        if (object == null) {
            Log.e(TAG, "Create Request Object failure: object is null");
            return;
        }

        if (false == (object instanceof ITCPSession)) {
            Log.e(TAG, "Create Request Object failure: object is not ITCPSession");
            return;
        }
        addTCPSession((ITCPSession) object);
        ActivityManager.getInstance().addApplicationCallback((ApplicationCallback) object);
        SessionImpl.getInstance().addSessionCallback((SessionCallback) object);
    }

    private void addTransfer(ITransfer object) {
        TransferManager.getInstance().addTransfer(object);
    }

    private void addTransfer(XmlPullParser parser) {
        String className = null;
        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String name = parser.getAttributeName(i);
            if (name.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = parser.getAttributeValue(i);
            }
        }

        Object object = getInstance(className);
        if (object == null) {
            Log.e(TAG, "Create Request Object failure: object is null");
            return;
        }

        if (false == (object instanceof ITransfer)) {
            Log.e(TAG, "Create Request Object failure: object is not ITransfer");
            return;
        }
        addTransfer((ITransfer) object);
    }

    /**
     * The location is set on the view before it is registered anywhere, so listeners of the
     * managers see it already in place.
     */
    private void addUIView(int priority, int originator, IUIView object) {
        object.setLocation(priority, originator);
        ActivityManager.getInstance().addApplicationCallback(object);
        SessionImpl.getInstance().addSessionCallback(object);
        UIViewManager.getInstance().addUIView(priority, originator, object);
    }

    private void addUIView(XmlPullParser parser) {
        String className = null;
        String location = null;
        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String name = parser.getAttributeName(i);
            if (name.equalsIgnoreCase(ATTRIBUTE_NAME_CLASSNAME)) {
                className = parser.getAttributeValue(i);
            } else if (name.equalsIgnoreCase(ATTRIBUTE_NAME_LOCATION)) {
                location = parser.getAttributeValue(i);
            }
        }

        Object object = getInstance(className);
        if (object == null) {
            Log.e(TAG, "Create UIView Object failure: object is null");
            return;
        }

        if (false == (object instanceof IUIView)) {
            Log.e(TAG, "Create UIView Object failure: object is not IUIView");
            return;
        }

        if (location == null) {
            Log.e(TAG, "Location is null");
            return;
        }

        // location is "priority" or "priority.originator"
        int priorityPos = location.indexOf(".");
        int priority;
        int originator;
        if (-1 == priorityPos) {
            priority = Integer.parseInt(location);
            originator = priority;
        } else {
            int originatorPos = location.lastIndexOf(".");
            priority = Integer.parseInt(location.substring(0, priorityPos));
            originatorPos += 1;
            if (originatorPos < location.length()) {
                originator = Integer.parseInt(location.substring(originatorPos));
            } else {
                originator = priority;
            }
        }

        addUIView(priority, originator, (IUIView) object);
    }

    public static ClassLoader getInstance() {
        return ClassLoaderHolder.instance;
    }

    /**
     * Overloads the public getInstance by parameter; getDeclaredMethod finds only a getInstance
     * declared on that exact class, and invoke(null) requires it to be static. Lookup and access
     * failures print a stack trace and yield null.
     */
    private Object getInstance(String className) {
        if (className == null) {
            Log.w(TAG, "className is null");
            return null;
        }

        try {
            Class clazz = Class.forName(className);
            Method methodGetInstance = clazz.getDeclaredMethod("getInstance");
            return methodGetInstance.invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on every loadPlugin call with no guard of its own. Because these are registered before
     * any plugin and ActivityManager dispatches last-first, plugin callbacks run before
     * RequiredLog's and TCPSessionManager's.
     */
    private void loadCoreClass() {
        addRequest(RequiredLog.getInstance());
        addDeepLink(HOST_APP_EVENT_MANAGER, AppEventManager.getInstance());
        addRequest(TCPSessionManager.getInstance());
    }

    /**
     * Synchronized so concurrent callers load the XML at most once per successful pass.
     */
    private synchronized void loadPluginClass(Context context) {
        if (isLoadPluginClass) {
            return;
        }

        int id = context.getResources().getIdentifier("nmplugin", "xml", context.getPackageName());
        // getIdentifier returns 0 when the resource is absent; the flag stays false, so a later
        // call looks again.
        if (id == 0) {
            Log.e(TAG, "res/xml/nmplugin.xml file is not found.");
            return;
        }

        XmlResourceParser parser = context.getResources().getXml(id);
        loadXml(parser);
    }

    /**
     * Every start tag is examined, nested or not, and unknown tags are ignored. An exception stops
     * the walk, leaving the elements already handled registered and the flag false.
     */
    private void loadXml(XmlPullParser parser) {
        try {
            // These equal XmlPullParser's START_TAG and END_DOCUMENT constants.
            final int START_TAG = 2;
            final int END_DOCUMENT = 1;

            for (int eventType = parser.getEventType(); eventType != END_DOCUMENT; eventType = parser.next()) {
                if (eventType != START_TAG) {
                    continue;
                }

                final String tagName = parser.getName();

                // The tag name is first mapped to a category number, and the second switch
                // dispatches on that number.
                int category;
                switch (tagName) {
                    case TAG_NAME_CHANNEL:
                        category = 0;
                        break;
                    case TAG_NAME_DEEPLINK:
                        category = 1;
                        break;
                    case TAG_NAME_REQUEST:
                        category = 2;
                        break;
                    case TAG_NAME_UIVIEW:
                        category = 3;
                        break;
                    case TAG_NAME_LOGEVENT:
                        category = 4;
                        break;
                    case TAG_NAME_TCP_SESSION:
                        category = 5;
                        break;
                    case TAG_NAME_TRANSFER:
                        category = 6;
                        break;
                    default:
                        category = -1;
                        break;
                }

                switch (category) {
                    case 0: // Channel
                        addChannel(parser);
                        break;
                    case 1: // DeepLink
                        addDeepLink(parser);
                        break;
                    case 2: // Request
                        addRequest(parser);
                        break;
                    case 3: // UIView
                        addUIView(parser);
                        break;
                    case 4: // LogEvent
                        addLogEvent(parser);
                        break;
                    case 5: // TCPSession
                        addTCPSession(parser);
                        break;
                    case 6: // Transfer
                        addTransfer(parser);
                        break;
                    default:
                        break;
                }
            }
            isLoadPluginClass = true;
        } catch (Exception e) {
            Log.w(TAG, "nmplugin.xml file parsing fail.");
            e.printStackTrace();
        }
    }

    /**
     * Reverses both registrations made by addRequest.
     */
    private void removeRequest(IRequest object) {
        ActivityManager.getInstance().removeApplicationCallback(object);
        SessionImpl.getInstance().removeSessionCallback(object);
    }

    /**
     * Loads only the XML-listed plugins and skips the core objects.
     */
    public void loadOnlyPluginClass(Context context) {
        loadPluginClass(context);
    }

    /**
     * Core objects go first, so they sit ahead of plugins in every manager's registration order.
     */
    public void loadPlugin(Context context) {
        loadCoreClass();
        loadPluginClass(context);
    }
}
