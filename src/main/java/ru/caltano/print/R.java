package ru.caltano.print;

public final class R {
	public static final class string {
		public static final int app_name = 0x7f070044;
		public static final int hello = 0x7f070265;
	}


	public static final class layout {
		public static final int main = 0x7f030025;
	}
	public static final class drawable {
		public static final int ic_launcher = 0x7f02003f;
	}
}
