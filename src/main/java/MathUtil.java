public final class MathUtil {

    private static int[] sinTable; private static long seed;
    public static final int clamp( int v ) {
        return v < -150 ? -150 : v > 150 ? 150 : v;
    }


    // Builds a 1024-step fixed-point (4096 = 1.0) sine table by incremental rotation.
    public static final void initSinTable() {
        if( sinTable == null ) {
            sinTable = new int[1024];
            final int k3 = 4096;
            int l2 = 0;
            int l3 = k3;
            for( int i3 = 0; i3 < 1024; i3++ ) {
                sinTable[i3] = l2;
                l3 -= l2 * 25 >> 12;
                l2 += l3 * 25 >> 12;
            }
        }
    }
    public static final int sin( final int angle01_1024 ) {
        return sinTable[ angle01_1024 & 1023 ];
    }


    public static final int cos( final int angle01_1024 ) {
        return sin( angle01_1024 + 256 );
    }
    public static final void setSeed( final long seed0 ) {
        seed = ( seed0 ^ 0x5deece66dL ) & 281474976710655L;
    }


    public static final int nextRandom() {
        seed = seed * 0x5deece66dL + 11L & 281474976710655L;
        return (int) ( seed >>> 16 ) & 0xffffff;
    }
    public static final int scaleRandom( final int range ) {
        rngState = -1644122275 * rngState - 1644122275;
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
        return Math.max( ax, ay ) + ( Math.min( ax, ay ) * 53 >> 7 );
    }


    public static final int manhattanDistance( int x1, int y1, int x2, int y2 ) {
        final int dx = x1 - x2;
        final int dy = y1 - y2;
        return ( dx < 0 ? -dx : dx ) + ( dy < 0 ? -dy : dy );
    }


    public static final boolean rectsOverlap(  final int ax, final int ay, final int aw,  final int ah, final int bx, final int by, final int bw,  final int bh ) {
        return ay + ah > by && ay < by + bh && ax + aw > bx && ax < bx + bw; }
    public static int lerpColor( int color_from, int color_to, final int weight_hi0x100 ) {

         if( weight_hi0x100 <= 0 ) return color_from;

         if( weight_hi0x100 >= 0xFF ) return color_to;

        final int from_red = ( color_from >> 16 ); final int from_green = ( color_from >> 8 ) & 0xFF; final int from_blue = ( color_from ) & 0xFF;


        final int delta_r = ( color_to >> 16 ) - from_red; final int delta_g = ( ( color_to >> 8 ) & 0xFF ) - from_green; final int delta_b = ( color_to & 0xFF ) - from_blue;
        color_from = Math.min( Math.max( from_red + ( ( delta_r * weight_hi0x100 ) >> 8 ), 0 ), 0xFF ) << 16 | Math.min( Math.max( from_green + ( ( delta_g * weight_hi0x100 ) >> 8 ), 0 ), 0xFF ) << 8  | Math.min( Math.max( from_blue + ( ( delta_b * weight_hi0x100 ) >> 8 ), 0 ), 0xFF );

        return color_from;

    }
    public static final int frameValue( final AnimatedSprite text, final int frame, final int index ) {
        final int[] data = text.getData();
        int off = text.getOffset();
        final int velocity_x = data[off++];
        if ( index == 5 ) {
            return velocity_x;
        }
        off += frame * 5;
        final int velocity_y = data[off++];
        if ( index == 0 ) {
            return velocity_y;
        }
        final int width = data[off++];
        if ( index == 1 ) {
            return width;
        }
        final int height = data[off++];
        if ( index == 2 ) {
            return height;
        }
        final int i = data[off++];
        if ( index == 3 ) {
            return i;
        }
        return data[ off ];
    }

    public static final int mixColor( final int base, final int overlay, final int factor ) {
        final int br = ( base >> 8 ) & 255;
        final int overlay_r = ( overlay >> 8 ) & 255;
        final int mixed_r = ( br * ( 255 - factor ) + overlay_r * factor ) & 65280;
        return mixed_r + ( ( ( base & 16711935 ) * ( 255 - factor ) + ( overlay & 16711935 ) * factor ) >> 8 & 16711935 );
    }

}
