package ru.veldatia.tomochat;

/** Android resource identifiers. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f060044;
        public static int notification_accent = 0x7f060051;
        public static int splash_background = 0x7f060063;
        public static int webview_background = 0x7f06006e;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f08007a;
        public static int ic_launcher_foreground = 0x7f08007b;
        public static int ic_stat_notify = 0x7f08007f;
        public static int splash = 0x7f0800da;
    }

    public static final class id {
        private id() {}

        public static int webview = 0x7f0900e8;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
        public static int capacitor_bridge_layout_main = 0x7f0c001d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001e;
        public static int capacitor_passkey_asset_statements = 0x7f0f0027;
        public static int custom_url_scheme = 0x7f0f003d;
        public static int gcm_defaultSenderId = 0x7f0f0065;
        public static int google_api_key = 0x7f0f0069;
        public static int google_app_id = 0x7f0f006a;
        public static int google_crash_reporting_api_key = 0x7f0f006b;
        public static int google_storage_bucket = 0x7f0f006c;
        public static int package_name = 0x7f0f00ba;
        public static int project_id = 0x7f0f00bb;
        public static int title_activity_main = 0x7f0f00c8;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f100005;
        public static int AppTheme_NoActionBar = 0x7f100006;
    }

    public static final class xml {
        private xml() {}

        public static int config = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;
    }
}
