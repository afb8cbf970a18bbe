package com.meldavik.stargate.media.util;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;

/**
 * JPEG encoding of pictures with the JDK's image writer.
 */
public final class ImageUtils {

    private static final String JPEG_METADATA_FORMAT = "javax_imageio_jpeg_image_1.0";

    private ImageUtils() {
    }

    /**
     * @param quality from 0.0 (smallest) to 1.0 (best)
     */
    public static WrappedBuffer encodeBufferedImageAsJpeg(BufferedImage image, float quality) throws IOException {
        return encodeBufferedImageAsJpeg(image, quality, Collections.emptyList());
    }

    /**
     * As {@link #encodeBufferedImageAsJpeg(BufferedImage, float)}, writing each comment as a COM
     * segment of the JPEG.
     */
    public static WrappedBuffer encodeBufferedImageAsJpeg(BufferedImage image, float quality, List<String> comments)
            throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) {
            throw new IOException("No JPEG writer available");
        }
        ImageWriter writer = writers.next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);

            IIOMetadata metadata = null;
            if (!comments.isEmpty()) {
                metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
                Node root = metadata.getAsTree(JPEG_METADATA_FORMAT);
                Node markerSequence = root.getLastChild();
                for (String comment : comments) {
                    IIOMetadataNode com = new IIOMetadataNode("com");
                    com.setAttribute("comment", comment);
                    markerSequence.appendChild(com);
                }
                metadata.setFromTree(JPEG_METADATA_FORMAT, root);
            }
            writer.write(null, new IIOImage(image, null, metadata), param);
        } finally {
            writer.dispose();
        }
        return WrappedBuffer.wrap(bytes.toByteArray());
    }
}
