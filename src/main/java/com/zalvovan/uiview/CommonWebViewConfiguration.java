/*
 * Holds the display options for a common web view, assembled through a Builder that seeds defaults
 * from session values and then takes overrides from setters or from a JSON object. The Builder
 * constructor reads "strokeColor" and "commonWebViewFloatingBackButton" from SessionImpl. When
 * either holds a usable value, a flag locks that option, so later setJSONObject and setter calls
 * leave it unchanged. build() copies the Builder's option fields into a configuration that has
 * only getters, and toJSONObject writes those options back out under the same keys the Builder
 * reads.
 */
package com.zalvovan.uiview;

import android.graphics.Color;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonWebViewConfiguration {
    /**
     * It's a deprecated option. It's ignored
     * @deprecated
     */
    private boolean useRotation;
    private boolean useTitleBar;

    /**
     * It's a deprecated option. It's ignored
     * @deprecated
     */
    private boolean useDetailTitleBar;

    private boolean useLocalData;
    private boolean useNotShowToday;
    private boolean useProgressBar;
    private boolean useDim;
    /**
     * A three-state value rather than a boolean, so "not specified" (NONE, the Builder default)
     * can be told apart from an explicit USE or NOT_USE.
     */
    private ImmersiveMode useImmersiveSticky;
    private String strokeColor;
    private boolean useFloatingBackButton;
    private boolean useControllerBar;
    private ControllerBarConfiguration controllerBarConfiguration;

    /**
     * Fields are copied one by one from the Builder, but controllerBarConfiguration is the same
     * object reference. Changing that object after build, or building twice from one Builder,
     * affects every configuration holding it.
     */
    private CommonWebViewConfiguration(Builder builder) {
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
     * Keys match the ones Builder.setJSONObject reads, so the output can be fed back to a Builder.
     * On a round trip, locked stroke and back-button values are still ignored, and
     * useDetailTitleBar is not written.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("useTitleBar", useTitleBar);
            jsonObject.put("strokeColor", strokeColor);
            jsonObject.put("useDim", useDim);
            jsonObject.put("useFloatingBackButton", useFloatingBackButton);
            jsonObject.put("useControllerBar", useControllerBar);
            // Relies on controllerBarConfiguration being non-null; the Builder starts it as an
            // all-true default instance and only setControllerBarConfiguration can replace it.
            jsonObject.put("controllerBarConfiguration", controllerBarConfiguration.toJSONObject());
            jsonObject.put("useRotation", useRotation);
            jsonObject.put("useProgressBar", useProgressBar);
            jsonObject.put("useNotShowToday", useNotShowToday);
            jsonObject.put("useLocalData", useLocalData);
            // Written as its integer code (0, 1 or 2), which Builder.getImmersiveMode maps back to
            // the enum when the JSON is read again.
            jsonObject.put("useImmersiveSticky", useImmersiveSticky.getValue());

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        return "CommonWebViewConfiguration={" +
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
     * Five on/off switches for the controller bar buttons, nested inside the outer configuration
     * and also merged from a nested JSON object.
     */
    public static class ControllerBarConfiguration {
        private boolean useBack;
        private boolean useForward;
        private boolean useRefresh;
        private boolean useBrowser;
        private boolean useShare;

        /**
         * The no-argument form enables every button; the Builder uses it as its starting point, so
         * JSON only has to name the buttons it turns off.
         */
        public ControllerBarConfiguration() {
            useBack = true;
            useForward = true;
            useRefresh = true;
            useBrowser = true;
            useShare = true;
        }

        public ControllerBarConfiguration(boolean useBack, boolean useForward, boolean useRefresh, boolean useBrowser, boolean useShare) {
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

        /**
         * Merges rather than replaces: a key that is absent or not a boolean keeps the current
         * value, and a null object changes nothing. For example, {"useShare":false} on a default
         * instance leaves the other four true.
         */
        public void setJSONObject(JSONObject jsonObject) {
            if (jsonObject != null) {
                useBack = jsonObject.optBoolean("useBack", useBack);
                useForward = jsonObject.optBoolean("useForward", useForward);
                useRefresh = jsonObject.optBoolean("useRefresh", useRefresh);
                useBrowser = jsonObject.optBoolean("useBrowser", useBrowser);
                useShare = jsonObject.optBoolean("useShare", useShare);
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
         * Always writes all five keys, which setJSONObject reads back to the same state.
         */
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("useBack", useBack);
                jsonObject.put("useForward", useForward);
                jsonObject.put("useRefresh", useRefresh);
                jsonObject.put("useBrowser", useBrowser);
                jsonObject.put("useShare", useShare);
            } catch (JSONException ex) {
                ex.printStackTrace();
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

    /**
     * Starts from session-driven defaults in its constructor; setJSONObject and the setters then
     * overwrite in call order, so the last call wins for any option that is not locked.
     */
    public static class Builder {
        private static final String TAG = Builder.class.getName();
        private boolean useRotation;
        private boolean useTitleBar = true;
        private boolean useDetailTitleBar = true;
        private boolean useLocalData;
        private boolean useNotShowToday;
        private boolean useProgressBar;
        private boolean useDim = false;
        private ImmersiveMode useImmersiveSticky;
        private String strokeColor;
        private boolean gmc2StrokeColor; // gmc2에서 설정 되었는지 확인. strokeColor 를 이 값에 따라 값을 변경하지 못하도록 설정
        private boolean useFloatingBackButton;
        private boolean gmc2FloatingBackButton; // gmc2에서 설정되었는지 확인. useFloatingBackButton 를 이 값에 따라 값을 변경하지 못하도록 설정
        private boolean useControllerBar;
        private ControllerBarConfiguration controllerBarConfiguration;

        /**
         * Stroke color example: a session value of "#00FF00" parses, is kept and locks the option.
         * A value of "xyz" makes parseColor throw and falls back to "#FFCC00" unlocked, and an
         * empty or missing value also gives "#FFCC00" unlocked.
         */
        public Builder() {
            // strokeColor
            String strokeColor = SessionImpl.getInstance().getUrl("strokeColor");

            if (!TextUtils.isEmpty(strokeColor)) {
                try {
                    // Called only to validate the string; the parsed int is discarded and the
                    // original text is stored.
                    Color.parseColor(strokeColor);
                    this.strokeColor = strokeColor;
                    gmc2StrokeColor = true;
                } catch (IllegalArgumentException ex) {
                    this.strokeColor = "#FFCC00";
                    gmc2StrokeColor = false;
                }
            } else {
                this.strokeColor = "#FFCC00";
                this.gmc2StrokeColor = false;
            }
            // useFloatingBackButton
            // true 나 false 이면 gmc2FloatingBackButton 설정
            String useFloatingBackButton =
                    SessionImpl.getInstance().getUrl("commonWebViewFloatingBackButton");

            // Matching ignores case, so "TRUE" locks the button on and "False" locks it off. Any
            // other text, such as "yes", leaves it off and unlocked so later calls may still
            // change it.
            if (!TextUtils.isEmpty(useFloatingBackButton)) {
                if (useFloatingBackButton.equalsIgnoreCase("true")) {
                    this.useFloatingBackButton = true;
                    gmc2FloatingBackButton = true;
                } else if (useFloatingBackButton.equalsIgnoreCase("false")) {
                    this.useFloatingBackButton = false;
                    gmc2FloatingBackButton = true;
                } else {
                    this.useFloatingBackButton = false;
                    gmc2FloatingBackButton = false;
                }
            } else {
                this.useFloatingBackButton = false;
                gmc2FloatingBackButton = false;
            }

            // Remaining defaults: the controller bar is off with all buttons enabled, the progress
            // bar is on, and the immersive mode is unspecified. useTitleBar and useDetailTitleBar
            // start true from their field initializers.
            useControllerBar = false;
            controllerBarConfiguration = new ControllerBarConfiguration();
            useRotation = false;
            useProgressBar = true;
            useNotShowToday = false;
            useLocalData = false;
            useImmersiveSticky = ImmersiveMode.NONE;
        }

        /**
         * Maps the integer codes used in JSON onto the enum. Any code other than 1 or 2, for
         * example 7 or -1, gives NONE.
         */
        private ImmersiveMode getImmersiveMode(int value) {
            switch (value) {
                case 1:
                    return ImmersiveMode.USE;
                case 2:
                    return ImmersiveMode.NOT_USE;
                case 0:
                default:
                    return ImmersiveMode.NONE;
            }
        }

        /**
         * Can be called more than once; each result shares this Builder's
         * controllerBarConfiguration instance.
         */
        public CommonWebViewConfiguration build() {
            return new CommonWebViewConfiguration(this);
        }

        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        /**
         * Missing keys keep whatever the constructor or earlier setters produced, and a null
         * argument is a no-op returning the same Builder. Options locked from the session are
         * skipped with a log line instead.
         */
        public Builder setJSONObject(JSONObject jsonObject) {
            if (jsonObject != null) {
                useTitleBar = jsonObject.optBoolean("useTitleBar", useTitleBar);

                if (gmc2StrokeColor) {
                    Log.i(TAG, "Since a strokeColor was set from gmc2, this value is ignored");
                } else {
                    strokeColor = jsonObject.optString("strokeColor", strokeColor);
                }
                useDim = jsonObject.optBoolean("useDim", useDim);

                if (gmc2FloatingBackButton) {
                    Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored");
                } else {
                    useFloatingBackButton = jsonObject.optBoolean("useFloatingBackButton", useFloatingBackButton);
                }
                useControllerBar = jsonObject.optBoolean("useControllerBar", useControllerBar);
                // optJSONObject yields null when the key is missing or not an object, in which
                // case the current button switches stay as they are.
                JSONObject controllerBar = jsonObject.optJSONObject("controllerBarConfiguration");

                if (controllerBar != null) {
                    // Mutates the existing instance in place, so an object passed earlier to
                    // setControllerBarConfiguration is changed for its caller too.
                    controllerBarConfiguration.setJSONObject(controllerBar);
                }
                Log.i(TAG, "useRotation is always false");
                // Forced to false whatever the JSON contains, matching setUseRotation, which
                // discards its argument.
                useRotation = false;
                useProgressBar = jsonObject.optBoolean("useProgressBar", useProgressBar);
                useNotShowToday = jsonObject.optBoolean("useNotShowToday", useNotShowToday);
                useLocalData = jsonObject.optBoolean("useLocalData", useLocalData);
                // The current mode's code is the fallback, so a missing key keeps the mode. For
                // example, with USE set and no key, optInt returns 1 and getImmersiveMode gives
                // USE again.
                useImmersiveSticky = getImmersiveMode(jsonObject.optInt("useImmersiveSticky", useImmersiveSticky.getValue()));
            }
            return this;
        }

        /**
         * When not locked, a string that Color.parseColor rejects is reported and the previous
         * color is kept; only a parseable string replaces it.
         */
        public Builder setStrokeColor(String strokeColor) {
            if (gmc2StrokeColor) {
                Log.i(TAG, "Since a strokeColor was set from gmc2, this value is ignored");
            } else {
                try {
                    Color.parseColor(strokeColor);
                    this.strokeColor = strokeColor;
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
            }
            return this;
        }

        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        /**
         * It's a deprecated option. It's ignored
         */
        @Deprecated
        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
            return this;
        }

        /**
         * Ignored with a log line when the session supplied "true" or "false"; otherwise the
         * argument is stored.
         */
        public Builder setUseFloatingBackButton(boolean useFloatingBackButton) {
            if (gmc2FloatingBackButton) {
                Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored");
            } else {
                this.useFloatingBackButton = useFloatingBackButton;
            }
            return this;
        }

        /**
         * Stored as given; the value written by toJSONObject is this enum's integer code.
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
         * It's a deprecated option. It's ignored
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
     * Each constant carries the integer code used in JSON, and Builder.getImmersiveMode is the
     * reverse mapping. Adding a constant needs a matching case there or it reads back as NONE.
     */
    public enum ImmersiveMode {
        NONE(0),
        USE(1),
        NOT_USE(2);

        int value;

        ImmersiveMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
