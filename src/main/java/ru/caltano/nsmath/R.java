package ru.caltano.nsmath;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f020040;
    }
    public static final class layout {
        public static final int main=0x7f030025;
    }
    public static final class string {
        public static final int app_name=0x7f070044;
        public static final int hello=0x7f070265;
    }
}
