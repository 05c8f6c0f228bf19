package com.callavio.hotelinpocket_megapolis;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
