/*
 * Stand-in for Google Play services' vision API (com.google.android.gms.vision). The real
 * detectors only find barcodes inside Play services on a phone; this one decodes the frames
 * itself with ZXing, so the app builds and runs without Play services.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes at most one barcode per frame with ZXing; detect returns it under key 0, or an empty
 * SparseArray when nothing is found.
 */
public class BarcodeDetector extends Detector<Barcode> {

    private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);
    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        FORMATS.put(BarcodeFormat.CODE_128, Barcode.CODE_128);
        FORMATS.put(BarcodeFormat.CODE_39, Barcode.CODE_39);
        FORMATS.put(BarcodeFormat.CODE_93, Barcode.CODE_93);
        FORMATS.put(BarcodeFormat.CODABAR, Barcode.CODABAR);
        FORMATS.put(BarcodeFormat.DATA_MATRIX, Barcode.DATA_MATRIX);
        FORMATS.put(BarcodeFormat.EAN_13, Barcode.EAN_13);
        FORMATS.put(BarcodeFormat.EAN_8, Barcode.EAN_8);
        FORMATS.put(BarcodeFormat.ITF, Barcode.ITF);
        FORMATS.put(BarcodeFormat.QR_CODE, Barcode.QR_CODE);
        FORMATS.put(BarcodeFormat.UPC_A, Barcode.UPC_A);
        FORMATS.put(BarcodeFormat.UPC_E, Barcode.UPC_E);
        FORMATS.put(BarcodeFormat.PDF_417, Barcode.PDF417);
        FORMATS.put(BarcodeFormat.AZTEC, Barcode.AZTEC);
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Only formats Barcode has a constant for, so format is never left unknown.
        HINTS.put(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<>(FORMATS.keySet()));
    }

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        byte[] data = frame.getGrayscaleImageData();
        Barcode barcode = decode(data, frame.getWidth(), frame.getHeight());
        if (barcode != null) {
            barcodes.put(0, barcode);
        }
        return barcodes;
    }

    /** Decodes the width * height luminance bytes at the start of data, or returns null. */
    static Barcode decode(byte[] data, int width, int height) {
        Result result = decodeLuminance(data, width, height);
        if (result == null) {
            // ZXing reads 1D barcodes only with the bars roughly upright, and a phone held
            // upright gives sideways camera frames, so the frame is also tried a quarter turned.
            result = decodeLuminance(rotate(data, width, height), height, width);
        }
        return result == null ? null : toBarcode(result);
    }

    private static Result decodeLuminance(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            return new MultiFormatReader().decode(bitmap, HINTS);
        } catch (NotFoundException e) {
            return null;
        }
    }

    private static byte[] rotate(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        return rotated;
    }

    private static Barcode toBarcode(Result result) {
        Barcode barcode = new Barcode();
        barcode.rawValue = result.getText();
        Integer format = FORMATS.get(result.getBarcodeFormat());
        barcode.format = format == null ? 0 : format;
        ParsedResult parsed = ResultParser.parseResult(result);
        barcode.displayValue = parsed.getDisplayResult();
        switch (parsed.getType()) {
            case ADDRESSBOOK:
                barcode.contactInfo = toContactInfo((AddressBookParsedResult) parsed);
                break;
            case EMAIL_ADDRESS:
                EmailAddressParsedResult mail = (EmailAddressParsedResult) parsed;
                barcode.email = toEmail(join(mail.getTos()), mail.getSubject(), mail.getBody());
                break;
            case TEL:
                barcode.phone = toPhone(((TelParsedResult) parsed).getNumber());
                break;
            case SMS:
                SMSParsedResult sms = (SMSParsedResult) parsed;
                barcode.sms = new Barcode.Sms();
                barcode.sms.message = text(sms.getBody());
                barcode.sms.phoneNumber = join(sms.getNumbers());
                break;
            case WIFI:
                WifiParsedResult wifi = (WifiParsedResult) parsed;
                barcode.wifi = new Barcode.WiFi();
                barcode.wifi.ssid = text(wifi.getSsid());
                barcode.wifi.password = text(wifi.getPassword());
                barcode.wifi.encryptionType = encryptionType(wifi.getNetworkEncryption());
                // ZXing's display text lists type, password and a hidden flag; the name is enough.
                barcode.displayValue = barcode.wifi.ssid;
                break;
            case URI:
                URIParsedResult uri = (URIParsedResult) parsed;
                barcode.url = new Barcode.UrlBookmark();
                barcode.url.url = text(uri.getURI());
                // ZXing's display text puts the title first; the link alone is what gets opened.
                barcode.displayValue = barcode.url.url;
                break;
            case GEO:
                GeoParsedResult geo = (GeoParsedResult) parsed;
                barcode.geoPoint = new Barcode.GeoPoint();
                barcode.geoPoint.lat = geo.getLatitude();
                barcode.geoPoint.lng = geo.getLongitude();
                // A "geo:" URI rather than "lat, lng", since the display value is opened as a
                // location link.
                barcode.displayValue = geo.getGeoURI();
                break;
        }
        return barcode;
    }

    private static Barcode.ContactInfo toContactInfo(AddressBookParsedResult card) {
        Barcode.ContactInfo contact = new Barcode.ContactInfo();
        contact.name = new Barcode.PersonName();
        String[] names = texts(card.getNames());
        // ZXing gives the whole name ("N:Doe,John" arrives as "John Doe").
        contact.name.formattedName = names.length == 0 ? "" : names[0].trim();
        contact.organization = text(card.getOrg());
        String[] numbers = texts(card.getPhoneNumbers());
        contact.phones = new Barcode.Phone[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            contact.phones[i] = toPhone(numbers[i]);
        }
        String[] addresses = texts(card.getEmails());
        contact.emails = new Barcode.Email[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            contact.emails[i] = toEmail(addresses[i], "", "");
        }
        contact.urls = texts(card.getURLs());
        String[] places = texts(card.getAddresses());
        contact.addresses = new Barcode.Address[places.length];
        for (int i = 0; i < places.length; i++) {
            contact.addresses[i] = new Barcode.Address();
            contact.addresses[i].addressLines = new String[] {places[i]};
        }
        return contact;
    }

    private static Barcode.Email toEmail(String address, String subject, String body) {
        Barcode.Email email = new Barcode.Email();
        email.address = text(address);
        email.subject = text(subject);
        email.body = text(body);
        return email;
    }

    private static Barcode.Phone toPhone(String number) {
        Barcode.Phone phone = new Barcode.Phone();
        phone.number = text(number);
        return phone;
    }

    /** ZXing's T: value; WPA2/WPA3/SAE and the like count as WPA, a missing one as open. */
    private static int encryptionType(String type) {
        if (type == null || type.isEmpty() || type.equalsIgnoreCase("nopass")) {
            return Barcode.WiFi.OPEN;
        }
        return type.toUpperCase().startsWith("WEP") ? Barcode.WiFi.WEP : Barcode.WiFi.WPA;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static String[] texts(String[] values) {
        if (values == null) {
            return new String[0];
        }
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = text(values[i]);
        }
        return result;
    }

    /** Several recipients (mailto: or sms: with a list) are kept comma-separated. */
    private static String join(String[] values) {
        return String.join(",", texts(values));
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
