package ml.xuexin.bleconsultant;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int ble_consultant_name = 2131558428;

        private string() {
        }
    }
}
