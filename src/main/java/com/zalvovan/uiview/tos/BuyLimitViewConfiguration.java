/*
 * Holds the display options for a buy-limit view, built through a Builder whose constructor first
 * reads the buy_limit_use_gnb, buy_limit_use_dim and buy_limit_stroke_color values from
 * SessionImpl's getUrl. When one of those values is valid, the matching gmc2 flag is set, and the
 * later setter call is logged and ignored. Otherwise the setter can override the default. build
 * copies each Builder field into a new configuration, and all built configurations share the same
 * ControllerBarConfiguration instance rather than a copy. toJSONObject and toString expose the
 * options, with the immersive mode written as an int in JSON.
 */
package com.zalvovan.uiview.tos;

import android.graphics.Color;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the private constructor assigns the fields and there are no setters, so each instance is a
 * snapshot of a Builder at build time. The exception is the controller bar configuration, which
 * stays mutable and shared.
 */
public class BuyLimitViewConfiguration {

    /**
     * Immersive sticky mode
     */
    public enum ImmersiveMode {
        NONE(0),        // default
        USE(1),
        NOT_USE(2);

        /**
         * This int is written to JSON under useImmersiveSticky. getImmersiveMode maps 1 and 2 back
         * to USE and NOT_USE and any other int to NONE.
         */
        int value;
        ImmersiveMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The gmc2 values are read once, in the constructor, so a Builder does not see later changes
     * to them. Each setter returns this for chaining.
     */
    public static class Builder {
        private static final String TAG = Builder.class.getName();

        private boolean useTitleBar;
        /**
         * Set only when buy_limit_use_gnb is "true" or "false", ignoring case. While set, it makes
         * setUseTitleBar a no-op.
         */
        private boolean gmc2TitleBar;

        private boolean useDetailTitleBar;
        private boolean useDim;

        /**
         * Set only when buy_limit_use_dim is "true" or "false". While set, it makes setUseDim a
         * no-op.
         */
        private boolean gmc2Dim;
        private String strokeColor;
        /**
         * Set only when buy_limit_stroke_color parses as a color. While set, it makes
         * setStrokeColor a no-op.
         */
        private boolean gmc2StrokeColor;
        private boolean useFloatingBackButton;

        private boolean useControllerBar;
        private ControllerBarConfiguration controllerBarConfiguration;

        private boolean useRotation;
        private boolean useProgressBar;
        private boolean useNotShowToday;

        private boolean useLocalData;

        private ImmersiveMode useImmersiveSticky;

        public Builder() {
            // A "true"/"false" value from gmc2 takes precedence over the setter
            String buyLimitUseGnb = SessionImpl.getInstance().getUrl("buy_limit_use_gnb");
            if(!TextUtils.isEmpty(buyLimitUseGnb)) {
                // The comparison ignores case, so "TRUE" or "True" also lock the value.
                if(buyLimitUseGnb.equalsIgnoreCase("true")) {
                    useTitleBar = true;
                    gmc2TitleBar = true;
                } else if(buyLimitUseGnb.equalsIgnoreCase("false")) {
                    useTitleBar = false;
                    gmc2TitleBar = true;
                } else {
                    // A non-empty value that is neither true nor false, e.g. "yes", gives the
                    // default true without setting gmc2TitleBar, so setUseTitleBar still applies.
                    useTitleBar = true;
                }
            } else {
                useTitleBar = true;
            }
            useDetailTitleBar = false;

            String buyLimitUseDim = SessionImpl.getInstance().getUrl("buy_limit_use_dim");
            // This follows the same three-way rule as the title bar: "false" locks dim off, "true"
            // locks it on, and any other or empty value leaves it true and unlocked.
            if(!TextUtils.isEmpty(buyLimitUseDim)) {
                if(buyLimitUseDim.equalsIgnoreCase("true")) {
                    useDim = true;
                    gmc2Dim = true;
                } else if(buyLimitUseDim.equalsIgnoreCase("false")) {
                    useDim = false;
                    gmc2Dim = true;
                } else {
                    useDim = true;
                }
            } else {
                useDim = true;
            }

            // A valid color from gmc2 takes precedence over the setter
            String buyLimitStrokeColor = SessionImpl.getInstance().getUrl("buy_limit_stroke_color");
            if(!TextUtils.isEmpty(buyLimitStrokeColor)) {
                try {
                    // parseColor is called only to validate the string. It throws
                    // IllegalArgumentException for strings it cannot read, e.g. "#FFCC0" with five
                    // digits; then the fallback is used and gmc2StrokeColor stays false.
                    Color.parseColor(buyLimitStrokeColor);
                    strokeColor = buyLimitStrokeColor;
                    gmc2StrokeColor = true;
                } catch (IllegalArgumentException e) {
                    strokeColor = "#FFCC00";
                }
            } else {
                strokeColor = "#FFCC00";
            }

            useFloatingBackButton = false;

            useControllerBar = false;
            // The default enables all five controller buttons and is kept even when
            // useControllerBar stays false.
            controllerBarConfiguration = new ControllerBarConfiguration();

            useRotation = false;

            useProgressBar = true;
            useNotShowToday = false;

            useLocalData = false;

            useImmersiveSticky = ImmersiveMode.NONE;
        }

        /**
         * Maps 1 to USE, 2 to NOT_USE and any other int, e.g. 0 or 7, to NONE, mirroring the
         * ImmersiveMode values.
         */
        private ImmersiveMode getImmersiveMode(int value) {
            ImmersiveMode mode;
            switch (value) {
                case 1:
                    mode = ImmersiveMode.USE;
                    break;
                case 2:
                    mode = ImmersiveMode.NOT_USE;
                    break;
                default:
                    mode = ImmersiveMode.NONE;
                    break;
            }
            return mode;
        }

        /**
         * Each call yields a new configuration holding the Builder's current values, so one
         * Builder can produce several, all sharing one ControllerBarConfiguration object.
         */
        public BuyLimitViewConfiguration build() {
            return new BuyLimitViewConfiguration(this);
        }

        /**
         * The reference is stored as is, so later calls to its setters change every configuration
         * built from it. The built configuration's toJSONObject calls its toJSONObject directly,
         * so a non-null value is needed.
         */
        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        public Builder setStrokeColor(String strokeColor) {
            if(gmc2StrokeColor) {
                Log.i(TAG, "Since a strokeColor was set from gmc2, this value is ignored");
            } else {
                // An unparsable color has its stack trace printed and is ignored. The previous
                // value stays, which is #FFCC00 unless it was set before.
                try {
                    Color.parseColor(strokeColor);
                    this.strokeColor = strokeColor;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        /**
         * The value reaches the built configuration but is left out of its toJSONObject and
         * toString.
         */
        @Deprecated
        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        public Builder setUseDim(boolean useDim) {
            if(gmc2Dim) {
                Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored");
            } else {
                this.useDim = useDim;
            }
            return this;
        }

        public Builder setUseFloatingBackButton(boolean useFloatingBackButton) {
            this.useFloatingBackButton = useFloatingBackButton;
            return this;
        }

        /**
         * toJSONObject calls getValue on this mode, so a non-null value is needed.
         */
        public Builder setUseImmersiveSticky(ImmersiveMode mode) { this.useImmersiveSticky = mode; return this; }

        public Builder setUseLocalData(boolean useLocalData) { this.useLocalData = useLocalData; return this; }

        public Builder setUseNotShowToday(boolean useNotShowToday) {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        public Builder setUseProgressBar(boolean useProgressBar) {
            this.useProgressBar = useProgressBar;
            return this;
        }

        public Builder setUseRotation(boolean useRotation) {
            this.useRotation = useRotation;
            return this;
        }

        public Builder setUseTitleBar(boolean useTitleBar) {
            if(gmc2TitleBar) {
                Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored");
            } else {
                this.useTitleBar = useTitleBar;
            }
            return this;
        }
    }

    /**
     * Holds five toggles for the controller bar buttons, all on with the no-argument constructor.
     * It is changed through setters and is nested as an object in the parent's JSON.
     */
    public static class ControllerBarConfiguration {
        private boolean useBack;
        private boolean useForward;
        private boolean useRefresh;
        private boolean useBrowser;
        private boolean useShare;

        public ControllerBarConfiguration() {
            useBack = true;
            useForward = true;
            useRefresh = true;
            useBrowser = true;
            useShare = true;
        }

        public ControllerBarConfiguration(boolean useBack,
                                          boolean useForward,
                                          boolean useRefresh,
                                          boolean useBrowser,
                                          boolean useShare) {
            this.useBack = useBack;
            this.useForward = useForward;
            this.useRefresh = useRefresh;
            this.useBrowser = useBrowser;
            this.useShare = useShare;
        }

        public boolean isUseBack() {
            return useBack;
        }

        public boolean isUseBrowser() {
            return useBrowser;
        }

        public boolean isUseForward() {
            return useForward;
        }

        public boolean isUseRefresh() {
            return useRefresh;
        }

        public boolean isUseShare() {
            return useShare;
        }

        public void setUseBack(boolean useBack) {
            this.useBack = useBack;
        }

        public void setUseBrowser(boolean useBrowser) {
            this.useBrowser = useBrowser;
        }

        public void setUseForward(boolean useForward) {
            this.useForward = useForward;
        }

        public void setUseRefresh(boolean useRefresh) {
            this.useRefresh = useRefresh;
        }

        public void setUseShare(boolean useShare) {
            this.useShare = useShare;
        }

        /**
         * Keys match the field names. On a JSONException, the keys added up to that point are
         * returned.
         */
        public JSONObject toJSONObject() {
            JSONObject ret = new JSONObject();
            try {
                ret.put("useBack", useBack);
                ret.put("useForward", useForward);
                ret.put("useRefresh", useRefresh);
                ret.put("useBrowser", useBrowser);
                ret.put("useShare", useShare);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        public String toString() {
            return "{" +
                    "useBack=" + useBack +
                    ",useForward=" + useForward +
                    ",useRefresh=" + useRefresh +
                    ",useShare=" + useShare +
                    "}";
        }
    }

    private boolean useTitleBar;
    private boolean useDetailTitleBar;
    private boolean useDim;
    private String strokeColor;

    private boolean useFloatingBackButton;

    private boolean useControllerBar;
    private ControllerBarConfiguration controllerBarConfiguration;

    private boolean useRotation;
    private boolean useProgressBar;
    private boolean useNotShowToday;

    private boolean useLocalData;

    private ImmersiveMode useImmersiveSticky;

    /**
     * Fields are copied one by one, and the controller bar object is shared by reference.
     */
    private BuyLimitViewConfiguration(Builder builder) {
        useTitleBar = builder.useTitleBar;
        useDetailTitleBar = builder.useDetailTitleBar;
        useDim = builder.useDim;
        strokeColor = builder.strokeColor;

        useFloatingBackButton = builder.useFloatingBackButton;

        useControllerBar = builder.useControllerBar;
        controllerBarConfiguration = builder.controllerBarConfiguration;

        useRotation = builder.useRotation;
        useProgressBar = builder.useProgressBar;
        useNotShowToday = builder.useNotShowToday;

        useLocalData = builder.useLocalData;

        useImmersiveSticky = builder.useImmersiveSticky;
    }

    public ControllerBarConfiguration getControllerBarConfiguration() {
        return controllerBarConfiguration;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public ImmersiveMode getUseImmersiveSticky() { return useImmersiveSticky; }

    public boolean isUseControllerBar() {
        return useControllerBar;
    }

    @Deprecated
    public boolean isUseDetailTitleBar() {
        return useDetailTitleBar;
    }

    public boolean isUseDim() {
        return useDim;
    }

    public boolean isUseFloatingBackButton() {
        return useFloatingBackButton;
    }

    public boolean isUseLocalData() { return useLocalData; }

    public boolean isUseNotShowToday() {
        return useNotShowToday;
    }

    public boolean isUseProgressBar() {
        return useProgressBar;
    }

    public boolean isUseRotation() {
        return useRotation;
    }

    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    /**
     * Field names become keys, and the immersive mode is written as its int, e.g. USE as 1.
     * useDetailTitleBar is not included. On a JSONException, the object is returned with whatever
     * keys were added before it.
     */
    public JSONObject toJSONObject() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("useTitleBar", useTitleBar);
            ret.put("strokeColor", strokeColor);
            ret.put("useDim", useDim);

            ret.put("useFloatingBackButton", useFloatingBackButton);

            ret.put("useControllerBar", useControllerBar);
            ret.put("controllerBarConfiguration", controllerBarConfiguration.toJSONObject());

            ret.put("useRotation", useRotation);
            ret.put("useProgressBar", useProgressBar);
            ret.put("useNotShowToday", useNotShowToday);

            ret.put("useLocalData", useLocalData);
            ret.put("useImmersiveSticky", useImmersiveSticky.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public String toString() {
        return "BuyLimitViewConfiguration={" +
                "useTitleBar=" + useTitleBar +
                ",strokeColor=" + strokeColor +
                ",useDim=" + useDim +

                ",useFloatingBackButton=" + useFloatingBackButton +

                ",useControllerBar=" + useControllerBar +
                ",controllerBarConfiguration=" + controllerBarConfiguration +

                ",useRotation=" + useRotation +
                ",useProgressBar=" + useProgressBar +
                ",useNotShowToday=" + useNotShowToday +
                ",useLocalData=" + useLocalData +
                ",useImmersiveSticky=" + useImmersiveSticky +
                "}";
    }
}
