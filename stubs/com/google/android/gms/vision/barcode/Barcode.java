/*
 * Stand-in for Google Play services' vision API (com.google.android.gms.vision). The real
 * detectors only find barcodes inside Play services on a phone; this one decodes the frames
 * itself with ZXing, so the app builds and runs without Play services.
 */
package com.google.android.gms.vision.barcode;

/**
 * A decoded barcode. Plain public fields only, so it round-trips through Gson. At most one of
 * email, phone, sms, wifi, url, geoPoint and contactInfo is set, as the content says; inside a
 * set part missing strings are "" and missing arrays are empty.
 */
public class Barcode {

    // value types, as the app stores them in its history
    public static final int CONTACT_INFO = 1;
    public static final int EMAIL = 2;
    public static final int ISBN = 3;
    public static final int PHONE = 4;
    public static final int PRODUCT = 5;
    public static final int SMS = 6;
    public static final int TEXT = 7;
    public static final int URL = 8;
    public static final int WIFI = 9;
    public static final int GEO = 10;

    // format values
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;
    public static final int PDF417 = 2048;
    public static final int AZTEC = 4096;

    public String rawValue;
    public String displayValue;
    public int format;
    public Email email;
    public Phone phone;
    public Sms sms;
    public WiFi wifi;
    public UrlBookmark url;
    public GeoPoint geoPoint;
    public ContactInfo contactInfo;

    public static class Email {
        public String address;
        public String subject;
        public String body;
    }

    public static class Phone {
        public String number;
    }

    public static class Sms {
        public String message;
        public String phoneNumber;
    }

    public static class WiFi {
        public static final int OPEN = 1;
        public static final int WPA = 2;
        public static final int WEP = 3;

        public String ssid;
        public String password;
        public int encryptionType;
    }

    public static class UrlBookmark {
        public String url;
    }

    public static class GeoPoint {
        public double lat;
        public double lng;
    }

    public static class PersonName {
        public String formattedName;
    }

    public static class Address {
        public String[] addressLines;
    }

    public static class ContactInfo {
        public PersonName name;
        public String organization;
        public Phone[] phones;
        public Email[] emails;
        public String[] urls;
        public Address[] addresses;
    }
}
