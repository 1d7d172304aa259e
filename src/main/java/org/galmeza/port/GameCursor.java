/*
 * Decodes a Windows .ico or .cur image, or the first "icon" chunk of an animated RIFF ACON file,
 * into top-down ARGB pixels with a hotspot. decode chooses the container, frame walks the RIFF
 * chunks, and icon reads the first directory entry's bitmap, palette and AND mask. Malformed input
 * gives null, including out-of-range reads, which decode catches as RuntimeException.
 */
package org.galmeza.port;

/** Minimal little-endian Windows cursor parser: single images plus only the first RIFF ACON frame. */
final class GameCursor {
    final int width, height, hotX, hotY;
    final int[] argb; // top row first, non-premultiplied, opaque unless a 32-bit alpha plane
    private GameCursor(int width, int height, int hotX, int hotY, int[] argb) {
        this.width = width; this.height = height; this.hotX = hotX; this.hotY = hotY; this.argb = argb;
    }
    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }
    /**
     * Joins two little-endian halves into a signed int, so the bytes FF FF FF FF read as -1, which
     * frame rejects as a chunk length.
     */
    private static int s32(byte[] data, int offset) {
        return u16(data, offset) | (u16(data, offset + 2) << 16);
    }
    private static boolean tag(byte[] data, int offset, String want) {
        if (offset < 0 || offset + 4 > data.length) return false;
        for (int i = 0; i < 4; i++) if (data[offset + i] != (byte) want.charAt(i)) return false;
        return true;
    }
    static GameCursor decode(byte[] data) {
        if (data == null) return null;
        try {
            if (tag(data, 0, "RIFF") && tag(data, 8, "ACON")) {
                int frame = frame(data, 12, data.length);
                // The icon payload starts after its 8-byte tag and length, and its end is clipped
                // to the array length.
                return frame >= 0 ? icon(data, frame + 8,
                        Math.min(data.length, frame + 8 + s32(data, frame + 4))) : null;
            }
            return icon(data, 0, data.length);
        } catch (RuntimeException invalidCursor) {
            return null;
        }
    }
    private static int frame(byte[] data, int offset, int end) {
        // Each chunk is a 4-byte tag, a 4-byte length and a payload padded to even size, so a
        // 5-byte payload advances 8 + 5 + 1 = 14 bytes. The end check adds in long, so a huge
        // length cannot wrap around it.
        while (offset + 8 <= end) {
            int length = s32(data, offset + 4);
            if (length < 0 || offset + 8L + length > end) return -1;
            if (tag(data, offset, "icon")) return offset;
            // A LIST payload begins with a 4-byte list type, so its sub-chunks are searched from
            // offset + 12 to the LIST's own end.
            if (tag(data, offset, "LIST")) {
                int found = frame(data, offset + 12, offset + 8 + length);
                if (found >= 0) return found;
            }
            offset += 8 + length + (length & 1);
        }
        return -1;
    }
    private static GameCursor icon(byte[] data, int offset, int end) {
        // Reserved field 0, type 1 (icon) or 2 (cursor), at least one image. Only the first entry,
        // at offset + 6, is read: its hotspot lies at offset + 10 and offset + 12, and its image
        // offset at offset + 18. For type 1 the hotspot is set to 0.
        if (u16(data, offset) != 0 || (u16(data, offset + 2) != 1 && u16(data, offset + 2) != 2)
                || u16(data, offset + 4) < 1) return null;
        boolean cursor = u16(data, offset + 2) == 2;
        int hotX = cursor ? u16(data, offset + 10) : 0, hotY = cursor ? u16(data, offset + 12) : 0;
        int header = offset + s32(data, offset + 18);
        if (header < offset || header + 40 > end) return null;
        int size = s32(data, header), width = s32(data, header + 4), rawHeight = s32(data, header + 8);
        int bits = u16(data, header + 14), compression = s32(data, header + 16);
        // The stored height counts both the colour rows and the mask rows, so a stored 32 x 64
        // gives 32 visible rows.
        int colors = s32(data, header + 32), height = Math.abs(rawHeight) / 2;
        if (size < 40 || width < 1 || width > 256 || height < 1 || height > 256 || compression != 0
                || !(bits == 1 || bits == 4 || bits == 8 || bits == 24 || bits == 32)) return null;
        // A palette with no stated count gets the full 1 << bits entries (16 at 4 bits); depths
        // above 8 have no palette.
        if (bits <= 8 && colors <= 0) colors = 1 << bits; else if (bits > 8) colors = 0;
        // Rows are padded to 4 bytes: width 10 at 24 bits gives (240 + 31) / 32 * 4 = 32 bytes,
        // and the 1-bit mask at width 32 takes 4 bytes per row. A 32-bit image may omit its mask,
        // so the mask is left out of the bounds check.
        int palette = header + size, pixels = palette + colors * 4, xor = (width * bits + 31) / 32 * 4;
        int and = (width + 31) / 32 * 4, mask = pixels + xor * height, maskSize = bits == 32 ? 0 : and * height;
        if (mask + maskSize > end) return null;
        int[] argb = new int[width * height]; boolean alpha = false;
        for (int row = 0; row < height; row++) {
            // A positive stored height means rows run bottom-up, so they are read in reverse to
            // put the top row first.
            int source = pixels + (rawHeight > 0 ? height - 1 - row : row) * xor;
            for (int column = 0; column < width; column++) {
                int color; if (bits == 32) {
                    int p = source + column * 4; color = ((data[p + 3] & 0xFF) << 24)
                            | ((data[p + 2] & 0xFF) << 16) | ((data[p + 1] & 0xFF) << 8) | (data[p] & 0xFF);
                    alpha |= (color >>> 24) != 0;
                } else if (bits == 24) {
                    int p = source + column * 3; color = 0xFF000000 | ((data[p + 2] & 0xFF) << 16)
                            | ((data[p + 1] & 0xFF) << 8) | (data[p] & 0xFF);
                } else {
                    // Indexes are packed from the high bit: at 4 bits, column 1 has bitOffset 4
                    // and shift 8 - 4 - 4 = 0, which gives the low nibble. The index is capped at
                    // the last palette entry.
                    int bitOffset = column * bits, index = (data[source + bitOffset / 8] & 0xFF)
                            >> (8 - bits - bitOffset % 8) & ((1 << bits) - 1);
                    int p = palette + Math.min(index, colors - 1) * 4;
                    color = 0xFF000000 | ((data[p + 2] & 0xFF) << 16) | ((data[p + 1] & 0xFF) << 8)
                            | (data[p] & 0xFF);
                }
                argb[row * width + column] = color;
            }
        }
        // The mask is applied unless a 32-bit image has some non-zero alpha. A set mask bit makes
        // the pixel transparent, an all-zero-alpha 32-bit pixel is otherwise made opaque, and mask
        // bytes past end count as clear.
        if (!(bits == 32 && alpha)) for (int row = 0; row < height; row++) {
            int source = mask + (rawHeight > 0 ? height - 1 - row : row) * and;
            for (int column = 0; column < width; column++)
                if (source + column / 8 < end && ((data[source + column / 8] >> (7 - column % 8)) & 1) != 0)
                    argb[row * width + column] = 0;
                else if (bits == 32) argb[row * width + column] |= 0xFF000000;
        }
        // Clamps the hotspot into the image, e.g. hotX 40 on width 32 becomes 31.
        return new GameCursor(width, height, Math.min(hotX, width - 1), Math.min(hotY, height - 1), argb);
    }
}
