/*
 * Converts a semi-planar YUV 4:2:0 frame into packed opaque ARGB ints, one per pixel, in row-major
 * order. The input is a full-resolution Y plane followed by an interleaved chroma plane. `out`
 * must hold width × height ints.
 */
package com.fenvelix.projectbox.android.pocketbooth;

public class YUV420SPtoRGB {

    static final int bytes_per_pixel = 2;
    
    static void convertYUV420SPtoRGB( byte[] data, int width, int height, int[] out )
    {
        final int plane_size = width * height;
        int yPlaneOffset = 0;
        int uvPlaneOffset = plane_size;
        
        int nCurBufferOffset = 0;
        
        for( int j = 0; j < height; j++ )
        {
            for( int i = 0; i < width; i++ )
            {
                final int nY = data[i + j*width + yPlaneOffset] & 0xff;
                // Each V,U byte pair is shared by a 2x2 block of pixels, and a chroma row is width
                // bytes long. For example, pixel (5, 3) reads V at plane_size + width + 4 and U at
                // the byte after it.
                final int nV = data[((j/2)*width) + uvPlaneOffset + ((i/2)*2)] & 0xff;
                final int nU = data[((j/2)*width) + uvPlaneOffset + ((i/2)*2) + 1] & 0xff;
                
                int Y = nY - 16;
                int U = nU - 128;
                int V = nV - 128;
                
                if( Y < 0 )
                    Y = 0;
                
                int r,g,b;
                // Fixed-point BT.601 video-range coefficients times 1024 (1192 ≈ 1.164 × 1024).
                b = Y*1192 + U*2066;
                g = Y*1192 - V*833 - U*400;
                r = Y*1192 + V*1634;
                
                // 262143 is 2^18 − 1, so after the 10-bit shift below each channel falls within 0
                // to 255.
                r = Math.min(262143, Math.max(0,r));
                g = Math.min(262143, Math.max(0,g));
                b = Math.min(262143, Math.max(0,b));
                
                r = (r >> 10) & 0xff;
                g = (g >> 10) & 0xff;
                b = (b >> 10) & 0xff;
                
                out[nCurBufferOffset] = 0xff << 24 |
                    (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff;
                nCurBufferOffset++;
            }
        }
    }
}
