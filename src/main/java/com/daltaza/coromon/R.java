package com.daltaza.coromon;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130968589;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_background = 2131361793;
        public static int ic_launcher_foreground = 2131361794;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131492866;
        public static int corona_app_gsm_id = 2131492887;
        public static int default_web_client_id = 2131492888;
        public static int gcm_defaultSenderId = 2131492889;
        public static int google_api_key = 2131492891;
        public static int google_app_id = 2131492892;
        public static int google_crash_reporting_api_key = 2131492893;
        public static int google_storage_bucket = 2131492894;
        public static int project_id = 2131492895;

        private string() {
        }
    }
}
