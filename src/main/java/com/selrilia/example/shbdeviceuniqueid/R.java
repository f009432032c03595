package com.selrilia.example.shbdeviceuniqueid;

public final class R {
    private R() {}
    public static final class string {
        public static final int app_name = 2131755045;
        private string() {}
    }
}
