/*
 * Downloads an expansion jar at run time, loads it with a DexClassLoader and forwards messages to
 * it through reflection. initialize checks the context and environment, registers contentReceiver
 * on a new HandlerThread, broadcasts a content request to the manager package, then waits up to
 * 500 ms on a latch while ContentHandler writes the received bytes to files/tas/expansion.jar. It
 * then loads the TasExpansion class from that jar, binds its static sendMessage and
 * sendAsyncMessage methods, and calls its initialize. The class loader and the bound methods are
 * shared state, so sendMessage, sendAsyncMessage and getPhysicalScreenSize only reach the
 * expansion after initialize has set them.
 */
package com.zalvovan.tas.loader;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.tas.OnMessageListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One process-wide instance, reached through getInstance; the private constructor stops other code
 * from creating more.
 */
public class ExpansionLoader {
    private final int reserved = 0;
    /**
     * Bound by initialize to the loaded class's static sendMessage(int, String); null until then.
     */
    private Method sendMessageMethod = null;
    private Method sendAsyncMessageMethod = null;
    /**
     * Guards initialize against repeated or concurrent runs; reset to false on any failure so a
     * later call can try again.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Created by initialize from the saved jar; getPhysicalScreenSize loads its helper class
     * through it.
     */
    private DexClassLoader classLoader = null;

    /**
     * Recreated for each initialize attempt in registerContentReceiver and cleared in
     * unregisterContentReceiver.
     */
    private ContentHandler contentHandler;

    // 수신한 expansion 데이터를 handler thread로 넘긴다
    private BroadcastReceiver contentReceiver = new BroadcastReceiver() {
        private final String resolveAction = "com.zalvovan.tas.action.RESOLVE_TAS_CONTENT";

        // Runs on the handler thread's looper, because registerContentReceiver passes
        // contentHandler as the scheduler.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("TAS-SDK", "Received - action= " + action);
            if (action.equals(resolveAction)) {
                // The extra holds the raw jar bytes; if it is missing, data is null, and
                // ContentHandler writes nothing but still releases the latch.
                byte[] data = intent.getByteArrayExtra("android.intent.extra.STREAM");
                // What 0 is the only message code that ContentHandler acts on.
                Message msg = contentHandler.obtainMessage(0, data);
                contentHandler.sendMessage(msg);
            }
        }
    };

    private ExpansionLoader() {
    }

    /**
     * Returns the one shared instance.
     */
    public static ExpansionLoader getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Calls the expansion's static sendMessage. Before initialize binds the Method it is null, so
     * invoke throws and the call is only logged; exceptions thrown by the expansion are swallowed
     * the same way.
     */
    public void sendMessage(int what, String message) {
        try {
            sendMessageMethod.invoke(null, what, message);
        } catch (Exception e) {
            Log.i("TAS-SDK", "sendMessage exception");
        }
    }

    /**
     * Same pattern as sendMessage, with only the message string passed through.
     */
    public void sendAsyncMessage(String message) {
        try {
            sendAsyncMessageMethod.invoke(null, message);
        } catch (Exception e) {
            Log.i("TAS-SDK", "sendAsyncMessage exception");
        }
    }

    /**
     * Handed to the expansion through its optional setSdkVersion during initialize.
     */
    public String getVersion() {
        return "v1.4.3";
    }

    /**
     * Loads TasExpansionHelper through the expansion class loader on every call and invokes its
     * static getPhysicalScreenSize. Returns null when initialize has not created a class loader or
     * when any reflection step fails.
     */
    public Point getPhysicalScreenSize(Context context) {
        Point point = null;

        if (classLoader != null) {
            try {
                Class<?> tasExpansionHelperClass = classLoader.loadClass("com.zalvovan.tas.expansion.TasExpansionHelper");
                Method screenSizeMethod = tasExpansionHelperClass.getDeclaredMethod("getPhysicalScreenSize", Context.class);
                point = (Point) screenSizeMethod.invoke(null, context);
            } catch (Exception e) {
                Log.i("TAS-SDK", "getDevicePhysicalScreenSize exception");
            }
        } else {
            Log.d("TAS-SDK", "The dexClassLoader is not available.");
        }
        return point;
    }

    /**
     * Decides whether the app runs under the managing tool. On API 34 and above only an Activity
     * can pass: its launch intent, or failing that its parent activity intent, must carry
     * tas_enabled set to true, so an Application context always yields false there. Below 34 it
     * scans all instrumentation on the device for one that targets the manager package.
     */
    private boolean isSupportedEnvironment(Context context) {
        if (context == null) {
            return false;
        }

        int targetSdk = Build.VERSION.SDK_INT;
        boolean res = false;
        if (targetSdk >= 34) {
            if (context instanceof Activity) {
                Intent intent = ((Activity) context).getIntent();
                res = intent.getBooleanExtra("tas_enabled", false);
                if (!res) {
                    intent = ((Activity) context).getParentActivityIntent();
                    if (intent != null) {
                        res = intent.getBooleanExtra("tas_enabled", false);
                    }
                }
            }
        } else {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                String packageName = "com.zalvovan.tasmanager";
                List<InstrumentationInfo> list = pm.queryInstrumentation(null, 0);
                Iterator<InstrumentationInfo> it = list.iterator();

                while (it.hasNext()) {
                    if (((InstrumentationInfo) it.next()).targetPackage.equals(packageName)) {
                        res = true;
                        break;
                    }
                }
            }
        }

        return res;
    }

    /**
     * Returns true only when the expansion's own initialize returns true. Each early exit leaves
     * result false, and that resets the initialized flag. The caller's thread blocks for up to 500
     * ms while content is awaited.
     */
    public boolean initialize(Context context, OnMessageListener listener) {
        boolean result = false;
        // compareAndSet lets one caller through; a call made during a run or after a successful
        // run returns false at once.
        if (!this.initialized.compareAndSet(false, true)) {
            Log.i("TAS-SDK", "SDK has already proceed init process");
            return result;
        }

        // The do/while(false) block lets each failed check break out to the shared flag reset at
        // the end.
        do {
            // Context types other than Activity or Application, such as a Service, are rejected
            // here.
            if (context == null || !(context instanceof Activity || context instanceof Application)) {
                Log.i("TAS-SDK", "SDK initialized fail - Context is not valid");
                break;
            }

            if (listener == null) {
                Log.i("TAS-SDK", "SDK initialized fail - OnMessageListener is not valid");
                break;
            }

            // 지원되는 환경인지 체크
            if (!isSupportedEnvironment(context)) {
                // 감지되지 않는 환경일 경우
                Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
                break;
            }

            File tasDir = new File(context.getFilesDir(), "tas");
            if (!tasDir.exists() && !tasDir.mkdir()) {
                Log.i("TAS-SDK", "SDK initialized fail - Failed to create dir on internal storage");
                break;
            }

            // A jar left over from an earlier run is deleted, so the exists check after the wait
            // passes only for freshly received content.
            File tasExpansionJar = new File(tasDir, "expansion.jar");
            if (tasExpansionJar.exists()) {
                tasExpansionJar.delete();
            }

            // ContentHandler counts this down once after handling a content message, whether or
            // not the write succeeded.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            // The receiver is registered before the request goes out, so a fast reply is not
            // missed.
            registerContentReceiver(context, countDownLatch, tasExpansionJar);
            requestContent(context);

            // expansion 데이터 수신을 잠시 기다린다
            try {
                // await returns false when no reply is processed within 500 ms. The receiver is
                // unregistered on every path so it does not outlive this attempt.
                result = countDownLatch.await(500, TimeUnit.MILLISECONDS);
                unregisterContentReceiver(context);
                if (!result) {
                    Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
                    break;
                }
            } catch (InterruptedException e) {
                unregisterContentReceiver(context);
                Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
                break;
            }

            // A true latch result only means a reply was handled, so result is reset to reflect
            // the expansion's initialize. If the data was empty or the write failed, the jar does
            // not exist and result stays false.
            result = false;
            try {
                String expansionPath = tasExpansionJar.getAbsolutePath();
                if (!TextUtils.isEmpty(expansionPath) && tasExpansionJar.exists() && tasExpansionJar.canRead()) {
                    // Optimized output goes to the app's code cache directory. The app's class
                    // loader is the parent, so the expansion resolves the app's classes through
                    // it.
                    classLoader = new DexClassLoader(expansionPath, context.getCodeCacheDir().getAbsolutePath(), null, context.getClassLoader());
                    Class<?> tasExpansionClass = classLoader.loadClass("com.zalvovan.tas.expansion.TasExpansion");

                    try {
                        // setSdkVersion is optional: an expansion without it still loads, because
                        // the empty catch skips it.
                        Method setSdkVersionMethod = tasExpansionClass.getDeclaredMethod("setSdkVersion", String.class);
                        setSdkVersionMethod.invoke(null, getVersion());
                    } catch (NoSuchMethodException e) {
                    }

                    // 메세지 처리를 위한 메소드 바인딩
                    sendMessageMethod = tasExpansionClass.getDeclaredMethod("sendMessage", int.class, String.class);
                    sendAsyncMessageMethod = tasExpansionClass.getDeclaredMethod("sendAsyncMessage", String.class);

                    // The listener is passed as Object, and the boolean returned by the
                    // expansion's initialize becomes this method's result. A missing method or a
                    // thrown exception lands in the catch below and leaves result false.
                    Method initMethod = tasExpansionClass.getDeclaredMethod("initialize", Context.class, Object.class);
                    result = (boolean) initMethod.invoke(null, context, listener);
                }
            } catch (Exception e) {
                Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
            }

            if (result) {
                Log.i("TAS-SDK", "SDK initialized success");
            } else {
                Log.i("TAS-SDK", "SDK initialized fail");
            }
        } while (false);

        //failed to initialize
        if (!result) {
            // Clearing the flag lets a later initialize retry.
            this.initialized.set(false);
        }
        return result;
    }

    /**
     * Starts a new HandlerThread, builds contentHandler on its looper, and registers
     * contentReceiver with that handler as scheduler. Both the broadcast and the file write
     * therefore run off the caller's thread, which lets initialize block on the latch without
     * stopping delivery. The filter matches the resolve action with the tascontent data scheme.
     */
    private void registerContentReceiver(Context context, CountDownLatch countDownLatch, File dstFile) {
        if (context == null || countDownLatch == null || dstFile == null) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT");
        intentFilter.addDataScheme("tascontent");

        HandlerThread handlerThread = new HandlerThread(context.getPackageName() + "_" + ContentHandler.class.getSimpleName() + "Thread");
        handlerThread.start();
        contentHandler = new ContentHandler(handlerThread.getLooper(), countDownLatch, dstFile);
        // From API 33 registration must state whether the receiver is exported. It is exported so
        // the reply from the manager package can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(contentReceiver, intentFilter, null, contentHandler, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(contentReceiver, intentFilter, null, contentHandler);
        }
    }

    /**
     * Drops the handler reference, then unregisters. The IllegalArgumentException thrown when the
     * receiver was never registered, for instance after registerContentReceiver returned early on
     * null input, is ignored.
     */
    private void unregisterContentReceiver(Context context) {
        if (context == null) {
            return;
        }

        if (contentHandler != null) {
            contentHandler = null;
        }

        try {
            context.unregisterReceiver(contentReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Sends a broadcast limited to the manager package asking for content; its URI uses the same
     * tascontent scheme that the reply filter expects.
     */
    private void requestContent(Context context) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent("com.zalvovan.tas.action.GET_TAS_CONTENT");
        intent.setPackage("com.zalvovan.tasmanager");
        Uri uri = Uri.fromParts("tascontent", "com.zalvovan.tasmanager", null);
        intent.setData(uri);
        Log.d("TAS-SDK", "send request for content");
        context.sendBroadcast(intent);
    }

    // 수신한 데이터를 파일로 저장한 뒤 latch를 해제한다
    class ContentHandler extends Handler {
        /**
         * Set to null when nothing was written; initialize does not read it and checks whether the
         * jar exists instead.
         */
        private File file;
        private CountDownLatch latch;

        public ContentHandler(Looper looper, CountDownLatch latch, File file) {
            super(looper);
            this.latch = latch;
            this.file = file;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what 0, as posted by contentReceiver, is handled; any other message leaves the
            // latch untouched.
            if (msg.what == 0) {
                byte[] stream = (byte[]) msg.obj;
                try {
                    // Null or empty data writes nothing, so the jar stays absent and initialize
                    // fails its exists check.
                    if (stream != null && stream.length > 0) {
                        FileOutputStream fos = new FileOutputStream(file);
                        // On API 34 and above the file is marked read-only, as the platform
                        // requires for dynamically loaded code. The stream opened just before
                        // keeps its write access, so the write below still goes through.
                        if (Build.VERSION.SDK_INT >= 34) {
                            file.setReadOnly();
                        }
                        fos.write(stream);
                        fos.close();
                    } else {
                        file = null;
                    }
                } catch (IOException | NullPointerException e) {
                    file = null;
                }

                // Counted down after every handled content message, success or not, so initialize
                // stops waiting as soon as a reply has been processed.
                latch.countDown();
            }
        }
    }

    /**
     * The JVM loads this holder only when getInstance first touches it, and creates the single
     * instance at that point.
     */
    private static class InstanceHolder{
        static ExpansionLoader instance = new ExpansionLoader();
    }
}
