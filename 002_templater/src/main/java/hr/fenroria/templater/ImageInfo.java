package hr.fenroria.templater;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A simple image information structure which may be used to describe an image, or returned by the
 * {@link IDocumentFactoryBuilder.SvgConverter#convert} plug-in.
 */
public final class ImageInfo {
    /** Binary image content (a byte array representing an image file such as jpeg, png, gif, etc.). */
    public final byte[] content;
    /** Image file extension (without a leading dot). */
    public final String extension;
    /** The (horizontal) DPI (pixels per inch) of the given image, used to calculate image dimensions (96 by default). */
    public final float horizontalResolution;
    /** A horizontal image size. */
    public final int width;
    /** The (vertical) DPI (pixels per inch) of the given image, used to calculate image dimensions (96 by default). */
    public final float verticalResolution;
    /** A vertical image size. */
    public final int height;

    /**
     * Creates a new image structure
     * @param content the raw representation of an image
     * @param extension file extension such as jpg, gif, png, etc. (without a dot)
     * @param width image width
     * @param height image height
     * @param resolution image horizontal and vertical resolution (DPI)
     */
    public ImageInfo(byte[] content, String extension, int width, int height, float resolution) {
        // One resolution is used for both axes; zero or less falls back to 96 DPI in the full
        // constructor.
        this(content, extension, width, resolution, height, resolution);
    }

    /**
     * Creates a new image structure
     * @param content the raw representation of an image
     * @param extension file extension such as jpg, gif, png, etc. (without a dot)
     * @param width image width
     * @param horizontalRes image horizontal resolution (DPI), 0 for the default
     * @param height image height
     * @param verticalRes image vertical resolution (DPI), 0 for the default
     */
    public ImageInfo(byte[] content, String extension, int width, float horizontalRes, int height, float verticalRes) {
        if (content == null)
            throw new IllegalArgumentException("content can't be null");
        if ((extension == null) || extension.length() == 0)
            throw new IllegalArgumentException("extension can't be null or empty");
        if (extension.startsWith("."))
            throw new IllegalArgumentException("extension can't start with a dot (.)");
        if ((width < 0) || (height < 0))
            throw new IllegalArgumentException("image size can't be negative");
        if (horizontalRes < 0 || verticalRes < 0)
            throw new IllegalArgumentException("image DPI can't be negative");
        // 914400 EMUs per inch
        if (horizontalRes != 0 && (long)((914400L * width) / horizontalRes) < 0)
            throw new IllegalArgumentException("Unsupported horizontal resolution and width. Conversion produces negative value");
        if (verticalRes != 0 && (long)((914400L * height) / verticalRes) < 0)
            throw new IllegalArgumentException("Unsupported vertical resolution and height. Conversion produces negative value");
        this.content = content;
        this.extension = extension;
        this.width = width;
        // Zero means "use the default", so a stored resolution is always positive: 0 becomes 96.
        this.horizontalResolution = horizontalRes <= 0 ? 96 : horizontalRes;
        this.height = height;
        this.verticalResolution = verticalRes <= 0 ? 96 : verticalRes;
    }

    /** Creates a new {@link ImageInfo} builder instance using byte input */
    public static Builder from(byte[] content) { return new Builder(content); }

    /** Creates a new {@link ImageInfo} builder instance by reading the stream to its end. The stream is not closed. */
    public static Builder from(InputStream stream) throws IOException {
        // Reads into a buffer that grows by doubling; a read of zero or less ends the loop.
        byte[] buff = new byte[1024]; int nRead = 0; int read = stream.read(buff);
        while(read > 0) {
            nRead += read;
            // The buffer doubles once more than half of it is filled, so each later read still has
            // room: after 600 bytes, a 1024-byte buffer grows to 2048.
            if (nRead > buff.length / 2)
                buff = Arrays.copyOf(buff, buff.length << 1);
            read = stream.read(buff, nRead, buff.length - nRead);
        }
        // Trims the buffer to the bytes actually read.
        return new Builder(Arrays.copyOf(buff, nRead));
    }

    /** Simple builder class for creating an {@link ImageInfo} structure */
    public static class Builder {
        private Builder(byte[] content) { this.content = content; }

        private final byte[] content;
        private String extension;
        /**
         * -1 marks "not set"; the public setters only accept values of zero or more, so build()
         * can tell whether they were called.
         */
        private int width = -1, height = -1;
        /**
         * A builder's resolution defaults to 96 DPI unless resolution() changes it.
         */
        private float resolution = 96;

        /** Set the extension in format "gif", "bmp", "jpg" or "png" (without dot) */
        public Builder extension(String ext) {  extension = ext; return this; }

        /** Set the DPI (pixels per inch) value for given images (96 by default) */
        public Builder resolution(float dpi) { resolution = dpi; return this; }

        /** Set the image width */
        public Builder width(int widthPixels) {
            if (widthPixels < 0)
                throw new IllegalArgumentException("image size can't be negative");
            width = widthPixels; return this;
        }

        /** Set the image height */
        public Builder height(int heightPixels) {
            if (heightPixels < 0)
                throw new IllegalArgumentException("image size can't be negative");
            height = heightPixels; return this;
        }

        /** Builds the immutable image structure; width and height must be set */
        public ImageInfo build() {
            // Width and height are required; extension is checked later by the ImageInfo
            // constructor.
            if (width < 0 || height < 0)
                throw new IllegalArgumentException("image size not set");
            return new ImageInfo(content, extension, width, height, resolution);
        }
    }
}
