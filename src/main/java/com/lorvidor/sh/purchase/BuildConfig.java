package com.lorvidor.sh.purchase;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.lorvidor.sh.purchase.demonsdefense";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "demons_defense";
    public final static int VERSION_CODE = 25;
    public final static String VERSION_NAME = "1.6.6";
}
