/*
 * Builds a minimal 2x1 paletted PNG by hand and checks that PngPalette.recolor and scaleBrightness
 * rewrite the palette bytes and recompute the PLTE CRC. png writes the signature followed by IHDR,
 * PLTE, IDAT and IEND through chunk. assertPalette reads the 9 palette bytes and the stored CRC at
 * fixed offsets, which hold only for a 3-entry palette.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.Test;

public class PngPaletteTest {
    /** 2x1 paletted PNG (colour type 3) with a 3-entry palette: red, 0x336699, white. */
    private static byte[] png() throws Exception {
        return png(new byte[]{(byte) 255, 0, 0, 0x33, 0x66, (byte) 0x99, (byte) 255, (byte) 255, (byte) 255});
    }

    private static byte[] png(byte[] palette) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // IHDR data: width 2, height 1, bit depth 8, colour type 3, then zero compression, filter
        // and interlace.
        chunk(d, "IHDR", new byte[]{0, 0, 0, 2, 0, 0, 0, 1, 8, 3, 0, 0, 0});
        chunk(d, "PLTE", palette);
        Deflater z = new Deflater();
        // The one scanline is filter byte 0 followed by indices 0 and 1, so pixel 0 uses palette
        // entry 0 and pixel 1 uses entry 1.
        z.setInput(new byte[]{0, 0, 1});
        z.finish();
        byte[] buf = new byte[64];
        // A 64-byte buffer is taken as enough for 3 deflated bytes; the copy keeps only the count
        // deflate returned.
        byte[] idat = new byte[z.deflate(buf)];
        System.arraycopy(buf, 0, idat, 0, idat.length);
        chunk(d, "IDAT", idat);
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws Exception {
        // Chunk layout: a 4-byte length, the type, the data, then a CRC-32 over the type and data
        // but not the length.
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ASCII"));
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** PLTE starts after signature (8) and IHDR (25): length at 33, type 37, data 41, CRC 50. */
    private static void assertPalette(byte[] png, int[] rgb) {
        for (int i = 0; i < 9; i++) {
            assertEquals("palette byte " + i, rgb[i], png[41 + i] & 0xff);
        }
        CRC32 crc = new CRC32();
        // The CRC starts at the type's offset, 37, and covers 4 type bytes plus 9 data bytes.
        crc.update(png, 37, 4 + 9);
        int stored = ((png[50] & 0xff) << 24) | ((png[51] & 0xff) << 16) | ((png[52] & 0xff) << 8) | (png[53] & 0xff);
        assertEquals((int) crc.getValue(), stored);
    }

    @Test
    public void recolorRewritesMatchingEntriesAndCrc() throws Exception {
        byte[] src = png();
        // Both red and 0x336699 are listed against the single replacement 0x00FF00, and both
        // entries are expected to become green, while white is not listed and stays.
        byte[] out = PngPalette.recolor(src, new int[]{0x336699, 0xFF0000}, new int[]{0x00FF00});
        assertPalette(out, new int[]{0, 255, 0, 0, 255, 0, 255, 255, 255});
        // the caller's bytes stay as they were
        assertPalette(src, new int[]{255, 0, 0, 0x33, 0x66, 0x99, 255, 255, 255});
    }

    @Test
    public void scaleBrightnessScalesEveryEntryAndCrc() throws Exception {
        byte[] out = PngPalette.scaleBrightness(png(), 50);
        // At 50 percent, 255 becomes 127, 0x33 (51) becomes 0x19 (25), 0x66 (102) becomes 0x33 and
        // 0x99 (153) becomes 0x4c (76), so the results are truncated, not rounded. The decoded
        // pixels must show the same colours.
        assertPalette(out, new int[]{127, 0, 0, 0x19, 0x33, 0x4c, 127, 127, 127});
        Emulator.start();
        int[] px = new int[2];
        javax.microedition.lcdui.Image.createImage(out, 0, out.length).getRGB(px, 0, 2, 0, 0, 2, 1);
        assertEquals(0x7f0000, px[0] & 0xffffff);
        assertEquals(0x19334c, px[1] & 0xffffff);
    }

    @Test
    public void aPaletteOf112ColoursIsFound() throws Exception {
        // length 336 = 0x150: the byte before the type is 'P', the type's first letter
        byte[] palette = new byte[336];
        palette[0] = (byte) 200;
        // Only the first palette byte is set, and 200 scaled to 100 at offset 41 shows that this
        // longer palette was still located.
        assertEquals(100, PngPalette.scaleBrightness(png(palette), 50)[41] & 0xff);
    }
}
