package com.simple.android.cutter.exif;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the numeric tags of the first image directory (IFD0) from the EXIF block of a JPEG,
 * which is where the orientation lives.
 */
public class ExifInterface {
    /** Tag ids combine the directory (high 16 bits) and the tag number (low 16 bits). */
    public static final int TAG_ORIENTATION = defineTag(IfdId.TYPE_IFD_0, (short) 0x0112);

    private static final int MARKER_SOI = 0xFFD8;
    private static final int MARKER_APP1 = 0xFFE1;
    private static final int MARKER_SOS = 0xFFDA;
    private static final int MARKER_EOI = 0xFFD9;
    private static final int TYPE_BYTE = 1;
    private static final int TYPE_SHORT = 3;
    private static final int TYPE_LONG = 4;

    private final Map<Integer, ExifTag> mTags = new HashMap<Integer, ExifTag>();

    private static int defineTag(int ifdId, short tagId) {
        return (ifdId << 16) | (tagId & 0xFFFF);
    }

    /**
     * Replaces the tags with those of the stream's JPEG. A JPEG without EXIF leaves none. The
     * stream is read up to the EXIF block and not closed.
     */
    public void readExif(InputStream inputStream) throws IOException {
        mTags.clear();
        DataInputStream in = new DataInputStream(inputStream);
        try {
            if (in.readUnsignedShort() != MARKER_SOI) {
                throw new ExifInvalidFormatException("Not a JPEG");
            }
            while (true) {
                int marker = in.readUnsignedShort();
                if ((marker & 0xFF00) != 0xFF00) {
                    throw new ExifInvalidFormatException("Bad marker " + Integer.toHexString(marker));
                }
                if (marker == MARKER_SOS || marker == MARKER_EOI) {
                    return;
                }
                byte[] segment = new byte[in.readUnsignedShort() - 2];
                in.readFully(segment);
                if (marker == MARKER_APP1 && segment.length > 6 && new String(segment, 0, 6, "ISO-8859-1").equals("Exif\0\0")) {
                    readTiff(ByteBuffer.wrap(segment, 6, segment.length - 6).slice());
                    return;
                }
            }
        } catch (ExifInvalidFormatException e) {
            throw new IOException(e);
        } catch (RuntimeException e) {
            // An offset pointing outside the block.
            throw new IOException(new ExifInvalidFormatException(e.toString()));
        }
    }

    public ExifTag getTag(int tagId) {
        return mTags.get(tagId);
    }

    /**
     * The clockwise rotation in degrees that an EXIF orientation value asks for; 0 for values
     * that don't rotate.
     */
    public static int getRotationForOrientationValue(short orientation) {
        switch (orientation) {
            case 3:
                return 180;
            case 6:
                return 90;
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    private void readTiff(ByteBuffer tiff) throws ExifInvalidFormatException {
        short byteOrder = tiff.getShort(0);
        if (byteOrder == 0x4949) {
            tiff.order(ByteOrder.LITTLE_ENDIAN);
        } else if (byteOrder == 0x4D4D) {
            tiff.order(ByteOrder.BIG_ENDIAN);
        } else {
            throw new ExifInvalidFormatException("Bad byte order");
        }
        if (tiff.getShort(2) != 42) {
            throw new ExifInvalidFormatException("Bad TIFF header");
        }
        int offset = tiff.getInt(4);
        int count = tiff.getShort(offset) & 0xFFFF;
        for (int i = 0; i < count; i++) {
            int entry = offset + 2 + i * 12;
            short tagId = tiff.getShort(entry);
            int type = tiff.getShort(entry + 2) & 0xFFFF;
            int components = tiff.getInt(entry + 4);
            int size = type == TYPE_SHORT ? 2 : type == TYPE_LONG ? 4 : type == TYPE_BYTE ? 1 : 0;
            if (size == 0 || components <= 0) {
                continue;
            }
            if ((long) size * components > tiff.limit()) {
                throw new ExifInvalidFormatException("Tag values larger than the block");
            }
            // Values of up to four bytes sit in the entry; longer ones at the offset it holds.
            int valueOffset = size * components <= 4 ? entry + 8 : tiff.getInt(entry + 8);
            long[] values = new long[components];
            for (int j = 0; j < components; j++) {
                int at = valueOffset + j * size;
                values[j] = size == 2 ? tiff.getShort(at) & 0xFFFF
                        : size == 4 ? tiff.getInt(at) & 0xFFFFFFFFL : tiff.get(at) & 0xFF;
            }
            mTags.put(defineTag(IfdId.TYPE_IFD_0, tagId), new ExifTag(values));
        }
    }
}
