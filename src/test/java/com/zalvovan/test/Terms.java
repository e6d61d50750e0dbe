package com.zalvovan.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.zalvovan.termsofservice.R;
import com.zalvovan.uiview.TermsListener;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Terms of service test helpers: the events a terms listener got, and what another client posts to a server. */
public final class Terms {
    private Terms() {
    }

    /** Records "opened", "closed {code}" and "failed {code}" as ZalvovanView.showTermsOfService receives them. */
    public static final class Events implements TermsListener {
        public final List<String> events = new ArrayList<>();
        public Map<String, Boolean> agreements;

        @Override
        public synchronized void onClosed(int result, String reason, Map<String, Boolean> items) {
            events.add("closed " + result);
            agreements = items;
        }

        @Override
        public synchronized void onFailed(int result, String reason, Object extreme) {
            events.add("failed " + result);
        }

        @Override
        public synchronized void onOpened() {
            events.add("opened");
        }

        public synchronized int size() {
            return events.size();
        }

        public synchronized String last() {
            return events.get(events.size() - 1);
        }
    }

    /** Posts a body to the server as another client (another device, a web page) would; returns the answer. */
    public static String post(String url, String contentType, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Enters a birth date the given years ago in the age dialog shown and confirms it. */
    public static void enterBirthDate(int yearsAgo) {
        Dialog ageDialog = ShadowDialog.getLatestDialog();
        ageDialog.findViewById(R.id.nm_tos_age_text).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        picker.updateDate(date.get(Calendar.YEAR) - yearsAgo, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ageDialog.findViewById(R.id.nm_tos_age_button).performClick();
    }
}
