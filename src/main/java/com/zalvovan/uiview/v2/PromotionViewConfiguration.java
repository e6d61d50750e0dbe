/*
 * Holds the display settings of a promotion view, built through the nested Builder. The Builder
 * constructor first reads SessionImpl values for dim, stroke color and floating back button. A
 * recognised value there sets a gmc2 flag, and later JSON or setter input for that field is then
 * only logged and dropped. build() copies the Builder's fields into the configuration but hands
 * over the same ControllerBarConfiguration object, so the two share it, while copy() deep-copies
 * it. toJSONObject writes the keys that Builder.setJSONObject reads, plus useRotation.
 */
package com.zalvovan.uiview.v2;

import android.graphics.Color;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionViewConfiguration {
    /**
     * Each mode carries an int code: toJSONObject writes it under "useImmersiveSticky" and
     * Builder.getImmersiveMode turns it back into a mode.
     */
    public enum ImmersiveMode {
        NONE(0),
        USE(1),
        NOT_USE(2);

        int value;
        ImmersiveMode(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Fields start from the values the constructor reads or sets. Each later setter or
     * setJSONObject call overwrites them, so the last call wins, except for fields whose gmc2 flag
     * is set.
     */
    public static class Builder {

        /**
         * Tag passed to Log.i when a value is ignored.
         */
        private static final String TAG = Builder.class.getName();

        private boolean useTitleBar = false;
        private boolean useDetailTitleBar = false;

        private boolean useDim;
        /**
         * True only when the session value was exactly "true" or "false", ignoring case. While
         * true, setUseDim and setJSONObject leave useDim unchanged.
         */
        private boolean gmc2Dim;
        private String strokeColor;
        /**
         * Set only when the session color passed Color.parseColor. It then locks strokeColor
         * against setStrokeColor and setJSONObject on the Builder.
         */
        private boolean gmc2StrokeColor;

        private boolean useFloatingBackButton;
        /**
         * Locks useFloatingBackButton the same way once the session gave "true" or "false".
         */
        private boolean gmc2FloatingBackButton;

        private boolean useControllerBar;
        /**
         * Mutable and handed by reference to every configuration this Builder builds.
         */
        private ControllerBarConfiguration controllerBarConfiguration;
        private boolean useRotation;
        private boolean useProgressBar;
        private boolean useNotShowToday;

        private boolean useLocalData;

        private ImmersiveMode useImmersiveSticky;

        public Builder() {
            // Decision table: "TRUE" gives useDim true and locked, "false" gives false and locked,
            // and an empty, absent or other value such as "yes" gives the default true, unlocked.
            String useDimSetting = SessionImpl.getInstance().getUrl("useDim");
            if (TextUtils.isEmpty(useDimSetting) == false) {
                if (useDimSetting.equalsIgnoreCase("true")) {
                    useDim = true;
                    gmc2Dim = true;
                } else if (useDimSetting.equalsIgnoreCase("false")) {
                    useDim = false;
                    gmc2Dim = true;
                } else {
                    useDim = true;
                    gmc2Dim = false;
                }
            } else {
                useDim = true;
                gmc2Dim = false;
            }

            // This local shadows the field, hence the explicit this.strokeColor below.
            String strokeColor = SessionImpl.getInstance().getUrl("strokeColor");

            // Stays false when the session value is empty or rejected by Color.parseColor, which
            // selects the fallback color below.
            boolean enable = false;
            if (TextUtils.isEmpty(strokeColor) == false) {
                try {
                    // The parsed int is discarded; the call only throws for strings Android cannot
                    // parse. The empty catch sends such values silently to the fallback.
                    Color.parseColor(strokeColor); // for exception check
                    this.strokeColor = strokeColor;
                    gmc2StrokeColor = true;
                    enable = true;
                } catch (IllegalArgumentException e) {
                }
            }

            if (!enable) {
                // The same fallback applies whether the value was absent or unparsable, and the
                // field stays unlocked so JSON or setters may still replace it.
                this.strokeColor = "#FFCC00";
                this.gmc2StrokeColor = false;
            }

            // Unlike useDim, an unrecognised value here turns the button off rather than on, and
            // leaves it unlocked.
            String useFloatingBackButtonSetting = SessionImpl.getInstance().getUrl("promotionFloatingBackButton");
            if (TextUtils.isEmpty(useFloatingBackButtonSetting) == false) {
                if (useFloatingBackButtonSetting.equalsIgnoreCase("true")) {
                    useFloatingBackButton = true;
                    gmc2FloatingBackButton = true;
                } else if (useFloatingBackButtonSetting.equalsIgnoreCase("false")) {
                    useFloatingBackButton = false;
                    gmc2FloatingBackButton = true;
                } else {
                    useFloatingBackButton = false;
                    gmc2FloatingBackButton = false;
                }
            } else {
                useFloatingBackButton = false;
                gmc2FloatingBackButton = false;
            }

            // The remaining defaults do not depend on the session. The controller bar starts with
            // all five buttons enabled.
            useControllerBar = false;

            controllerBarConfiguration = new ControllerBarConfiguration();

            // useRotation is also forced false in setJSONObject, and setUseRotation ignores its
            // argument, so every built configuration reports false.
            useRotation =  false; // always false

            useProgressBar = true;
            useNotShowToday = false;

            useLocalData = false;

            useImmersiveSticky = ImmersiveMode.NONE;
        }

        /**
         * Any code other than 1 or 2 falls to NONE. For example 2 gives NOT_USE, while 5 or -1
         * give NONE, so an unknown JSON number resets the mode instead of failing.
         */
        private ImmersiveMode getImmersiveMode(int value) {
            ImmersiveMode mode = ImmersiveMode.NONE;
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
         * Every configuration built from this Builder receives the same ControllerBarConfiguration
         * instance. A later setJSONObject on the Builder therefore changes the buttons of
         * configurations already built.
         */
        public PromotionViewConfiguration build() {
            return new PromotionViewConfiguration(this);
        }

        /**
         * Stores the reference without copying. A null here makes copy(), toJSONObject and a later
         * nested JSON merge throw NullPointerException.
         */
        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        /**
         * Every opt call uses the current field as its fallback, so a missing key, or one of the
         * wrong type, keeps the value already set. A null object changes nothing. The JSON
         * strokeColor is stored without the Color.parseColor check that setStrokeColor applies.
         */
        public Builder setJSONObject(JSONObject jsonObject) {
            if (jsonObject != null) {
                this.useTitleBar = jsonObject.optBoolean("useTitleBar", this.useTitleBar);

                if (this.gmc2StrokeColor) {
                    Log.i(TAG, "Since a strokeColor was set from gmc2, this value is ignored");
                } else {
                    this.strokeColor = jsonObject.optString("strokeColor", this.strokeColor);
                }

                if (this.gmc2Dim) {
                    Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored");
                } else {
                    this.useDim = jsonObject.optBoolean("useDim", this.useDim);
                }

                if (this.gmc2FloatingBackButton) {
                    Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored");
                } else {
                    this.useFloatingBackButton = jsonObject.optBoolean("useFloatingBackButton", this.useFloatingBackButton);
                }

                this.useControllerBar = jsonObject.optBoolean("useControllerBar", this.useControllerBar);

                // Merges into the existing controller bar rather than replacing it, so only the
                // button keys present change.
                JSONObject controllerBarConfigurationJSONObject = jsonObject.optJSONObject("controllerBarConfiguration");
                if (controllerBarConfigurationJSONObject != null) {
                    this.controllerBarConfiguration.setJSONObject(controllerBarConfigurationJSONObject);
                }

                Log.i(TAG, "useRotation is always false");
                this.useRotation = false;

                this.useProgressBar = jsonObject.optBoolean("useProgressBar", this.useProgressBar);
                this.useNotShowToday = jsonObject.optBoolean("useNotShowToday", this.useNotShowToday);

                this.useLocalData = jsonObject.optBoolean("useLocalData", this.useLocalData);

                // The current mode's code is the fallback, so a missing key keeps the mode.
                // {"useImmersiveSticky":1} gives USE, and 9 gives NONE.
                int useImmersiveStickyValue = jsonObject.optInt("useImmersiveSticky", this.useImmersiveSticky.getValue());
                this.useImmersiveSticky = getImmersiveMode(useImmersiveStickyValue);
            }

            return this;
        }

        /**
         * Blocked when the session supplied a valid color. Otherwise an unparsable string only
         * prints a stack trace and keeps the previous color.
         */
        public Builder setStrokeColor(String strokeColor) {
            if (this.gmc2StrokeColor) {
                Log.i(TAG, "Since a strokeColor was set from gmc2, this value is ignored");
            } else {
                try {
                    Color.parseColor(strokeColor); // for exception check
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
         * The value is exposed through isUseDetailTitleBar but is written neither by toJSONObject
         * nor by toString.
         */
        @Deprecated
        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        /**
         * Has effect only when the session did not give "true" or "false" for useDim.
         */
        public Builder setUseDim(boolean useDim) {
            if (this.gmc2Dim) {
                Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored");
            } else {
                this.useDim = useDim;
            }

            return this;
        }

        /**
         * Has effect only when the session did not give "true" or "false" for
         * promotionFloatingBackButton.
         */
        public Builder setUseFloatingBackButton(boolean useFloatingBackButton) {
            if (this.gmc2FloatingBackButton) {
                Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored");
            } else {
                this.useFloatingBackButton = useFloatingBackButton;
            }

            return this;
        }

        /**
         * Stored as given. A null makes toJSONObject and a later setJSONObject throw when they
         * call getValue.
         */
        public Builder setUseImmersiveSticky(ImmersiveMode useImmersiveSticky) {
            this.useImmersiveSticky = useImmersiveSticky;
            return this;
        }

        public Builder setUseLocalData(boolean useLocalData) {
            this.useLocalData = useLocalData;
            return this;
        }

        public Builder setUseNotShowToday(boolean useNotShowToday) {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        public Builder setUseProgressBar(boolean useProgressBar) {
            this.useProgressBar = useProgressBar;
            return this;
        }

        /**
         * The argument is discarded; the call only logs.
         */
        @Deprecated
        public Builder setUseRotation(boolean useRotation) {
            Log.i(TAG, "useRotation is always false");
            return this;
        }

        public Builder setUseTitleBar(boolean useTitleBar) {
            this.useTitleBar = useTitleBar;
            return this;
        }
    }

    /**
     * Copies every setting but not the gmc2 flags. The controller bar is shared with the Builder,
     * not copied.
     */
    private PromotionViewConfiguration(Builder builder) {
        this.useTitleBar = builder.useTitleBar;
        this.useDetailTitleBar = builder.useDetailTitleBar;
        this.useDim = builder.useDim;
        this.strokeColor = builder.strokeColor;
        this.useFloatingBackButton = builder.useFloatingBackButton;
        this.useControllerBar = builder.useControllerBar;
        this.controllerBarConfiguration = builder.controllerBarConfiguration;
        this.useRotation = builder.useRotation;
        this.useProgressBar = builder.useProgressBar;
        this.useNotShowToday = builder.useNotShowToday;
        this.useLocalData = builder.useLocalData;
        this.useImmersiveSticky = builder.useImmersiveSticky;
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
     * The new Builder rereads SessionImpl in its constructor, but every field is overwritten
     * directly afterwards. Session values and locks therefore do not change the copy.
     */
    PromotionViewConfiguration copy() {
        PromotionViewConfiguration.Builder newBuilder = new PromotionViewConfiguration.Builder();

        {
            newBuilder.useTitleBar = this.useTitleBar;
            newBuilder.useDetailTitleBar = this.useDetailTitleBar;
            newBuilder.useDim = this.useDim;
            newBuilder.strokeColor = this.strokeColor;
            newBuilder.useFloatingBackButton = this.useFloatingBackButton;

            newBuilder.useControllerBar = this.useControllerBar;
            // Arguments follow the five-argument constructor's order: back, forward, refresh,
            // browser, share. The copy's buttons can then change without touching this
            // configuration's buttons.
            newBuilder.controllerBarConfiguration = new ControllerBarConfiguration(this.controllerBarConfiguration.useBack, this.controllerBarConfiguration.useForward, this.controllerBarConfiguration.useRefresh, this.controllerBarConfiguration.useBrowser, this.controllerBarConfiguration.useShare);
            newBuilder.useRotation = this.useRotation;
            newBuilder.useProgressBar = this.useProgressBar;
            newBuilder.useNotShowToday = this.useNotShowToday;

            newBuilder.useLocalData = this.useLocalData;

            // The enum constant can be shared because it holds no per-configuration state.
            newBuilder.useImmersiveSticky = this.useImmersiveSticky;
        }

        return new PromotionViewConfiguration(newBuilder);
    }

    public ControllerBarConfiguration getControllerBarConfiguration() {
        return controllerBarConfiguration;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public ImmersiveMode getUseImmersiveSticky() {
        return useImmersiveSticky;
    }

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

    public boolean isUseLocalData() {
        return useLocalData;
    }

    public boolean isUseNotShowToday() {
        return useNotShowToday;
    }

    public boolean isUseProgressBar() {
        return useProgressBar;
    }

    @Deprecated
    public boolean isUseRotation() {
        return useRotation;
    }

    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    /**
     * Unlike the Builder setter, this one ignores any gmc2 lock. A null or empty string is
     * skipped, and an unparsable one prints a stack trace and keeps the old color.
     */
    void setStrokeColor(String strokeColor) {
        if (TextUtils.isEmpty(strokeColor) == false) {
            try {
                Color.parseColor(strokeColor); // for exception check
                this.strokeColor = strokeColor;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Changes a built configuration directly, bypassing any gmc2 lock on useDim.
     */
    void setUseDim(boolean useDim) {
        this.useDim = useDim;
    }

    /**
     * Keys match those Builder.setJSONObject reads, so the output can be fed back, but useRotation
     * is written and then ignored when read. The immersive mode is written as its int code. If a
     * JSONException occurs, the stack trace is printed and the partly filled object is returned.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("useTitleBar", this.useTitleBar);

            jsonObject.put("strokeColor", this.strokeColor);
            jsonObject.put("useDim", this.useDim);

            jsonObject.put("useFloatingBackButton", this.useFloatingBackButton);

            jsonObject.put("useControllerBar", this.useControllerBar);
            // Nested as its own object, which Builder.setJSONObject merges key by key.
            jsonObject.put("controllerBarConfiguration", this.controllerBarConfiguration.toJSONObject());
            jsonObject.put("useRotation", this.useRotation);
            jsonObject.put("useProgressBar", this.useProgressBar);
            jsonObject.put("useNotShowToday", this.useNotShowToday);

            jsonObject.put("useLocalData", this.useLocalData);

            jsonObject.put("useImmersiveSticky", this.useImmersiveSticky.getValue());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        return "PromotionViewConfiguration={" +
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

    /**
     * Five mutable button flags for the controller bar. The no-argument constructor enables all of
     * them, and setJSONObject merges JSON on top of the current values.
     */
    public static class ControllerBarConfiguration {
        private boolean useBack;
        private boolean useForward;
        private boolean useRefresh;
        private boolean useShare;
        private boolean useBrowser;

        public ControllerBarConfiguration() {
            this.useBack = true;
            this.useForward = true;
            this.useRefresh = true;
            this.useBrowser = true;
            this.useShare = true;
        }

        public ControllerBarConfiguration(boolean useBack, boolean useForward, boolean useRefresh, boolean useBrowser, boolean useShare) {
            this.useBack = useBack;
            this.useForward = useForward;
            this.useRefresh = useRefresh;
            this.useBrowser = useBrowser;
            this.useShare = useShare;
        }

        public boolean isUseBack() {
            return this.useBack;
        }

        public boolean isUseBrowser() {
            return this.useBrowser;
        }

        public boolean isUseForward() {
            return this.useForward;
        }

        public boolean isUseRefresh() {
            return this.useRefresh;
        }

        public boolean isUseShare() {
            return this.useShare;
        }

        /**
         * Each missing or mistyped key keeps the current flag, so {"useShare":false} turns off
         * only the share button. A null object changes nothing.
         */
        public void setJSONObject(JSONObject jsonObject) {
            if (jsonObject != null) {
                this.useBack = jsonObject.optBoolean("useBack", this.useBack);
                this.useForward = jsonObject.optBoolean("useForward", this.useForward);
                this.useRefresh = jsonObject.optBoolean("useRefresh", this.useRefresh);
                this.useBrowser = jsonObject.optBoolean("useBrowser", this.useBrowser);
                this.useShare = jsonObject.optBoolean("useShare", this.useShare);
            }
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
         * Writes the same five keys that setJSONObject reads, so a round trip restores every flag.
         */
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("useBack", this.useBack);
                jsonObject.put("useForward", this.useForward);
                jsonObject.put("useRefresh", this.useRefresh);
                jsonObject.put("useBrowser", this.useBrowser);
                jsonObject.put("useShare", this.useShare);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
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
}
