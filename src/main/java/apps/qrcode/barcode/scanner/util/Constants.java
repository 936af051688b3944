/*
 * Values shared across the app: the QR image size, history list types, the JSON keys of history
 * records, the value-type labels shown by ResultFragment, and fragment tags.
 */
package apps.qrcode.barcode.scanner.util;

public class Constants {

    /**
     * Width and height in pixels for both the displayed QR bitmap and the saved image bytes.
     */
    public static int QR_WIDTH = 500;
    public static int QR_HEIGHT = 500;

    /**
     * HistoryFragment shows the scan history for TYPE_SCAN and the generate history for any other
     * value.
     */
    public static int TYPE_SCAN = 1;
    public static int TYPE_GENERATE = 2;

    /**
     * GenerateFragment writes records under these keys and ResultFragment reads them back, so
     * renaming a key leaves records already stored unreadable.
     */
    public static String KEY_VAL_TYPE = "valType";
    public static String KEY_VALUE = "value";
    public static String KEY_FILE = "file";
    public static String KEY_TIME_STAMP = "timeStamp";
    public static String KEY_BARCODE_TYPE = "barcodeType";
    public static int TYPE_NONE = 0;
    /**
     * Stored under barcodeType in every generated-history record.
     */
    public static int TYPE_QR_CODE = 1;

    public static int TYPE_ONE = 1;
    public static int TYPE_TWO = 2;
    public static int TYPE_THREE = 3;
    public static int TYPE_FOUR = 4;

    /**
     * ResultFragment shows one of these as the type label, chosen from the record's valType.
     */
    public static String LABEL_WEB_LINK = "Web Link";
    public static String LABEL_TEXT = "Text";
    public static String LABEL_PRODUCT = "Product";
    public static String LABEL_CONTACT = "Contact";
    public static String LABEL_WIFI = "Wifi";
    public static String LABEL_EMAIL = "Email";
    public static String LABEL_SMS = "Sms";
    public static String LABEL_GEO_LOCATION = "Geo Location";

    public static String FRAGMENT_SCAN_TAG = "scanFragment";
    public static String FRAGMENT_RESULT_TAG = "resultFragment";
    public static String FRAGMENT_HISTORY_TAG = "historyFragment";
    public static String FRAGMENT_GENERATE_TAG = "generateFragment";
    public static String FRAGMENT_SETTING_TAG = "settingFragment";
}
