package io.wellanor.wellanorSdk;

public final class R {
    private R() {}

    public static final class integer {
        public static final int google_play_services_version = 0x7f090008;

        private integer() {}
    }

    public static final class string {
        public static final int common_google_play_services_unknown_issue = 0x7f0f0090;

        private string() {}
    }
}
