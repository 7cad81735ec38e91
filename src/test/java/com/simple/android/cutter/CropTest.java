/*
 * Tests two parts of the cutter package against fixed input: an Intent built by CropIntentBuilder
 * and read back through CropSettings.getExtrasFromIntent, and ExifInterface reading orientation
 * from JPEG bytes that jpegWithOrientation assembles in memory. The helper writes a TIFF header
 * and a one-entry IFD in either byte order, then wraps it in an APP1 segment between the start and
 * end markers, so the EXIF test needs no image files.
 */
package com.simple.android.cutter;

import android.content.Intent;
import android.net.Uri;

import com.simple.android.cutter.crop.CropSettings;
import com.simple.android.cutter.exif.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CropTest {

    @Test
    public void theBuiltIntentCarriesTheSettingsCropActivityReads() {
        Uri output = Uri.parse("content://com.drabelor.fileprovider/images/u-1.jpg");
        // Only the indicator, resize mode, output size and output URI are set, so the source URI
        // read back is expected to be null.
        Intent intent = new CropIntentBuilder().circleIndicator().pinchResize().setOutputX(960).setOutputY(960)
                .setOutputUri(output).build(RuntimeEnvironment.getApplication());

        CropSettings settings = CropSettings.getExtrasFromIntent(intent);
        assertEquals(CropActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(CropSettings.INDICATOR_CIRCLE, settings.getCropIndicator());
        assertEquals(CropSettings.RESIZE_PINCH, settings.getResizeMode());
        assertEquals(960, settings.getOutputX());
        assertEquals(960, settings.getOutputY());
        assertEquals(output, settings.getOutputUri());
        assertNull(settings.getSourceUri());
    }

    @Test
    public void exifOrientationComesFromTheJpegsFirstDirectory() throws Exception {
        ExifInterface exif = new ExifInterface();
        // Orientation 6 in big-endian order must read back as 6 and map to 90 degrees; the second
        // read uses little-endian order and orientation 8, mapping to 270.
        exif.readExif(new ByteArrayInputStream(jpegWithOrientation(6, true)));
        int value = exif.getTag(ExifInterface.TAG_ORIENTATION).getValueAsInt(1);
        assertEquals(6, value);
        assertEquals(90, ExifInterface.getRotationForOrientationValue((short) value));

        exif.readExif(new ByteArrayInputStream(jpegWithOrientation(8, false)));
        assertEquals(270, ExifInterface.getRotationForOrientationValue((short) exif.getTag(ExifInterface.TAG_ORIENTATION).getValueAsInt(1)));

        // The same ExifInterface is reused: a JPEG holding only start and end markers must leave
        // no orientation tag, so each readExif is expected not to keep tags from the read before
        // it.
        exif.readExif(new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}));
        assertNull(exif.getTag(ExifInterface.TAG_ORIENTATION));
    }

    /** A minimal JPEG: SOI, an APP1 EXIF block with one IFD0 entry (orientation), EOI. */
    private static byte[] jpegWithOrientation(int orientation, boolean bigEndian) {
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        // The byte-order mark is written with bigEndian true in both cases; each mark has two
        // equal bytes, so the order of writing doesn't change it.
        writeShort(tiff, bigEndian ? 0x4D4D : 0x4949, true);
        writeShort(tiff, 42, bigEndian);
        // Offset 8 points to the IFD right after this 8-byte header: two bytes of order mark, two
        // of the number 42 and these four.
        writeInt(tiff, 8, bigEndian);
        writeShort(tiff, 1, bigEndian);
        writeShort(tiff, 0x0112, bigEndian);
        // Type 3 is a 16-bit short with a count of 1, so the value fits inside the entry's
        // four-byte value field; the zero short after it fills the rest.
        writeShort(tiff, 3, bigEndian);
        writeInt(tiff, 1, bigEndian);
        writeShort(tiff, orientation, bigEndian);
        writeShort(tiff, 0, bigEndian);
        // A next-IFD offset of zero ends the chain after this one directory.
        writeInt(tiff, 0, bigEndian);
        byte[] body = tiff.toByteArray();

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        writeShort(jpeg, 0xFFD8, true);
        writeShort(jpeg, 0xFFE1, true);
        // The segment length counts its own two bytes and the six bytes of "Exif" plus two zeros,
        // but not the marker, hence body.length + 8.
        writeShort(jpeg, body.length + 8, true);
        jpeg.write('E');
        jpeg.write('x');
        jpeg.write('i');
        jpeg.write('f');
        jpeg.write(0);
        jpeg.write(0);
        jpeg.write(body, 0, body.length);
        writeShort(jpeg, 0xFFD9, true);
        return jpeg.toByteArray();
    }

    private static void writeShort(ByteArrayOutputStream out, int value, boolean bigEndian) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so value >> 8 gives the high byte
        // and value the low one; 0x0112 in big-endian order writes 0x01 then 0x12.
        out.write(bigEndian ? value >> 8 : value);
        out.write(bigEndian ? value : value >> 8);
    }

    private static void writeInt(ByteArrayOutputStream out, int value, boolean bigEndian) {
        // The high 16 bits go first in big-endian order and last in little-endian, and writeShort
        // then writes each half in that same order.
        writeShort(out, bigEndian ? value >>> 16 : value & 0xFFFF, bigEndian);
        writeShort(out, bigEndian ? value & 0xFFFF : value >>> 16, bigEndian);
    }
}
