/**
 * Rewrites the colour palette of PNG image bytes. Each public method copies the input, finds the
 * PLTE chunk data with findPalette, edits its three-byte RGB entries in the copy, then recomputes
 * the chunk's CRC-32 from the table built in the static block so the image still decodes. The
 * caller's array is never changed, and when no palette comes before the image data the unchanged
 * copy is returned.
 */
public final class PngPalette {
    // CRC-32 lookup table
    private static int[] crcTable = new int[256];

    static {
        // Builds the standard reflected CRC-32 table with polynomial 0xedb88320, as PNG uses, by
        // shifting each byte value through eight bit steps.
        for (int i = 0; i < 256; i++) {
            int value = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) == 1) {
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
                crcTable[i] = value;
            }
        }
    }

    /**
     * Wraps the single target, so every listed source colour maps to it, since sources beyond the
     * targets take the last one.
     */
    public static byte[] recolor(byte[] data, int[] from, int to) {
        return recolor(data, from, new int[]{to});
    }

    // Replaces palette colours of a PNG; with no source colours every entry takes the first target
    public static byte[] recolor(byte[] data, int[] from, int[] to) {
        if (data != null && to != null) {
            if (data == null) {
                return null;
            }
            byte[] copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            int[] chunk;
            if ((chunk = findPalette(copy)) != null) {
                int start = chunk[0];
                int length = chunk[1];
                for (int pos = start; pos < start + length; pos += 3) {
                    if (from != null) {
                        for (int j = 0; j < from.length; j++) {
                            // Colours are packed as 0xRRGGBB and both sides are compared as signed
                            // bytes, so channels above 127 still match.
                            byte red = (byte) (from[j] >> 16 & 0xff);
                            byte green = (byte) (from[j] >> 8 & 0xff);
                            byte blue = (byte) from[j];
                            byte newRed;
                            byte newGreen;
                            byte newBlue;
                            // Sources beyond the targets take the last target: from {red, green}
                            // with to {blue} turns both into blue.
                            if (j < to.length) {
                                newRed = (byte) (to[j] >> 16 & 0xff);
                                newGreen = (byte) (to[j] >> 8 & 0xff);
                                newBlue = (byte) to[j];
                            } else {
                                newRed = (byte) (to[to.length - 1] >> 16 & 0xff);
                                newGreen = (byte) (to[to.length - 1] >> 8 & 0xff);
                                newBlue = (byte) to[to.length - 1];
                            }
                            if (copy[pos] == red && copy[pos + 1] == green && copy[pos + 2] == blue) {
                                copy[pos] = newRed;
                                copy[pos + 1] = newGreen;
                                copy[pos + 2] = newBlue;
                                // Each entry is replaced at most once, and earlier source colours
                                // win.
                                break;
                            }
                        }
                    } else {
                        byte red = (byte) (to[0] >> 16);
                        byte green = (byte) (to[0] >> 8);
                        byte blue = (byte) to[0];
                        copy[pos] = red;
                        copy[pos + 1] = green;
                        copy[pos + 2] = blue;
                    }
                }
                // The CRC covers the four chunk-type bytes and the data, hence starting four bytes
                // back and running four bytes longer.
                int crc = crc32(copy, chunk[0] - 4, chunk[1] + 4);
                // Stored big-endian in the four bytes after the data: with data at 41 and length
                // 48, the CRC fills 89 to 92.
                copy[chunk[0] - 1 + chunk[1] + 4] = (byte) crc;
                copy[chunk[0] - 1 + chunk[1] + 3] = (byte) (crc >>> 8);
                copy[chunk[0] - 1 + chunk[1] + 2] = (byte) (crc >>> 16);
                copy[chunk[0] - 1 + chunk[1] + 1] = (byte) (crc >> 24);
                return copy;
            }
            return copy;
        }
        return null;
    }

    // Scales every palette colour by the given percentage
    public static byte[] scaleBrightness(byte[] data, int percent) {
        if (data == null) {
            return null;
        }
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        int[] chunk;
        if ((chunk = findPalette(copy)) != null) {
            for (int pos = chunk[0]; pos < chunk[0] + chunk[1]; pos += 3) {
                // Masking with 0xff gives 0 to 255 so scaling never sees negative values; 200 at
                // 50 percent becomes 100.
                short red = (short) (copy[pos] & 0xff);
                short green = (short) (copy[pos + 1] & 0xff);
                short blue = (short) (copy[pos + 2] & 0xff);
                // Percentages above 100 change nothing, and the CRC is then left as it was.
                if (percent <= 100) {
                    copy[pos] = (byte) (red * percent / 100);
                    copy[pos + 1] = (byte) (green * percent / 100);
                    copy[pos + 2] = (byte) (blue * percent / 100);
                }
            }
            if (percent <= 100) {
                int crc = crc32(copy, chunk[0] - 4, chunk[1] + 4);
                copy[chunk[0] - 1 + chunk[1] + 4] = (byte) crc;
                copy[chunk[0] - 1 + chunk[1] + 3] = (byte) (crc >>> 8);
                copy[chunk[0] - 1 + chunk[1] + 2] = (byte) (crc >>> 16);
                copy[chunk[0] - 1 + chunk[1] + 1] = (byte) (crc >> 24);
            }
            return copy;
        }
        return copy;
    }

    // Returns the start and length of the PLTE chunk data, or null if IDAT comes first
    private static int[] findPalette(byte[] data) {
        if (data == null) {
            return null;
        }
        // Chunk-type letters as lowercase hex text, matching what Integer.toHexString gives for
        // bytes 0 to 127.
        String[] plte = {"50", "4c", "54", "45"};
        String[] idat = {"49", "44", "41", "54"};
        // One counter tracks progress for both chunk types; any other byte resets it.
        int matched = 0;
        for (int i = 0; i < data.length; i++) {
            if (Integer.toHexString(data[i]).equals(plte[matched])) {
                if (++matched >= 4) {
                    // The data follows the type, and its length is the big-endian four bytes just
                    // before the type.
                    int start = i + 1;
                    int length = ((data[i - 3 - 4] & 0xff) << 24) + ((data[i - 3 - 3] & 0xff) << 16)
                            + ((data[i - 3 - 2] & 0xff) << 8) + (data[i - 3 - 1] & 0xff);
                    return new int[]{start, length};
                }
            } else if (Integer.toHexString(data[i]).equals(idat[matched])) {
                if (++matched >= 4) {
                    return null;
                }
            } else if (matched != 0) {
                // the breaking byte may itself start a chunk type, so it is read again
                matched = 0;
                i--;
            }
        }
        return null;
    }

    private static int crc32(byte[] data, int offset, int length) {
        // Starts from all ones and inverts the result, as CRC-32 requires.
        int crc = -1;
        for (int i = 0; i < length; i++) {
            crc = crcTable[(crc ^ data[offset + i]) & 0xff] ^ crc >>> 8;
        }
        return ~crc;
    }
}
