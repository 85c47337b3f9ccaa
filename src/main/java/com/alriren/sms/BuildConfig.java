package com.alriren.sms;

public final class BuildConfig {
    public static final String SUPABASE_URL = "https://project.supabase.example";
    public static final String SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";

    public static final String APPLICATION_ID = "com.alriren.sms";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
