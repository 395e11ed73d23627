/*
 * Holds application-wide settings: build flags, the API base addresses to which the LOGIN_URL and
 * REFRESH_URL paths are appended, update file names, and three fixed coordinate pairs.
 */
package com.lorrerio.attivitapp_desktop;

public class LorrerioParams {
    public static final boolean DEBUG = false;
    public static final boolean RECEIPT_INTEGRATED = false;

    public static final String BASE_URL_PRODUCTION = "https://api.loyalty-service.example";
    public static final String BASE_URL_STAGING = "https://loyalty-service-staging.example";
    public static final String BASE_URL_MIO = "http://localhost:5000";

    public static final String LOGIN_URL = "/auth/attivitapp_sign_in";
    /**
     * Unlike the constants around it, this is not final and can be reassigned at runtime; it
     * starts on the production base.
     */
    public static String BASE_URL = BASE_URL_PRODUCTION;
    public static final String CURRENT_VERSION_FILE_PRODUCTION = "current_version.txt";
    public static final String CURRENT_VERSION_FILE_MIO = "update-script-v2/files/current_version.txt";
    /**
     * Also reassignable, and it starts on the production version file name.
     */
    public static String CURRENT_VERSION = CURRENT_VERSION_FILE_PRODUCTION;
    public static final String NEW_UPDATED_JAR = "lorrerio-attivitapp-desktop-new.jar";
    public static final String REFRESH_URL = "/auth/refresh_token";
    /**
     * Local port on which the till posts its receipts as JSON.
     */
    public static final int HTTP_PORT = 8090;

    public static final Integer[] UICoordinatesProsdocimi = {0, 424};
    public static final Integer[] UICoordinatesVazzoler = {400, 0};
    public static final Integer[] UICoordinatesScloby = {0, 0};
}
