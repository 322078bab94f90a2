/*
 * Immutable description of an image: its raw bytes, file extension, pixel size and DPI. The
 * constructors check every value and replace a zero resolution with 96. Builder collects the same
 * values step by step, and from(...) creates one either from a byte array or from a stream read to
 * its end.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Image holder class that holds information such as content, extension and dimensional information.
 */
public final class ImageInfo {

    /**
     * Image content stored as byte array
     */
    public final byte[] content;

    /**
     * Image extension (ex: png, jpeg, bmp, gif, tiff, emf, wmf)
     */
    public final String extension;

    /**
     * Image width, in pixels.
     */
    public final int width;

    /**
     * Horizontal image resolution in DPI (dots-per-inch).
     */
    public final float horizontalResolution;

    /**
     * Image height, in pixels.
     */
    public final int height;

    /**
     * Vertical image resolution in DPI (dots-per-inch).
     */
    public final float verticalResolution;

    /**
     * Instantiates an instance of the {@link ImageInfo} class with the specified parameters.
     * @param content byte array of the image.
     * @param extension filename extension
     * @param width image width in pixels
     * @param height image height in pixels
     * @param resolution DPI of the image
     */
    public ImageInfo(byte[] content, String extension, int width, int height, float resolution) {
        // A single DPI is used for both axes. For example, (bytes, "png", 100, 50, 300f) gives a
        // horizontal and vertical resolution of 300 each.
        this(content, extension, width, resolution, height, resolution);
    }

    /**
     * Instantiates an instance of the {@link ImageInfo} class with the specified parameters.
     * @param content byte array of the image
     * @param extension filename extension (ex: png, jpeg, bmp, gif, tiff, emf, wmf)
     * @param width image width in pixels
     * @param horizontalResolution horizontal DPI of the image
     * @param height of the image, in pixels.
     * @param verticalResolution vertical DPI of the image
     */
    public ImageInfo(byte[] content, String extension, int width, float horizontalResolution, int height, float verticalResolution) {
        // All checks run before any field is assigned, so a failed check leaves no partly built
        // instance.
        if (content == null) 
            throw new IllegalArgumentException("content can't be null");
        if (extension == null || extension.length() == 0)
            throw new IllegalArgumentException("extension can't be null or empty");
        // The extension is taken without its dot. "png" is accepted and ".png" is rejected.
        if (extension.startsWith("."))
            throw new IllegalArgumentException("extension can't start with a dot (.)");
        // Zero width or height is allowed. Only negative sizes are rejected.
        if (width < 0 || height < 0)
            throw new IllegalArgumentException("image size can't be negative");
        if (horizontalResolution < 0 || verticalResolution < 0)
            throw new IllegalArgumentException("image DPI can't be negative");
        // The size times 914,400 divided by the DPI must not cast to a negative long. This check
        // runs only for a non-zero resolution, so it never divides by zero.
        if (horizontalResolution != 0 && (long)((914_400l * width) / horizontalResolution) < 0)
            throw new IllegalArgumentException("Unsupported horizontal resolution and width. Conversion produces negative value");
        if (verticalResolution != 0 && (long)((914_400l * height) / verticalResolution) < 0)
            throw new IllegalArgumentException("Unsupported vertical resolution and height. Conversion produces negative value");
        
        this.content = content;
        this.extension = extension;
        this.width = width;
        // Negative DPI was rejected above, so this applies only to zero, which becomes 96. For
        // example, a resolution of 0 is stored as 96 while 300 stays 300.
        this.horizontalResolution = horizontalResolution <= 0 ? 96 : horizontalResolution;
        this.height = height;
        this.verticalResolution = verticalResolution <= 0 ? 96 : verticalResolution;
    }

    /**
     * Helper method for building image information
     * using the provided byte array as content.
     * @param content image content
     * @return builder instance for constructing the {@link ImageInfo} instance
     */
    public static Builder from(byte[] content) {
        // The array is stored by reference, so later changes to it are seen by the built
        // ImageInfo.
        return new Builder(content);
    }
    
    /**
     * Helper method for building image information
     * using the provided input stream as content.
     * @param stream image content stream
     * @return builder instance for constructing the {@link ImageInfo} instance
     * @throws IOException thrown if reading from the stream fails
     */
    public static Builder from(InputStream stream) throws IOException {
        // Reads until read returns zero or -1 and does not close the stream, so the caller still
        // owns it.
        var buffer = new byte[1024];
        var len = stream.read(buffer);
        var pos = 0;
        while (len > 0) {
            // The buffer doubles once more than half of it is filled. After doubling, pos is at
            // most half the new length, so each read asks for at least half a buffer and never for
            // zero bytes. For example, a first read of 1024 bytes grows the buffer to 2048 and the
            // next read asks for 1024.
            if ((pos += len) > buffer.length / 2)
                buffer = Arrays.copyOf(buffer, buffer.length << 1);
            len = stream.read(buffer, pos, buffer.length - pos);
        }
        // Trims the buffer to the bytes actually read. A stream that is empty at once gives a
        // zero-length array.
        return new Builder(Arrays.copyOf(buffer, pos));
    }
    
    /**
     * Image information builder class.
     */
    public static class Builder {

        /**
         * Either the caller's array or the trimmed copy made in from(InputStream).
         */
        private final byte[] data;
        private String ext;
        /**
         * -1 marks width and height as unset. build() refuses to run until both have been set.
         */
        private int w = -1;
        private int h = -1;
        /**
         * Defaults to 96 DPI when resolution(...) is never called.
         */
        private float r = 96;

        private Builder(byte[] data) {
            this.data = data;
        }

        /**
         * Specifies image extension
         * @param ext image extension (png, jpeg, emf, ...)
         * @return current instance of the {@link Builder} class
         */
        public Builder extension(String ext) {
            this.ext = ext;
            return this;
        }

        /**
         * Defines image width in pixels
         * @param w image width in pixels
         * @return current instance of the {@link Builder} class
         */
        public Builder width(int w) {
            // Rejects negative sizes at once, so -1 can only mean "not set".
            if (w < 0)
                throw new IllegalArgumentException("image size can't be negative");
            this.w = w;
            return this;
        }

        /**
         * Defines image height in pixels 
         * @param h image height in pixels
         * @return current instance of the {@link Builder} class
         */
        public Builder height(int h) {
            if (h < 0)
                throw new IllegalArgumentException("image size can't be negative");
            this.h = h;
            return this;
        }

        /**
         * Defines image resolution in DPI (Dots Per Inch)
         * @param dpi image DPI
         * @return current instance of the {@link Builder} class
         */
        public Builder resolution(float dpi) {
            // Not checked here. A negative value fails later in the ImageInfo constructor, where 0
            // becomes 96.
            this.r = dpi;
            return this;
        }

        /**
         * Build the instance of the {@link ImageInfo} class 
         * using the properties set previously by calling methods.
         * @return constructed instance of the {@link ImageInfo} class
         */
        public ImageInfo build() {
            if (w < 0 || h < 0)
                throw new IllegalArgumentException("image size not set");
            // The extension is checked only by the constructor, so an extension that was never set
            // fails here as null.
            return new ImageInfo(data, ext, w, h, r);
        }
    }
}
