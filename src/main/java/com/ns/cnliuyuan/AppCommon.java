/*
 * Constants shared by the activities and the service: ad unit IDs, activity result codes, local
 * message action names, preference keys with their stored values, and notification identifiers.
 * Classes take them in by implementing the interface.
 */
package com.ns.cnliuyuan;

public interface AppCommon {

    String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    String ADMOB_AD_ID_BANNER = "ca-app-pub-0000000000000000/0000000000";
    String ADMOB_AD_ID_INTERSTITIAL = "ca-app-pub-0000000000000000/0000000001";

    boolean SQZ_DEBUG = false;

    /**
     * Result codes; RESULT_CANCEL and RESULT_ERROR sit at 254 and 255, apart from the action codes
     * in the 180–201 range.
     */
    int RESULT_OK = 0;
    int RESULT_YES = 1;
    int RESULT_NO = 2;
    int RESULT_CANCEL = 254;
    int RESULT_ERROR = 255;

    int RESULT_EXIT = 200;
    int RESULT_GO_PURCHASE = 201;
    int RESULT_GO_SETTINGS = 199;
    int RESULT_RESTART_ACTIVITY = 197;
    int RESULT_SWITCH_MODE = 198;
    int RESULT_TAKE_PICTURE = 180;
    int RESULT_GALLERY	= 181;
    int RESULT_RECORD_VIDEO = 182;
    int RESULT_SAVE_VIDEO = 183;

    /**
     * Action names for local messages between ActivityMain and the service. Each value equals its
     * constant name, so senders and receivers must use these constants to match.
     */
    String LOCAL_MESSAGE_SERVICE_START = "LOCAL_MESSAGE_SERVICE_START";
    String LOCAL_MESSAGE_SERVICE_STOP = "LOCAL_MESSAGE_SERVICE_STOP";
    String LOCAL_MESSAGE_SERVICE_GET_STATUS = "LOCAL_MESSAGE_SERVICE_GET_STATUS";
    String LOCAL_MESSAGE_SERVICE_STATUS_RUNNING = "LOCAL_MESSAGE_SERVICE_STATUS_RUNNING";
    String LOCAL_MESSAGE_SERVICE_STATUS_STOPPED = "LOCAL_MESSAGE_SERVICE_STATUS_STOPPED";
    String KEY_UI_DATA1 = "KEY_UI_DATA1";
    String KEY_UI_DATA2 = "KEY_UI_DATA2";
    String KEY_UI_DATA3 = "KEY_UI_DATA3";

    /**
     * Keys ActivityMain reads with defaults of true, true and Middle when they are absent.
     */
    String PREFERENCE_CPU = "use_cpu";
    String PREFERENCE_GPU = "use_gpu";
    String PREFERENCE_HEATING_TEMPERATURE = "heating_temperature";
    /**
     * These values are stored under the heating key.
     */
    int PREFERENCE_VALUE_TEMPERATURE_LOW = 0;
    int PREFERENCE_VALUE_TEMPERATURE_MIDDLE = 1;
    int PREFERENCE_VALUE_TEMPERATURE_HIGH = 2;

    String[] GOOGLE_AD_TEST_DEVICE_IDS = {"48C077D6D1B10983AAFDB577E3E39232",
            "59242B31349FF3B006FC1AE758D8470F",
            "D037B5578FAA1AD6F3648782EBFD70E2",
            "A239BE7EFA247E19B57579882768DC0D",
            "8904CFB2350AC5939E65C43A8DE951C4",
            "BF6435213A48730E42A0CFF99833B59A",
            "69D7031FA1B0D21D29C0A7B75C6258B3",
            "C91892DABF9104807F1B3DEDE1A22753",
            "19A361DE6EBA25F4FE705210A0C6C78D",
            "188C25910A48A57ECD32A0E14AB6C7DD"};

    /**
     * A notification ID passed to startForeground must be nonzero; SERVICE_ID is 1000.
     */
    String APP_NOTIFICATION_CHANNEL = "SQZSoftFreeHeaterChannel";
    int SERVICE_ID = 1000;
}
