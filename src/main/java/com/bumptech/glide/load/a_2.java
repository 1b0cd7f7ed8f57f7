/*
 * Picks a result from an ordered list of image header parsers by asking each one in turn and
 * returning the first answer that is not the "unknown" value. The two InputStream variants wrap a
 * stream that lacks mark support, mark it once and reset it after every parser, so each parser
 * starts at the same byte. The ByteBuffer variant hands the same buffer to each parser as is. A
 * null source or an empty list yields -1 or UNKNOWN.
 */
package com.bumptech.glide.load;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import k0.b_2;

import r0.s_2;

public final class a_2 {
    public static int a(List<ImageHeaderParser> list, InputStream inputStream, b_2 arrayPool) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        if (!inputStream.markSupported()) {
            // mark and reset below must work, so from here on the wrapper is read instead of the
            // caller's stream.
            inputStream = new s_2(inputStream, arrayPool);
        }
        // Each parser reads from the marked start and the stream is reset afterwards.
        inputStream.mark(5242880);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser imageHeaderParser = list.get(i);
            try {
                int c = imageHeaderParser.c(inputStream, arrayPool);
                // -1 means this parser gave no answer and the loop moves on, so list order decides
                // the winner when several parsers could answer.
                if (c != -1) {
                    return c;
                }
            } finally {
                inputStream.reset();
            }
        }
        return -1;
    }

    public static ImageHeaderParser.ImageType b(List<ImageHeaderParser> list, InputStream inputStream, b_2 arrayPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new s_2(inputStream, arrayPool);
        }
        // The limit is 5242880 bytes (5 MiB). Under the InputStream contract, reset may fail if a
        // parser reads further than that before returning.
        inputStream.mark(5242880);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser imageHeaderParser = list.get(i);
            try {
                ImageHeaderParser.ImageType b = imageHeaderParser.b(inputStream);
                if (b != ImageHeaderParser.ImageType.UNKNOWN) {
                    return b;
                }
            } finally {
                inputStream.reset();
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    public static ImageHeaderParser.ImageType c(List<ImageHeaderParser> list, ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser imageHeaderParser = list.get(i);
            ImageHeaderParser.ImageType type = imageHeaderParser.a(byteBuffer);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
