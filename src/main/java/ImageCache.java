/*
 * Builds and caches the images that decoded sprites draw, creating each one by assembling PNG
 * bytes from raw resource pixels. decodeSprite turns a sprite resource into a flat int array. For
 * each image layer it finds or opens a slot in the images Vector, whose parallel keys, flags and
 * useCounts arrays record the resource, type and x scale, and new slots go onto a pending list
 * kept sorted by resource. loadNext builds one pending image per call until that list empties, and
 * every decodeSprite restarts the walk; loadPalettes must run before any indexed image is built.
 * adjustUseCounts moves the counts of a sprite's image slots, and releaseUnused clears images
 * whose count is 0 and frees their slots for reuse.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

/*
 * Caches images referenced by decoded sprites and builds PNG images from
 * raw resource pixel data.
 *
 * A decoded sprite is an int array:
 *   [0..3]  bounds (x, y, width, height)
 *   [4]     number of frames
 *   [5 + n * 3]  offset of frame n's record/layer data, or an earlier frame's
 *                offset with the top bit set if the data is shared
 *   [6 + n * 3]  frame duration (ms)
 *
 * Record/layer data: record count, then 5 ints per record; layer count, then
 * 4 ints per image layer (type 1) or 7 ints per other layer.
 */
public final class ImageCache {

    /**
     * Holds one built Image per cache slot, or null while a slot is pending or released; its
     * indices are the slot numbers shared with keys, flags and useCounts, and decodeSprite appends
     * a null whenever it opens a slot at the end.
     */
    public static Vector images = new Vector(566, 566);

    /**
     * Set to 0 when a slot is created, moved only by adjustUseCounts (clamped at 0), and doubled
     * together with keys and flags when the cache grows.
     */
    private static int[] useCounts = new int[566];	// an image with a use count of 0 may be released

    /**
     * Each entry holds slot index, resource, type byte, flip flags and integer x scale;
     * decodeSprite appends entries and bubbles them into order, and loadNext consumes them from
     * cursor onward.
     */
    private static int[] entries;   // pending images to load, 5 ints each, sorted by resource
    private static int entryCount;
    /**
     * Reset to 0 by every decodeSprite call, so the walk restarts from the first entry; slots
     * already built are then skipped by loadNext's null check.
     */
    private static int cursor;      // for loading images incrementally

    //---------------------------------------------------------------------------------------------------

    public static void loadPalettes() {
        // Pre-load palettes
        byte[] data;

        // Reads a table of 4-byte big-endian resource indices, one per palette; total >>= 2 turns
        // its byte length into the palette count, e.g. 12 bytes give 3 palettes. This must run
        // before buildImage decodes an indexed image, which looks up palettes[type].
        int total = (data = GameView.readResource(2031688)).length;
        palettes = new int[total >>= 2][];
        int i = 0;
        for (int p = 0; p < total; p++) {
            int resIndex = (data[i++] << 24) | ((data[i++] & 0xFF) << 16) | ((data[i++] & 0xFF) << 8) | (data[i++] & 0xFF);

            // Decode palette
            byte[] colourData;
            // Each palette resource holds 3 bytes per colour; a trailing partial colour is dropped
            // by the integer division.
            int colours = (colourData = GameView.readResource(resIndex)).length / 3;
            palettes[p] = new int[colours];
            while (--colours >= 0) {
                // Packs R, G, B into the top three bytes with alpha 0xFF, e.g. bytes 12 34 56 give
                // 0x123456FF; encodePng's PLTE writer reads them back from those positions. The
                // sign extension of the unmasked first byte is shifted out.
                palettes[p][colours] = (colourData[colours * 3] << 24) | ((colourData[colours * 3 + 1] & 0xFF) << 16)
                                     | ((colourData[colours * 3 + 2] & 0xFF) << 8) | 0xFF;
            }
        }
    }

    //---------------------------------------------------------------------------------------------------

    // res == -1 finds a free slot regardless of its flags
    private static int findEntry(int res, int entryFlags) {
        // Scans slots from the last one in use down to 0 and returns the highest match, or -1. A
        // real resource matches only when its stored flags (x-scale bits and type) are equal too,
        // so one resource at two x scales takes two slots; keys become -1 only through
        // releaseUnused.
        int i = images.size();

        while (--i >= 0) {
            if (keys[i] == res && (res == -1 || entryFlags == flags[i])) {
                return i;
            }
        }
        return -1;
    }

    //---------------------------------------------------------------------------------------------------

    private static int[] palettes[];

    //---------------------------------------------------------------------------------------------------

    // Load image from RES file
    public static Image loadImage(int res, int preLoad, int scale) {
        // The resource at res is a small descriptor: the high nibble of byte 0 plus 1 is a scale
        // multiplier, bytes 1 to 4 are the big-endian pixel resource and byte 5 is its type. scale
        // is 16.16 fixed point as encodePng reads it, so scale 0x10000 with a high nibble of 1
        // builds at 0x20000, twice the size. Returns null for res -1.
        Image image = null;

        if (res != -1) {
            byte[] data;
            int multiplier = ((data = GameView.readResource(res))[0] >> 4) + 1;
            image = buildImage(
                (data[1] << 24) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF),
                data[5] & 0xFF, 0, scale * multiplier);
        }
        return image;
    }

    /**
     * Number of queued images; it returns to 0 only when loadNext has walked the whole list.
     */
    public static int getEntryCount() {
        return entryCount;
    }

    /**
     * Builds at most one pending image per call and needs a non-empty list (getEntryCount() above
     * 0), since entries is null otherwise. The stored integer scale becomes 16.16 fixed point
     * through scale << 16.
     */
    public static void loadNext() {
        int i = cursor * 5;
        int idx = entries[i++];
        int res = entries[i++];
        int type = entries[i++];
        int flipFlags = entries[i++];
        int scale = entries[i];

        // If image is not in the cache, load it
        if (images.elementAt(idx) == null) {
            // Entries already built on an earlier walk, which decodeSprite restarts, are skipped
            // by the null check above.
            images.setElementAt(buildImage(res, type, flipFlags, scale << 16), idx);
        }

        // Next!
        if (++cursor == entryCount) {
            // After the last entry the list is dropped, so the next queued image starts a fresh
            // array.
            entries = null;
            cursor = entryCount = 0;
        }
    }

    /**
     * All raw pixel resources begin with a big-endian 16-bit width, and height is derived from the
     * remaining length. Types below 0xFE index palettes for one-byte pixels after a 10-byte
     * header; 0xFE and 0xFF are 3- and 4-byte pixels after a 2-byte header.
     */
    private static Image buildImage(int res, int type, int flipFlags, int scale) {
        // Type 0xFD: the resource is a ready-made image
        if (type == 0xFD) {
            return GameView.loadImage(res);
        }

        // Otherwise, build a PNG from the raw pixel data
        byte[] data;

        int width = (data = GameView.readResource(res))[0] << 8 | (data[1] & 0xFF);
        byte[] png;

        if (type < 0xFE) {
            // indexed pixels using one of the pre-loaded palettes
            int height = (data.length - 10) / width;
            // Example: width 16 and 138 bytes give (138 - 10) / 16 = 8 rows; bytes 2 to 9 hold
            // checksums encodePng may copy, so inOffs 10 starts past them.
            png = encodePng(palettes[type], data, width, height, -1, 10, flipFlags, scale);
        } else {
            // Example: type 0xFF, width 16 and 514 bytes give (514 - 2) / 16 = 32 byte-rows, and
            // >> 2 gives height 8.
            int rows = (data.length - 2) / width;
            int height;
            if (type == 0xFE) {
                height = rows / 3;
            } else {
                height = rows >> 2;
            }
            // Type 254 or 255 selects 3 or 4 input bytes per pixel in encodePng.
            png = encodePng(null, data, width, height, type, 2, flipFlags, scale);
        }

        // Image.createImage decodes the PNG bytes just assembled.
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Adds amount to the use count of every slot referenced by the sprite's image layers, never
     * leaving a count below 0; a null sprite is ignored. Frames whose offset has the top bit set
     * share an earlier frame's data and are skipped, so shared layers are counted once.
     */
    public static void adjustUseCounts(int[] sprite, int amount) {
        if (sprite != null) {
            int frame = sprite[4];
            while (--frame >= 0) {
                int offset = sprite[5 + frame * 3];

                if ((offset & 0x80000000) == 0) {
                    // skip the records, then walk the layers
                    int i = offset + (sprite[offset] * 5 + 1);
                    int layers = sprite[i++];

                    while (--layers >= 0) {
                        if (sprite[i] == 1) {
                            // An image layer is type, x, y, slot, so += 3 moves from the type to
                            // the slot.
                            i += 3;
                            // The mask strips the y-scale bits decodeSprite packs above the slot
                            // index.
                            int idx = sprite[i++] & 0x7FFFFFF;
                            if ((useCounts[idx] += amount) < 0) {
                                useCounts[idx] = 0;
                            }
                        } else {
                            // Other layers take 7 ints: the type plus six values.
                            i += 7;
                        }
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------------

    // Pre-load system

    private static final int[] emptyData = {
            // empty bounds, one frame whose data at index 7 has no records and no layers
            0, 0, 0, 0, 1, 7, Integer.MAX_VALUE, 0, 0
    };
    /**
     * Parallel to images, flags and useCounts; a fresh array is all 0, so a slot counts as free
     * for reuse only after releaseUnused marks it.
     */
    private static int[] keys = new int[566];   // resource of each cached image, -1 if free
    /**
     * Each value packs the x-scale bits (xScale - 1) from bit 27 upward and the type byte below.
     */
    private static int[] flags = new int[566];  // store the flags so we know if anything changes

    /**
     * Decodes a sprite into the int-array layout above and queues any images its layers need;
     * loadNext must then run until getEntryCount() is 0 before all of them are built.
     */
    public static int[] decodeSprite(int res) {
        return decodeSprite(res, false);
    }

    /**
     * res -1 returns the one shared emptyData array. Otherwise the resource gives a big-endian
     * 16-bit output size, a flags byte and a frame count, then bounds, frame sources, durations
     * and per-frame data, each field widened to an int.
     */
    private static int[] decodeSprite(int res, boolean lazyLoad) {
        // Decode a sprite's info to the custom cache format
        if (res == -1) {
            return emptyData;
        }

        byte[] data;

        cursor = 0; // restart incremental loading
        int dataLen = (data = GameView.readResource(res)).length;

        // Header: output size, flags, num frames
        int[] output = new int[((data[0] & 0xFF) << 8) | (data[1] & 0xFF)];

        // Flag bit 0 clear means positions, sizes and record values are single bytes (positions
        // signed, sizes unsigned); set means signed big-endian 16-bit values.
        boolean has1ByteCoords = (data[2] & 1) == 0;
        // Flag bit 1 clear means one unsigned byte per duration, otherwise two bytes.
        boolean oneByteDurations = (data[2] & 2) == 0;

        int frames = data[3] & 0xFF;

        // Bounds
        int srcOffset = 4, dstOffset;

        if (has1ByteCoords) {
            // Example: byte 0xF0 gives x = -16, while the same byte as width gives 240.
            output[0] = data[srcOffset++];
            output[1] = data[srcOffset++];
            output[2] = data[srcOffset++] & 0xFF;
            output[3] = data[srcOffset++] & 0xFF;
        } else {
            // The signed high byte makes each value a signed 16-bit number.
            output[0] = (data[srcOffset++] << 8) | (data[srcOffset++] & 0xFF);
            output[1] = (data[srcOffset++] << 8) | (data[srcOffset++] & 0xFF);
            output[2] = (data[srcOffset++] << 8) | (data[srcOffset++] & 0xFF);
            output[3] = (data[srcOffset++] << 8) | (data[srcOffset++] & 0xFF);
        }

        // Frame headers
        if (frames != 0) {
            for (int i = 0; i < frames; i++) {
                // Holds each frame's source byte for now: 255 for its own data, otherwise the
                // index of an earlier frame it reuses; the frame loop below replaces it with the
                // resolved offset.
                output[5 + i * 3] = data[srcOffset++] & 0xFF;
            }
            for (int i = 0; i < frames; i++) {
                if (oneByteDurations) {
                    output[6 + i * 3] = data[srcOffset++] & 0xFF;
                } else {
                    output[6 + i * 3] = (data[srcOffset++] << 8) | (data[srcOffset++] & 0xFF);
                }
            }

            // One further byte per frame follows the durations and is passed over without being
            // read.
            srcOffset += frames;
        } else {
            // A sprite with no frames becomes one frame with its own data and the largest int as
            // duration, the same form as emptyData.
            frames = 1;
            output[5] = 255;
            output[6] = Integer.MAX_VALUE;
        }
        output[4] = frames;

        // Frame data
        dstOffset = 5 + frames * 3;
        // Frame data follows the header, e.g. 2 frames put the first frame's data at 5 + 2 * 3 =
        // 11.
        for (int frame = 0; frame < frames; frame++) {
            int offset = dstOffset;
            int source;
            if ((source = output[5 + frame * 3]) == 255) {
                int recordCount = 0;
                // The record count is known only after the records are read, so its slot is
                // reserved first and filled afterwards.
                int recordCountPos = dstOffset;
                dstOffset++;

                // Load records
                int d = data[srcOffset++] & 0xFF;
                // Each record starts with a nonzero byte whose value minus 1 is stored, and a 0
                // byte ends the list, e.g. bytes 3, x, y, w, h, 0 give one record whose first int
                // is 2.
                while (d != 0) {
                    output[dstOffset++] = d - 1;

                    if (has1ByteCoords) {
                        output[dstOffset++] = data[srcOffset++];
                        output[dstOffset++] = data[srcOffset++];

                        output[dstOffset++] = data[srcOffset++] & 0xFF;
                        output[dstOffset++] = data[srcOffset++] & 0xFF;
                    } else {
                        output[dstOffset++] = (data[srcOffset++] << 8) | (data[srcOffset++] & 0xFF);
                        output[dstOffset++] = (data[srcOffset++] << 8) | (data[srcOffset++] & 0xFF);

                        output[dstOffset++] = (data[srcOffset++] << 8) | (data[srcOffset++] & 0xFF);
                        output[dstOffset++] = (data[srcOffset++] << 8) | (data[srcOffset++] & 0xFF);
                    }

                    d = data[srcOffset++] & 0xFF;
                    recordCount++;
                }
                output[recordCountPos] = recordCount;

                // Layer list
                int layerCount = 0;
                int layerCountPos = dstOffset;
                // Layers are read only while source bytes remain; a frame that ends right after
                // its records gets a layer count of 0.
                if (srcOffset < dataLen) {
                    dstOffset++;
                    // The layer type is read signed; 0 ends the list, 1 is an image layer, and
                    // other types carry 6 values.
                    d = data[srcOffset++];
                    while (d != 0) {
                        output[dstOffset++] = d;

                        if (d == 1) {
                            if (has1ByteCoords) {
                                output[dstOffset++] = data[srcOffset++]; // x, y
                                output[dstOffset++] = data[srcOffset++];
                            } else {
                                output[dstOffset++] = (data[srcOffset++] << 8) | (data[srcOffset++] & 0xFF);
                                output[dstOffset++] = (data[srcOffset++] << 8) | (data[srcOffset++] & 0xFF);
                            }

                            // The high nibble plus 1 is the x scale (1 to 16) and the low nibble
                            // the y scale, e.g. 0x21 gives xScale 3 and yScale 1.
                            int scales = data[srcOffset++] & 0xFF;

                            int xScale = (scales >> 4) + 1;
                            int yScale = scales & 0xF;

                            int key = (data[srcOffset++] << 24) | ((data[srcOffset++] & 0xFF) << 16)
                                    | ((data[srcOffset++] & 0xFF) << 8) | (data[srcOffset++] & 0xFF);

                            // scaleBits (0 to 15) goes into the flags, so the same resource and
                            // type at another x scale gets its own slot; the y scale is not part
                            // of the lookup.
                            int scaleBits = xScale - 1, type = data[srcOffset++] & 0xFF;
                            // Reserves the int for the slot index, which is known only after the
                            // lookup below.
                            int slot = dstOffset++;
                            int jdx = findEntry(key, (scaleBits << 27) | type);

                            if (jdx == -1) {
                                // If it isn't, add an entry
                                jdx = findEntry(-1, 0);
                                // A slot freed by releaseUnused is reused before the cache grows;
                                // its use count was 0 when it was freed.
                                if (jdx != -1) {
                                    // Replace defunct entry
                                    keys[jdx] = key;
                                    flags[jdx] = (scaleBits << 27) | type;
                                } else {
                                    // Otherwise a new slot opens at the end of images.
                                    jdx = images.size();

                                    // Resize cache
                                    if (jdx == keys.length) {
                                        // The three parallel arrays double together when full,
                                        // e.g. 566 to 1132, copying the used part.
                                        int[] arr2 = new int[jdx << 1];
                                        System.arraycopy(keys, 0, arr2, 0, jdx);
                                        keys = arr2;
                                        arr2 = new int[jdx << 1];
                                        System.arraycopy(flags, 0, arr2, 0, jdx);
                                        flags = arr2;
                                        arr2 = new int[jdx << 1];
                                        System.arraycopy(useCounts, 0, arr2, 0, jdx);
                                        useCounts = arr2;
                                    }

                                    // Create new entry in cache
                                    keys[jdx] = key;
                                    flags[jdx] = (scaleBits << 27) | type;
                                    useCounts[jdx] = 0;
                                }
                                // Covers the append case; a reused slot already has its Vector
                                // element, which releaseUnused set to null.
                                if (jdx == images.size()) {
                                    images.addElement(null);
                                }

                                // Add to pending list
                                if (entries == null) {
                                    // Room for 566 entries of 5 ints.
                                    entries = new int[2830];
                                }
                                int i = entryCount * 5;
                                // Doubles the pending array when the new entry would fall past its
                                // end.
                                if (i == entries.length) {
                                    int[] arr2 = new int[entries.length << 1];
                                    System.arraycopy(entries, 0, arr2, 0, i);
                                    entries = arr2;
                                }
                                entries[i] = jdx;                                                            // idx
                                entries[i + 1] = key;                                                        // res
                                // The 27-bit mask removes the scale bits, leaving only the type
                                // byte for buildImage.
                                entries[i + 2] = ((scaleBits << 27) | type) & 0x7FFFFFF;                     // type
                                entries[i + 3] = 0;                                                          // flip flags
                                // Stored as the integer x scale; loadNext turns it into 16.16
                                // fixed point.
                                entries[i + 4] = scaleBits + 1;                                              // scale

                                entryCount++;

                                // Keep the list sorted by resource
                                while (i > 0 && entries[i + 1] < entries[i + 1 - 5]) {
                                    // Swaps the new entry back one 5-int entry at a time while its
                                    // resource is smaller than the one before, so resources stay
                                    // ascending and equal ones keep queue order.
                                    int[] arr = entries;
                                    int[] tmp = new int[5];

                                    System.arraycopy(arr, i, tmp, 0, 5);
                                    System.arraycopy(arr, i - 5, arr, i, 5);
                                    System.arraycopy(tmp, 0, arr, i - 5, 5);
                                    i -= 5;
                                }
                            }

                            // The slot index takes the low bits and the y scale is shifted to bit
                            // 29 and up; adjustUseCounts masks it back out. A slot found in the
                            // cache is reused here without queuing.
                            output[slot] = jdx | (yScale << 29);
                        } else {
                            // A non-image layer is type, an unsigned byte, a signed 16-bit value,
                            // then x, y and two more values: 7 ints, as adjustUseCounts expects.
                            output[dstOffset++] = data[srcOffset++] & 0xFF;
                            output[dstOffset++] = (data[srcOffset++] << 8) | (data[srcOffset++] & 0xFF);

                            if (has1ByteCoords) {
                                output[dstOffset++] = data[srcOffset++]; // x, y
                                output[dstOffset++] = data[srcOffset++];

                                // Type 4 keeps these two bytes signed; other types read them
                                // unsigned.
                                if (d == 4) {                           // width, height
                                    output[dstOffset++] = data[srcOffset++];
                                    output[dstOffset++] = data[srcOffset++];
                                } else {
                                    output[dstOffset++] = data[srcOffset++] & 0xFF;
                                    output[dstOffset++] = data[srcOffset++] & 0xFF;
                                }
                            } else {
                                // In the two-byte form all four values are signed 16-bit.
                                for (int i = 4; --i >= 0;) {
                                    output[dstOffset++] = (data[srcOffset++] << 8) | (data[srcOffset++] & 0xFF);
                                }
                            }
                        }

                        layerCount++;
                        // The layer list may end at the end of the data instead of with a 0 byte.
                        if (srcOffset == dataLen) {
                            break;
                        }
                        d = data[srcOffset++];
                    }
                }
                // Fills the layer count into the slot reserved for it.
                output[layerCountPos] = layerCount;
            } else {
                // Frame shares the data of an earlier frame
                offset = output[5 + source * 3] | 0x80000000;
            }
            // Replaces the source byte with this frame's offset; a shared frame takes the earlier
            // frame's resolved offset with the top bit set, so the frame it names must come before
            // it.
            output[5 + frame * 3] = offset;
        }

        return output;
    }

    /**
     * Decodes each resource in the same way as decodeSprite(int).
     */
    public static int[][] decodeSprites(int[] sprites) {
        return decodeSprites(sprites, false);
    }

    /**
     * Returns one decoded array per resource, in order; each decode resets cursor and may add to
     * the pending list.
     */
    public static int[][] decodeSprites(int[] sprites, boolean lazyLoad) {
        // Decode an array of sprites using decodeSprite()
        int[][] instances = new int[sprites.length][];
        for (int i = 0; i < sprites.length; i++) {
            instances[i] = decodeSprite(sprites[i], false);
        }
        return instances;
    }

    //---------------------------------------------------------------------------------------------------

    // type -1: indexed pixels using palette; 254: RGB; 255: RGBA
    private static byte[] encodePng(int[] palette, byte[] data, int width, int height, int type, int inOffs, int flipFlags, int scale) {

        // Writes a whole PNG into one array: signature, IHDR, for indexed input a PLTE and a
        // one-entry tRNS, an IDAT holding a zlib stream of stored blocks, and IEND. scale is 16.16
        // fixed point (0x10000 is 1) applied by nearest-neighbour sampling, flipFlags bit 0
        // mirrors horizontally and bit 1 vertically, and inOffs is where pixels start in data.
        boolean xFlip = (flipFlags & 1) > 0;
        boolean yFlip = (flipFlags & 2) > 0;
        boolean indexedWithHeader = type == -1 && inOffs != 0;
        int bytesPerPixel = 4;
        int inBytesPerPixel = 4;
        // 57 fixed bytes: 8 signature, 25 IHDR, 8 IDAT length and type, 4 IDAT CRC and 12 IEND;
        // the zlib bytes come in through idatLength.
        int png_offset = 57;

        if (type == -1) {
            bytesPerPixel = 1;
            inBytesPerPixel = 1;
            // PLTE and tRNS chunks
            png_offset += 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
        } else if (type == 254) {
            // RGB input is expanded to RGBA output with opaque alpha, so output stays 4 bytes per
            // pixel.
            inBytesPerPixel = 3;
        }

        // Calculations
        int inWidth = width;

        // Example: width 16 at scale 0x20000 becomes 32 and at 0x8000 becomes 8; a result of 0 is
        // raised to 1.
        width = (width * scale) >> 16;
        width = width > 0 ? width : 1;
        height = (height * scale) >> 16;
        height = height > 0 ? height : 1;

        // largest stored-block size holding whole rows
        final int maxBlockSize = 65531, blockSize = maxBlockSize - (maxBlockSize % ((width * bytesPerPixel) + 1));

        // Each row carries one filter byte, e.g. 32x32 indexed gives 1024 + 32 = 1056. blockSize
        // is a whole number of rows: 401-byte rows (width 100, 4 bytes) give 65363, exactly 163
        // rows, so no row spans two blocks.
        int totalSize = (width * height * bytesPerPixel) + height;
        // Ceiling division: 1056 bytes in blocks of 65505, the row-aligned size for 33-byte rows,
        // need 1 block.
        int numChunks = (((totalSize - 1) / blockSize) + 1);
        // zlib adds a 2-byte header and a 4-byte Adler-32, and each stored block a 5-byte header,
        // e.g. 1056 + 6 + 5 = 1067.
        int idatLength = totalSize + 6 + numChunks * 5;

        // Create PNG
        byte[] png = new byte[idatLength + png_offset];

        // Write PNG header.
        png[0] = (byte)0x89;
        // The new array is zero-filled, so only nonzero bytes are written; the high length bytes
        // and the IHDR compression, filter and interlace fields stay 0.
        png[1] = 0x50;
        png[2] = 0x4E;
        png[3] = 0x47;
        png[4] = 0xD;
        png[5] = 0xA;
        png[6] = 0x1A;
        png[7] = 0xA;

        // IHDR chunk, length is 13 bytes.
        png[11] = 13;

        // Chunk type.
        png[12] = 0x49;
        png[13] = 0x48;
        png[14] = 0x44;
        png[15] = 0x52;

        // Width
        png[18] = (byte)(width >> 8);
        // Only the low two bytes of each 4-byte dimension are written, so width and height must
        // fit in 16 bits.
        png[19] = (byte)width;

        // Height
        png[22] = (byte)(height >> 8);
        png[23] = (byte)height;

        // Bit depth
        png[24] = 8;

        // Colour type
        png[25] = (byte)(type == -1 ? 3 : 6);

        // IHDR CRC.
        int checksum = computeCrc(png, 12, 17);
        // The CRC covers the chunk type and its 13 data bytes, positions 12 to 28.
        png[29] = (byte)(checksum >> 24);
        png[30] = (byte)(checksum >> 16);
        png[31] = (byte)(checksum >> 8);
        png[32] = (byte)checksum;

        int i = 33;

        // PLTE chunk
        if (type == -1) {
            // Three bytes per entry, taken from the top three bytes of each packed colour.
            int plteLength = palette.length * 3;
            png[35] = (byte)(plteLength >> 8);
            png[36] = (byte)plteLength;
            png[37] = 0x50;
            png[38] = 0x4C;
            png[39] = 0x54;
            png[40] = 0x45;
            i = 41;

            for (int l = 0; l < palette.length; l++) {
                png[i++] = (byte)(palette[l] >> 24);
                png[i++] = (byte)(palette[l] >> 16);
                png[i++] = (byte)(palette[l] >> 8);
            }

            // The PLTE type and data start plteLength + 4 bytes before i.
            checksum = computeCrc(png, i - plteLength - 4, plteLength + 4);
            png[i++] = (byte)(checksum >> 24);
            png[i++] = (byte)(checksum >>> 16);
            png[i++] = (byte)(checksum >>> 8);
            png[i++] = (byte)checksum;

            // The three high length bytes stay 0, so only the low byte is set below.
            i += 3; // tRNS chunk length: one entry
            png[i++] = 1;
            png[i++] = 0x74;
            png[i++] = 0x52;
            png[i++] = 0x4E;
            png[i++] = 0x53;
            i++;    // palette entry 0 is fully transparent

            // CRC over the tRNS type and its single alpha byte.
            checksum = computeCrc(png, i - 5, 5);
            png[i++] = (byte)(checksum >> 24);
            png[i++] = (byte)(checksum >>> 16);
            png[i++] = (byte)(checksum >>> 8);
            png[i++] = (byte)checksum;
        }

        // IDAT chunk.

        // Length.
        png[i++] = (byte)(idatLength >> 24);
        png[i++] = (byte)(idatLength >> 16);
        png[i++] = (byte)(idatLength >> 8);
        png[i++] = (byte)idatLength;
        // off marks the IDAT type, where its CRC starts.
        int off = i;

        png[i++] = 0x49;
        png[i++] = 0x44;
        png[i++] = 0x41;
        png[i++] = 0x54;

        // zlib header: deflate with a 32K window, and a check value that makes the pair a multiple
        // of 31.
        png[i++] = 0x78;
        png[i++] = 0x01;

        // Adler-32 checksum.
        int adler = 1;
        // Every block but the last holds exactly blockSize bytes.
        int length = blockSize;
        int y = 0;

        // unscaled, unflipped indexed data carries its own Adler-32 and CRC
        boolean staticPng = scale == 0x10000 && flipFlags == 0 && indexedWithHeader;
        int rowBytes = bytesPerPixel * width;

        for (int j = 0; j < numChunks; j++) {

            // Stored (uncompressed) zlib blocks
            if (j == numChunks - 1) {
                // png[i] is the block header: 0 for earlier blocks, bit 1 set here for the final
                // one, and both mean stored type.
                png[i] = 1;           // last zlib block marker
                // Example: totalSize 131000 with blockSize 65505 gives 2 blocks, the last holding
                // 130999 % 65505 + 1 = 65495 bytes.
                length = (totalSize - 1) % blockSize + 1;
            }
            i++;

            // Length of block
            png[i++] = (byte)length;
            // Stored-block length and its one's complement are little-endian, unlike the PNG
            // fields.
            png[i++] = (byte)(length >> 8);

            // Complement
            int complement = length ^ 0xFFFF;
            png[i++] = (byte)complement;
            png[i++] = (byte)(complement >> 8);

            // Copy rows for this block
            for (int written = 0; y < height && written < length; written += rowBytes, y++) {
                // Counts the filter byte while the loop adds rowBytes, so written reaches length
                // exactly at a block end.
                written++;
                i++;    // filter type 0

                int row = yFlip ? height - y - 1 : y;
                if (scale != 0x10000) {
                    // Maps the output row back to a source row, e.g. at scale 0x20000 output row 5
                    // reads source row 2.
                    row = (row << 16) / scale;
                }
                // Source rows use the unscaled width.
                row *= inWidth;

                for (int col = 0; col < width; col++) {
                    int p = xFlip ? width - col - 1 : col;
                    if (scale != 0x10000) {
                        p = (p << 16) / scale;
                    }
                    // Byte offset of the source pixel, past inOffs header bytes.
                    p = inOffs + (row + p) * inBytesPerPixel;

                    png[i++] = data[p];
                    if (type != -1) {
                        png[i++] = data[++p];
                        png[i++] = data[++p];
                        // RGB input (254) gets alpha 0xFF; RGBA input (255) copies its own.
                        png[i++] = type == 255 ? data[++p] : (byte)-1;
                    }
                }
            }

            // Adler-32 runs over the block's raw bytes only, the last length bytes written, not
            // its 5-byte header.
            if (!staticPng) {
                // Update Adler-32 checksum with this block.
                int a2 = adler >>> 16;
                int a1 = adler & 0xFFFF;
                int end = i;
                for (int k = end - length; k < end; k++) {
                    // Taking both sums modulo 65521 after each byte keeps them below 65521.
                    a1 = (a1 + (png[k] & 0xff)) % 65521;
                    a2 = (a2 + a1) % 65521;
                }
                adler = (a2 << 16) + a1;
            }
        }

        // Bytes 2 to 5 of the resource become the Adler-32 and bytes 6 to 9 the IDAT CRC.
        if (staticPng) {
            // Copy the stored Adler-32 and CRC
            png[i++] = data[2];
            png[i++] = data[3];
            png[i++] = data[4];
            png[i++] = data[5];
            png[i++] = data[6];
            png[i++] = data[7];
            png[i++] = data[8];
            png[i] = data[9];
        } else {
            png[i++] = (byte)(adler >> 24);
            png[i++] = (byte)(adler >>> 16);
            png[i++] = (byte)(adler >>> 8);
            png[i++] = (byte)adler;

            // IDAT CRC.
            checksum = computeCrc(png, off, i - off);
            // CRC over the IDAT type and all zlib bytes through the Adler-32.
            png[i++] = (byte)(checksum >> 24);
            png[i++] = (byte)(checksum >>> 16);
            png[i++] = (byte)(checksum >>> 8);
            // i stays on this last byte, which the IEND step below steps past together with the 4
            // zero length bytes.
            png[i] = (byte)checksum;
        }

        // IEND chunk, length is 0.
        i += 5;

        // IEND Chunk type.
        png[i++] = 0x49;
        png[i++] = 0x45;
        png[i++] = 0x4E;
        png[i++] = 0x44;

        // End CRC
        png[i++] = (byte)0xAE;
        // Fixed CRC of the empty IEND chunk, the same in every PNG.
        png[i++] = 0x42;
        png[i++] = 0x60;
        png[i] = (byte)0x82;

        return png;
    }

    /**
     * PNG CRC-32 over length bytes from offset, using a 256-entry table built on the first call
     * from the reflected polynomial 0xEDB88320; the register starts at all ones and is inverted at
     * the end.
     */
    private static int computeCrc(byte[] buffer, int offset, int length) {
        if (crc == null) {
            // Initialise CRC table.
            crc = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0) {
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c >>>= 1;
                    }
                    // Assigned after each of the 8 steps; the value after the last step is the
                    // table entry.
                    crc[n] = c;
                }
            }
        }

        int crc_accum = 0xFFFFFFFF;
        int end = length + offset;
        for (; offset < end; offset++) {
            // Per byte, the low byte of register XOR data picks a table entry, which is combined
            // with the register shifted right by 8.
            crc_accum = crc[(crc_accum ^ buffer[offset]) & 0xFF] ^ (crc_accum >>> 8);
        }
        return ~crc_accum;
    }

    // PNG CRC table.
    private static int crc[] = null;

    //---------------------------------------------------------------------------------------------------

    public static void releaseUnused() {
        // Drops every built image whose use count is 0 and marks its slot free with key -1, so
        // findEntry can hand it out again and no lookup matches the old resource. Slots still
        // waiting on the pending list have a null image and keep their keys.
        int length = images.size();

        while (--length >= 0) {
            if (useCounts[length] == 0 && images.elementAt(length) != null) {
                images.setElementAt(null, length);
                keys[length] = -1;
            }
        }
    }
}
