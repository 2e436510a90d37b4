package eu.solnodor.blue_pulsar_safe;

public final class R {
    private R() {}

    public static final class bool {
        public static int solnodor_autofill_enabled = 0x7f050003;

        private bool() {}
    }

    public static final class drawable {
        public static int launch_background = 0x7f080066;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0f00a2;
        public static int NormalTheme = 0x7f0f00a3;

        private style() {}
    }

    public static final class xml {
        public static int solnodor_autofill_service = 0x7f110000;
        public static int solnodor_secure_input_method = 0x7f110001;
        public static int filesafe_file_paths = 0x7f110002;

        private xml() {}
    }
}
