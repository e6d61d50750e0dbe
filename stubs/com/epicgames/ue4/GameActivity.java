package com.epicgames.ue4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalvovan.sknightsmmo.sdk.ZalvovanS;

/**
 * Stand-in for Unreal Engine's GameActivity (the engine's host activity, not in this project): it creates
 * ZalvovanS, forwards its lifecycle as the engine does, and hands the engine's platform calls to it.
 */
public class GameActivity extends Activity {
    private static GameActivity instance;

    public static GameActivity Get() {
        return instance;
    }

    /** The engine's platform call: funcName and its JSON parameter; gives the synchronous answer. */
    public static String onCallPlatformFunc(String funcName, String param) {
        return ZalvovanS.getInstance().onCallPlatformFunc(funcName, param);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        super.onCreate(savedInstanceState);
        ZalvovanS.getInstance().onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ZalvovanS.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZalvovanS.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ZalvovanS.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ZalvovanS.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZalvovanS.getInstance().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ZalvovanS.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
