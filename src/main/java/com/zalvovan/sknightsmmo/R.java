package com.zalvovan.sknightsmmo;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int noaction = 2130772000;

        private anim() {
        }
    }

    public static final class attr {
        public static int insideArcColor = 0x7f030175;
        public static int insideArcRadius = 0x7f030176;
        public static int outsideArcColor = 2130903523;
        public static int outsideArcRadius = 2130903524;

        private attr() {
        }
    }

    public static final class drawable {
        public static int downloadimageh = 2131165330;
        public static int ic_launcher_background = 2131165334;
        public static int ic_launcher_foreground = 2131165335;
        public static int icon = 2131165344;
        public static int notify_panel_notification_icon_bg = 2131165460;
        public static int push_icon = 2131165462;

        private drawable() {
        }
    }

    public static final class id {
        public static int appIcon = 2131230789;
        public static int approveCellular = 2131230790;
        public static int buttonRow = 2131230805;
        public static int cancelButton = 2131230806;
        public static int description = 2131230847;
        public static int downloaderDashboard = 2131230859;
        public static int notificationLayout = 2131231029;
        public static int pauseButton = 2131231042;
        public static int progressAsFraction = 2131231045;
        public static int progressAsPercentage = 2131231046;
        public static int progressAverageSpeed = 2131231047;
        public static int progressBar = 2131231048;
        public static int progressTimeRemaining = 2131231049;
        public static int progress_bar = 2131231050;
        public static int progress_bar_frame = 2131231051;
        public static int progress_text = 2131231054;
        public static int resumeOverCellular = 2131231057;
        public static int statusText = 2131231107;
        public static int textPausedParagraph1 = 2131231134;
        public static int textPausedParagraph2 = 2131231135;
        public static int time_remaining = 2131231148;
        public static int title = 2131231149;
        public static int wifiSettingsButton = 2131231173;

        private id() {
        }
    }

    public static final class layout {
        public static int downloader_progress = 2131427380;
        public static int status_bar_ongoing_event_progress_bar = 2131427460;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int GOOGLE_CLIENT_ID = 2131689472;
        public static int GOOGLE_CLIENT_SECRET = 2131689473;
        public static int app_id = 2131689502;
        public static int app_name = 2131689503;
        public static int default_web_client_id = 2131689565;
        public static int edittext_ok = 2131689566;
        public static int emailauth_client_id = 2131689567;
        public static int facebook_app_id = 2131689573;
        public static int facebook_client_token = 2131689574;
        public static int fb_login_protocol_scheme = 2131689575;
        public static int firebase_database_url = 2131689577;
        public static int gcm_defaultSenderId = 2131689578;
        public static int gms_app_id = 2131689579;
        public static int google_api_key = 2131689580;
        public static int google_app_id = 2131689581;
        public static int google_crash_reporting_api_key = 2131689582;
        public static int google_storage_bucket = 2131689583;
        public static int kilobytes_per_second = 2131689587;
        public static int notification_download_complete = 2131689693;
        public static int notification_download_failed = 2131689694;
        public static int project_id = 2131689702;
        public static int state_completed = 2131689704;
        public static int state_connecting = 2131689705;
        public static int state_downloading = 2131689706;
        public static int state_failed = 2131689707;
        public static int state_failed_cancelled = 2131689708;
        public static int state_failed_fetching_url = 2131689709;
        public static int state_failed_sdcard_full = 2131689710;
        public static int state_failed_unlicensed = 2131689711;
        public static int state_fetching_url = 2131689712;
        public static int state_idle = 2131689713;
        public static int state_paused_by_request = 2131689714;
        public static int state_paused_network_setup_failure = 2131689715;
        public static int state_paused_network_unavailable = 2131689716;
        public static int state_paused_roaming = 2131689717;
        public static int state_paused_sdcard_unavailable = 2131689718;
        public static int state_paused_wifi_disabled = 2131689719;
        public static int state_paused_wifi_unavailable = 2131689720;
        public static int state_unknown = 2131689721;
        public static int text_button_cancel = 2131689724;
        public static int text_button_cancel_verify = 2131689725;
        public static int text_button_pause = 2131689726;
        public static int text_button_resume = 2131689727;
        public static int text_button_resume_cellular = 2131689728;
        public static int text_button_wifi_settings = 2131689729;
        public static int text_paused_cellular = 2131689730;
        public static int text_paused_cellular_2 = 2131689731;
        public static int text_validation_complete = 2131689732;
        public static int text_validation_failed = 2131689733;
        public static int text_verifying_download = 2131689734;
        public static int time_remaining = 2131689735;
        public static int time_remaining_notification = 2131689736;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755016;
        public static int ButtonBackground = 2131755233;
        public static int NotificationText = 2131755248;
        public static int NotificationTextSecondary = 2131755249;
        public static int NotificationTextShadow = 2131755250;
        public static int NotificationTitle = 2131755251;
        public static int UE4BaseTheme = 2131755560;
        public static int UE4SplashTheme = 2131755561;

        private style() {
        }
    }

    public static final class styleable {
        public static int DoubleArcProgress_insideArcColor = 0;
        public static int DoubleArcProgress_insideArcRadius = 1;
        public static int DoubleArcProgress_outsideArcColor = 2;
        public static int DoubleArcProgress_outsideArcRadius = 3;
        public static int[] DoubleArcProgress = {2130903413, 2130903414, 2130903523, 2130903524};

        private styleable() {
        }
    }

    public static final class xml {
        public static int nmconfiguration = 0x7f120002;
        public static int nmplugin = 0x7f120003;

        private xml() {
        }
    }
}
