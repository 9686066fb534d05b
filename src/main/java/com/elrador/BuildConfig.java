package com.elrador;

/**
 * A class containing the build configuration values which can be accessed
 * programmatically.
 */
public final class BuildConfig {

    /**
     * Flag to indicate if application is still on development mode.
     */
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    
    public static final String BUILD_TYPE = "debug";
    
    public static final String FLAVOR = "";
    
    public static final int VERSION_CODE = 8;
    
    public static final String PACKAGE_NAME = "com.elrador";

}
