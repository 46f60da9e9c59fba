/**
 * Static integer helpers for fixed-point game code: a lazily built sine table, two independent
 * pseudo-random generators, distance and rectangle tests, RGB blending, and a reader for packed
 * sprite frame data. All state is class-wide. initSinTable must run before sin or cos, setSeed
 * seeds nextRandom, and scaleRandom uses a separate generator seeded from the clock at class load.
 */
public final class MathUtil {

    private static int[] sinTable; private static long seed;
    public static final int clamp( int v ) {
        // Limits v to -150..150; for example 200 gives 150.
        return v < -150 ? -150 : v > 150 ? 150 : v;
    }


    // Builds a 1024-step fixed-point (4096 = 1.0) sine table by incremental rotation.
    public static final void initSinTable() {
        // Only the first call builds the table; later calls do nothing.
        if( sinTable == null ) {
            sinTable = new int[1024];
            int sin = 0;
            int cos = 4096;
            for( int i = 0; i < 1024; i++ ) {
                sinTable[i] = sin;
                // Each step rotates (sin, cos) by about 25/4096 radian, so 1024 steps cover
                // roughly a full turn; using the new cos when updating sin keeps the amplitude
                // from spiralling outward.
                cos -= sin * 25 >> 12;
                sin += cos * 25 >> 12;
            }
        }
    }
    public static final int sin( final int angle ) {
        // The mask wraps any angle, negative ones included, into 0..1023; initSinTable must have
        // run first.
        return sinTable[ angle & 1023 ];
    }


    public static final int cos( final int angle ) {
        // A quarter turn is 256 of the 1024 steps, so cos(a) is sin(a + 256).
        return sin( angle + 256 );
    }
    public static final void setSeed( final long seed0 ) {
        seed = ( seed0 ^ 0x5deece66dL ) & 281474976710655L;
    }


    public static final int nextRandom() {
        // This is a 48-bit linear congruential step; the result keeps seed bits 16..39, a value in
        // 0..0xFFFFFF.
        seed = seed * 0x5deece66dL + 11L & 281474976710655L;
        return (int) ( seed >>> 16 ) & 0xffffff;
    }
    public static final int scaleRandom( final int range ) {
        rngState = -1644122275 * rngState - 1644122275;
        // The low 16 bits act as a fraction of 65536; for range 10 and low bits 0x8000 the result
        // is 5.
        return range * ( rngState & 0xffff ) >>> 16;
    }

    private static int rngState;
    static {
        rngState = (int) System.currentTimeMillis();
    }


    // Approximates the Euclidean length of (dx, dy).
    public static int approxDistance(  final int dx,  final int dy ) {
        final int ax = Math.abs( dx );
        final int ay = Math.abs( dy );
        // Adds 53/128 (about 0.41) of the shorter side to the longer; (3, 4) gives 4 + 1 = 5.
        return Math.max( ax, ay ) + ( Math.min( ax, ay ) * 53 >> 7 );
    }


    public static final int manhattanDistance( int x1, int y1, int x2, int y2 ) {
        final int dx = x1 - x2;
        final int dy = y1 - y2;
        return ( dx < 0 ? -dx : dx ) + ( dy < 0 ? -dy : dy );
    }


    public static final boolean rectsOverlap(  final int ax, final int ay, final int aw,  final int ah, final int bx, final int by, final int bw,  final int bh ) {
        // The comparisons are strict, so rectangles that only share an edge do not overlap.
        return ay + ah > by && ay < by + bh && ax + aw > bx && ax < bx + bw; }
    public static int lerpColor( int color_from, int color_to, final int weight ) {

         if( weight <= 0 ) return color_from;

         if( weight >= 0xFF ) return color_to;

        final int from_red = ( color_from >> 16 ); final int from_green = ( color_from >> 8 ) & 0xFF; final int from_blue = ( color_from ) & 0xFF;


        final int delta_r = ( color_to >> 16 ) - from_red; final int delta_g = ( ( color_to >> 8 ) & 0xFF ) - from_green; final int delta_b = ( color_to & 0xFF ) - from_blue;
        // Each channel moves by delta*weight/256 and is clamped to 0..255; red 0 to 200 at weight
        // 128 gives 100.
        color_from = Math.min( Math.max( from_red + ( ( delta_r * weight ) >> 8 ), 0 ), 0xFF ) << 16 | Math.min( Math.max( from_green + ( ( delta_g * weight ) >> 8 ), 0 ), 0xFF ) << 8  | Math.min( Math.max( from_blue + ( ( delta_b * weight ) >> 8 ), 0 ), 0xFF );

        return color_from;

    }
    // Field index (0 id, 1 x, 2 y, 3 width, 4 height) of rectangle rect of the sprite's current frame; index 5 gives the rectangle count.
    public static final int frameRectValue( final AnimatedSprite sprite, final int rect, final int index ) {
        final int[] data = sprite.getData();
        int off = sprite.getOffset();
        // The frame data holds a rectangle count, then five ints per rectangle.
        final int count = data[off++];
        if ( index == 5 ) {
            return count;
        }
        off += rect * 5;
        final int id = data[off++];
        if ( index == 0 ) {
            return id;
        }
        final int x = data[off++];
        if ( index == 1 ) {
            return x;
        }
        final int y = data[off++];
        if ( index == 2 ) {
            return y;
        }
        final int width = data[off++];
        if ( index == 3 ) {
            return width;
        }
        // Any index other than 0..3 or 5 returns the height.
        return data[ off ];
    }

    public static final int mixColor( final int base, final int overlay, final int factor ) {
        final int base_green = ( base >> 8 ) & 255;
        final int overlay_green = ( overlay >> 8 ) & 255;
        final int mixed_green = ( base_green * ( 255 - factor ) + overlay_green * factor ) & 65280;
        // The 0xFF00FF mask leaves gaps, so red and blue blend in one multiply; factor 255 gives
        // almost all overlay.
        return mixed_green + ( ( ( base & 16711935 ) * ( 255 - factor ) + ( overlay & 16711935 ) * factor ) >> 8 & 16711935 );
    }

}
