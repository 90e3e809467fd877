/*
 * Unit tests for Bio's helpers, run without a scanner: the ISO IIR record builder, window
 * cropping, eyelid masking, the hex dump, BitSet to byte conversion and the hex usage-flag
 * encoding.
 */
package com.talvador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;

import org.junit.Test;

public class BioTest {
    private final Bio bio = new Bio();

    @Test
    public void buildsAnIirRecordAroundTheImage() {
        byte[] image = {1, 2, 3, 4, 5};
        // The record is 73 bytes, the 68-byte header plus the 5 image bytes. The shorts from
        // offset 52 read 21, 11, 22, 12, 23, 13, so the fourth to sixth arguments interleave with
        // the first three. The byte at 39 holds 10, which no argument passes in.
        byte[] iir = Bio.toIIR_2011(image, 11, 12, 13, 21, 22, 23, 416, 312, 7, 0, 7);
        ByteBuffer record = ByteBuffer.wrap(iir);
        assertEquals(Arrays.asList(73, 57, Calendar.getInstance().get(Calendar.YEAR)),
                Arrays.asList(record.getInt(8), record.getInt(16), (int) record.getShort(20)));
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, iir[22]);
        assertEquals(Arrays.asList(0, 7, 10), Arrays.asList((int) iir[37], (int) iir[38], (int) iir[39]));
        assertEquals(Arrays.asList(416, 312, 21, 11, 22, 12, 23, 13, 5),
                Arrays.asList((int) record.getShort(41), (int) record.getShort(43), (int) record.getShort(52), (int) record.getShort(54),
                        (int) record.getShort(56), (int) record.getShort(58), (int) record.getShort(60), (int) record.getShort(62), record.getInt(64)));
        assertArrayEquals(image, Arrays.copyOfRange(iir, 68, iir.length));
    }

    @Test
    public void cropsWindowsOutOfFrames() {
        byte[] frame = new byte[640 * 480];
        for (int i = 0; i < frame.length; i++)
            frame[i] = (byte) (i % 640 + i / 640);
        assertArrayEquals(new byte[] {30, 31, 31, 32}, bio.cropimage(frame, 640, 480, 10, 20, 2, 2));
        // past the end of a 640x480 frame is left 0
        assertArrayEquals(new byte[] {(byte) 489, (byte) 490, 0, 0}, bio.cropimage(frame, 640, 480, 10, 479, 2, 2));
        // A negative origin throws instead of being clamped.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> bio.cropimage(frame, 640, 480, -10, -1, 2, 2));

        byte[] wide = new byte[1920 * 3];
        for (int i = 0; i < wide.length; i++)
            wide[i] = (byte) (i / 1920 * 10 + i % 1920);
        // Rows are 1920 wide and hold row * 10 + column, so the 3x2 window at (1,1) reads 11, 12,
        // 13 and 21, 22, 23. It is packed without gaps at the start of a zeroed 640x480 buffer.
        byte[] packed = Bio.cropsysp(wide, 1, 1, 3, 2);
        assertEquals(640 * 480, packed.length);
        assertArrayEquals(new byte[] {11, 12, 13, 21, 22, 23, 0}, Arrays.copyOf(packed, 7));
    }

    @Test
    public void blanksAboveTheUpperAndBelowTheLowerEyelid() {
        byte[] image = new byte[640 * 480];
        Arrays.fill(image, (byte) 0x10);
        // The upper points are symmetric about x = 320 with a top of 50, which gives a = 50 /
        // 220². At x = 0 the curve lies at 50 + 50 * 320² / 220², about 155.8, so y = 150 is
        // blanked and y = 160 is kept. The lower curve mirrors this at about 344.2, so y = 479 is
        // blanked.
        double[] lids = {100, 100, 320, 50, 540, 100, 100, 400, 320, 450, 540, 400};
        byte[] masked = bio.retttkind7(image, lids);
        int[][] expected = {{320, 0, 0x80}, {320, 48, 0x80}, {320, 52, 0x10}, {320, 448, 0x10}, {320, 452, 0x80}, {320, 479, 0x80},
                {0, 150, 0x80}, {0, 160, 0x10}, {0, 479, 0x80}};
        for (int[] pixel : expected)
            assertEquals(Arrays.toString(pixel), pixel[2], masked[pixel[1] * 640 + pixel[0]] & 0xff);
    }

    @Test
    public void dumpsBytesAsHexLines() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Starting at index 1 with base 0x100, the row address is 0x101. The three bytes are
        // padded to 16 columns, and the ASCII part shows 0xFF as a dot.
        Bio.dump(new byte[] {0, 'B', 'C', (byte) 0xff}, 0x100, out, 1);
        String row = "00000101 42 43 FF " + "   ".repeat(13) + "BC." + Bio.EOL;
        assertEquals(row, out.toString());
        // An index past the data throws, and a null stream is rejected with
        // IllegalArgumentException.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> Bio.dump(new byte[2], 0, out, 2));
        assertThrows(IllegalArgumentException.class, () -> Bio.dump(new byte[2], 0, null, 0));
    }

    @Test
    public void convertsBitsToBytesAndBack() {
        BitSet bits = new BitSet();
        bits.set(0);
        bits.set(9);
        // The bytes run most significant first: bit 0 lands in the last byte as 1, and bit 9 lands
        // in the first byte as 2. An empty set still gives one zero byte.
        assertArrayEquals(new byte[] {2, 1}, bio.toByteArray(bits));
        assertEquals(bits, bio.fromByteArray(new byte[] {2, 1}));
        assertArrayEquals(new byte[] {0}, bio.toByteArray(new BitSet()));
        assertArrayEquals(new int[] {-1, -1, -1, 0}, bio.asArray());
    }

    @Test
    public void encodesTheUsageFlagsAsHex() {
        // With no flags set, only the leading 01 byte is set, which is bit 56; the old form's
        // leading 0x10 of six bytes is bit 44. The three setters add bits 9, 37 and 55 in the new
        // form and 25 and 43 in the old one. BigInteger turns the hex back into bytes for
        // comparison.
        assertEquals("0100000000000000", bio.encode());
        assertEquals("100000000000", bio.encode_old());
        bio.setNameUsed(true);
        bio.setFMRUsed(true);
        bio.setFMRMatched(true);
        assertEquals("{9, 37, 55, 56}", bio.fromByteArray(new BigInteger(bio.encode(), 16).toByteArray()).toString());
        assertEquals("{25, 43, 44}", bio.fromByteArray(new BigInteger(bio.encode_old(), 16).toByteArray()).toString());
    }
}
