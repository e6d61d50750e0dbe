/*
 * Holds display options for a review view (title bars, dim, stroke color, controller bar buttons,
 * progress bar, local data, immersive mode) and converts them to and from org.json objects. A
 * Builder starts from fixed defaults, takes changes field by field through its setters or in bulk
 * through setJSONObject, and build copies its fields into a new configuration through the private
 * constructor. The configuration itself exposes only getters. Its toJSONObject writes the same
 * keys that Builder.setJSONObject reads, with the controller bar nested as its own object and the
 * immersive mode as its int code, so the output can be fed back into a builder. The rotation flag
 * is the exception: the builder forces it to false whatever it is given.
 */
package com.zalvovan.uiview;

import com.zalvovan.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GameReviewViewConfiguration {

    /**
     * Assigned only in the constructor from the Builder's values; no setter changes them
     * afterwards.
     */
    private boolean useTitleBar, useDetailTitleBar, useDim, useControllerBar, useRotation, useProgressBar, useNotShowToday, useLocalData;
    private String strokeColor;
    /**
     * The same object the Builder held, not a copy, so a later Builder.setJSONObject on that
     * builder also changes the buttons of configurations it already built.
     */
    private ControllerBarConfiguration controllerBarConfiguration;

    /**
     * The int codes 0, 1 and 2 are what toJSONObject writes and what Builder.getImmersiveMode maps
     * back, so changing a code changes how existing JSON is read.
     */
    public enum ImmersiveMode {
        NONE(0), USE(1), NOT_USE(2);

        int value;

        ImmersiveMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    private ImmersiveMode useImmersiveSticky;

    /**
     * Private, so Builder.build is the only way to get an instance; each field is copied from the
     * builder as it stands at that moment.
     */
    private GameReviewViewConfiguration(Builder builder) {
        useTitleBar = builder.useTitleBar;
        useDetailTitleBar = builder.useDetailTitleBar;
        useDim = builder.useDim;
        strokeColor = builder.strokeColor;
        useControllerBar = builder.useControllerBar;
        controllerBarConfiguration = builder.controllerBarConfiguration;
        useRotation = builder.useRotation;
        useProgressBar = builder.useProgressBar;
        this.useNotShowToday = builder.useNotShowToday;
        this.useLocalData = builder.useLocalData;
        this.useImmersiveSticky = builder.useImmersiveSticky;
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

    public boolean isUseDetailTitleBar() {
        return useDetailTitleBar;
    }

    public boolean isUseDim() {
        return useDim;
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

    /**
     * Always returns false, because the Builder only ever stores false in useRotation.
     */
    @Deprecated
    public boolean isUseRotation() {
        return useRotation;
    }

    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    /**
     * Writes each option under the key that Builder.setJSONObject reads, nesting the controller
     * bar through its own toJSONObject.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("useTitleBar", useTitleBar);
            jsonObject.put("useDetailTitleBar", useDetailTitleBar);
            jsonObject.put("strokeColor", strokeColor);
            jsonObject.put("useDim", useDim);
            jsonObject.put("useControllerBar", useControllerBar);
            jsonObject.put("controllerBarConfiguration", controllerBarConfiguration.toJSONObject());
            jsonObject.put("useRotation", useRotation);
            jsonObject.put("useProgressBar", useProgressBar);
            jsonObject.put("useNotShowToday", useNotShowToday);
			jsonObject.put("useLocalData", useLocalData);
            // Stored as the enum's int code, so USE becomes 1 rather than the string "USE".
            jsonObject.put("useImmersiveSticky", useImmersiveSticky.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Five button flags for the controller bar, all true unless switched off through the full
     * constructor, the setters or setJSONObject.
     */
    public static class ControllerBarConfiguration {

        private boolean useBack = true,
                useForward = true,
                useRefresh = true,
                useBrowser = true,
                useShare = true;

        public ControllerBarConfiguration() {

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
         * A null object leaves every flag as it is, and each absent key falls back to the current
         * value, so {"useShare":false} turns off only the share button.
         */
        public void setJSONObject(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }

            useBack = jsonObject.optBoolean("useBack", useBack);
            useForward = jsonObject.optBoolean("useForward", useForward);
            useRefresh = jsonObject.optBoolean("useRefresh", useRefresh);
            useBrowser = jsonObject.optBoolean("useBrowser", useBrowser);
            useShare = jsonObject.optBoolean("useShare", useShare);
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
         * Uses the same five keys that setJSONObject reads, so its output restores the same flags.
         */
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("useBack", useBack);
                jsonObject.put("useForward", useForward);
                jsonObject.put("useRefresh", useRefresh);
                jsonObject.put("useBrowser", useBrowser);
                jsonObject.put("useShare", useShare);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * Defaults: both title bars and the progress bar on; dim, controller bar, rotation, "not show
     * today" and local data off; immersive mode NONE.
     */
    public static class Builder {
        private static final String TAG = Builder.class.getName();
        private boolean useTitleBar = true;
        private boolean useDetailTitleBar = true;
        private boolean useDim = false;
        private String strokeColor = "#FFCC00";
        private boolean useControllerBar = false;
        private ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        private boolean useRotation = false;
        private boolean useProgressBar = true;
        private boolean useNotShowToday = false;
		private boolean useLocalData = false;
        private ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE;

        /**
         * Maps a stored code back to a mode: 1 gives USE, 2 gives NOT_USE, and 0 or any unknown
         * value such as 7 or -1 gives NONE.
         */
        private ImmersiveMode getImmersiveMode(int value) {
            if( value == ImmersiveMode.USE.getValue() ) {
                return ImmersiveMode.USE;
            } else if( value == ImmersiveMode.NOT_USE.getValue() ) {
                return ImmersiveMode.NOT_USE;
            } else if( value == ImmersiveMode.NONE.getValue() ) {
                return ImmersiveMode.NONE;
            }

            return ImmersiveMode.NONE;
        }

        /**
         * May be called more than once; every configuration built shares this builder's
         * ControllerBarConfiguration object.
         */
        public GameReviewViewConfiguration build() {
            return new GameReviewViewConfiguration(this);
        }

        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        /**
         * A null object returns the builder unchanged. Each absent key keeps the value already
         * set, so setters called before this act as defaults and setters called after it override
         * the JSON.
         */
        public Builder setJSONObject(JSONObject jsonObject) {
            if (jsonObject == null) {
                return this;
            }

            this.useTitleBar = jsonObject.optBoolean("useTitleBar", useTitleBar);
            this.useDetailTitleBar = jsonObject.optBoolean("useDetailTitleBar", useDetailTitleBar);
            this.strokeColor = jsonObject.optString("strokeColor", strokeColor);
            this.useDim = jsonObject.optBoolean("useDim", useDim);
            this.useControllerBar = jsonObject.optBoolean("useControllerBar", useControllerBar);
            JSONObject controllerBarJSON = jsonObject.optJSONObject("controllerBarConfiguration");
            if (controllerBarJSON != null) {
                // Updates the held controller bar object in place instead of replacing it, so
                // nested keys missing from the JSON keep their earlier values.
                this.controllerBarConfiguration.setJSONObject(controllerBarJSON);
            }
            Log.i(TAG, "useRotation is always false.");
            // Forced to false whatever the JSON contains; the log line records that the key is
            // ignored.
            this.useRotation = false;
            this.useProgressBar = jsonObject.optBoolean("useProgressBar", useProgressBar);
            this.useNotShowToday = jsonObject.optBoolean("useNotShowToday", useNotShowToday);
			this.useLocalData = jsonObject.optBoolean("useLocalData", useLocalData);
            // The fallback is the current mode's code, so a missing key keeps the mode;
            // {"useImmersiveSticky":2} yields NOT_USE.
            this.useImmersiveSticky = getImmersiveMode(jsonObject.optInt("useImmersiveSticky", useImmersiveSticky.getValue()));
            return this;
        }

        public Builder setStrokeColor(String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        public Builder setUseDim(boolean useDim) {
            this.useDim = useDim;
            return this;
        }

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
         * The argument is ignored and only a log line is written, which keeps isUseRotation false.
         */
        @Deprecated
        public Builder setUseRotation(boolean useRotation) {
            Log.i(TAG, "useRotation is always false.");
            return this;
        }

        public Builder setUseTitleBar(boolean useTitleBar) {
            this.useTitleBar = useTitleBar;
            return this;
        }
    }
}
