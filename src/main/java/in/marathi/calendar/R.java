package in.marathi.calendar;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_calendar = 2131165209;
        public static int ic_notification = 2131165216;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 2131558400;

        private style() {}
    }

    public static final class string {
        public static int app_name = 2131492865;
        public static int gcm_defaultSenderId = 2131492897;
        public static int google_api_key = 2131492898;
        public static int google_app_id = 2131492899;
        public static int google_crash_reporting_api_key = 2131492900;
        public static int google_storage_bucket = 2131492901;
        public static int project_id = 2131492916;

        private string() {}
    }

    public static final class xml {
        public static int card_paths = 2131689472;

        private xml() {}
    }
}
