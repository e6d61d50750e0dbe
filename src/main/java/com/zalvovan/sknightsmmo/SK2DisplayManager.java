/*
 * Tracks which display the activity renders on and answers metric queries against it. One
 * process-wide instance from getInstance holds the activity, its application context, a chosen
 * display ID and the latest display cutout. setActivity must run before any method that reads the
 * activity or context. getCalculateDisplayID matches a caller's width and height against each
 * display's metrics, and setCurrentDisplayID stores the result. getMetrics and getRealMetrics then
 * read that display, falling back to the default display.
 */
package com.zalvovan.sknightsmmo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public class SK2DisplayManager {
    /**
     * -1 means no display chosen, and getDisplay then falls back to the activity's default
     * display.
     */
    int displayID = -1;
    /**
     * Written only by the insets listener on API 28 and above; while null, getDisplayCutoutRect
     * returns all zeros.
     */
    DisplayCutout displayCutout = null;
    Context _context = null;
    Activity _activity = null;

    public DisplayManager getDisplayManager() {
        return getDisplayManager(_context);
    }

    public DisplayManager getDisplayManager(Context ctx) {
        return (DisplayManager) ctx.getSystemService(Activity.DISPLAY_SERVICE);
    }

    public int getNavigateBarSize() {
        return getNavigateBarSize(_activity.getResources());
    }

    /**
     * getIdentifier returns 0 when the platform dimen is absent, so the method yields 0 instead of
     * throwing on lookup.
     */
    public int getNavigateBarSize(Resources resources) {
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public boolean isNavigationBar(Resources resources) {
        int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        // The method returns true only if the platform bool resource exists and is set to true.
        return resourceId > 0 && resources.getBoolean(resourceId);
    }

    public boolean isNavigationBar() {
        return isNavigationBar(_activity.getResources());
    }

    public void setCurrentDisplayID(int value) {
        displayID = value;
    }

    public void setCurrentDisplayID(int width, int height) {
        // Stores -1 when no display matches the given size.
        this.setCurrentDisplayID(this.getCalculateDisplayID(width, height));
    }

    private Display getDisplay() {
        Display destDisplay = this.getDisplayManager().getDisplay(getCurrentDisplayID());

        DisplayMetrics metrics1 = new DisplayMetrics();
        DisplayMetrics metrics2 = new DisplayMetrics();

        // The default display is used when no display has the stored ID, including the initial -1.
        if (destDisplay == null) {
            destDisplay = _activity.getWindowManager().getDefaultDisplay();
        }
        return destDisplay;
    }

    /**
     * The holder class creates the instance lazily on first call, and JVM class initialization
     * makes that creation thread-safe.
     */
    public static SK2DisplayManager getInstance() {
        return SK2DisplayManager.Singleton.getInstance();
    }

    private static class Singleton {
        private static final SK2DisplayManager instance = new SK2DisplayManager();

        static SK2DisplayManager getInstance() {
            return instance;
        }
    }

    /**
     * Only the width gets the navigation bar and cutout insets added. The height is compared raw.
     * The first match wins, and the method returns -1 if none matches. Example: with a width of
     * 2220, a bar of 144 and a zero cutout, destWidth is 2364, which matches a request of 2364 by
     * 1080 when the height is 1080.
     */
    public int getCalculateDisplayID(int width, int height) {
        int ret = -1;
        DisplayManager displayManager = this.getDisplayManager();
        Display[] displays = displayManager.getDisplays();
        Rect displayCutoutGap = getDisplayCutoutRect();

        for (Display display : displays) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // The result comes from the activity's resources, so it is the same for every display
            // and requires setActivity first.
            int navigateBarSize = this.getNavigateBarSize();
            int destWidth = metrics.widthPixels + navigateBarSize;
            int destHeight = metrics.heightPixels;
            destWidth += (displayCutoutGap.left + displayCutoutGap.right);
            if (destWidth == width && destHeight == height) {
                ret = display.getDisplayId();
                break;
            }
        }

        return ret;
    }

    public int getCurrentDisplayID() {
        return displayID;
    }

    public Rect getDisplayCutoutRect() {
        // A new Rect is created on every call, so callers can change it freely.
        Rect rect = new Rect(0, 0, 0, 0);

        if (this.displayCutout == null) {
            return rect;
        }
        rect.left = this.displayCutout.getSafeInsetLeft();
        rect.top = this.displayCutout.getSafeInsetTop();
        rect.right = this.displayCutout.getSafeInsetRight();
        rect.bottom = this.displayCutout.getSafeInsetBottom();
        return rect;
    }

    public boolean getIsMainDisplay() {
        int currentDisplayID = this.getCurrentDisplayID();
        return _activity.getWindowManager().getDefaultDisplay().getDisplayId() == currentDisplayID;
    }

    public void getMetrics(DisplayMetrics outMetrics) {
        this.getDisplay().getMetrics(outMetrics);
    }

    public void getRealMetrics(DisplayMetrics outMetrics) {
        this.getDisplay().getRealMetrics(outMetrics);
    }

    public void setActivity(Activity activity) {
        _activity = activity;
        // This replaces any context set earlier through setContext.
        _context = _activity.getApplicationContext();
    }

    public void setContext(Context context) {
        // Only the context changes here. Methods that use _activity still need setActivity.
        _context = context;
    }

    public void setDisplayCutoutListener(View contextView) {
        final View view = contextView.findViewById(android.R.id.content).getRootView();
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

                // Below API 28 the cutout stays null. Returning the insets unchanged leaves normal
                // inset dispatch intact.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    displayCutout = insets.getDisplayCutout();
                }
                return insets;
            }
        });
    }

}
