// Stand-in for QRGen's Android module (net.glxn.qrgen.android.QRCode), which is not served; only
// QRGen core 2.0 is. Built on core's AbstractQRCode and ZXing: bitmap() draws the code black on
// white at the asked size. Android has no GIF encoder, so stream(), writeTo() and file() always
// write a JPEG (quality 100) whatever ImageType was asked for; the type is only kept.
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.glxn.qrgen.core.AbstractQRCode;
import net.glxn.qrgen.core.exception.QRGenerationException;
import net.glxn.qrgen.core.image.ImageType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class QRCode extends AbstractQRCode {

    private final String text;

    protected QRCode(String text) {
        this.text = text;
        if (qrWriter == null) {
            qrWriter = new QRCodeWriter();
        }
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    @Override
    public QRCode to(ImageType imageType) {
        this.imageType = imageType;
        return this;
    }

    @Override
    public QRCode withSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** The code drawn black on white, width x height pixels. */
    public Bitmap bitmap() {
        try {
            BitMatrix matrix = createMatrix(text);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            throw new QRGenerationException("Failed to create QR image from text", e);
        }
    }

    /**
     * Always JPEG at quality 100: Android cannot encode GIF. QRGen core's stream() and writeTo()
     * write through this.
     */
    @Override
    protected void writeToStream(OutputStream out) throws IOException, WriterException {
        bitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.flush();
    }

    @Override
    public File file() {
        return file("QRCode");
    }

    /** Writes the JPEG to a new temporary file whose name starts with the given name. */
    @Override
    public File file(String name) {
        try {
            File file = File.createTempFile(name, ".jpg");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                writeToStream(out);
            }
            return file;
        } catch (IOException e) {
            throw new QRGenerationException("Failed to create QR image file", e);
        } catch (WriterException e) {
            throw new QRGenerationException("Failed to create QR image from text", e);
        }
    }
}
