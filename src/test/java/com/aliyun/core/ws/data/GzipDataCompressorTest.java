/*
 * Checks that GzipDataCompressor gives back the exact input bytes after a compress and decompress
 * round trip, and that it fails its future on input that is not gzip.
 */
package com.aliyun.core.ws.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class GzipDataCompressorTest {

    private final GzipDataCompressor compressor = new GzipDataCompressor();

    @Test
    void decompressGivesBackTheCompressedBytes() throws Exception {
        byte[] original = "abc abc abc abc abc abc".getBytes(StandardCharsets.UTF_8);
        ByteBuffer compressed = compressor.compress(ByteBuffer.wrap(original)).get();
        ByteBuffer restored = compressor.decompress(compressed).get();
        // Copies only the bytes from position to limit, which are the decompressed data.
        byte[] bytes = new byte[restored.remaining()];
        restored.get(bytes);
        assertArrayEquals(original, bytes);
    }

    @Test
    void bytesThatAreNotGzipFailTheFuture() {
        ByteBuffer notGzip = ByteBuffer.wrap("plain".getBytes(StandardCharsets.UTF_8));
        // Plain bytes carry no gzip header, so decompression fails the future and get throws
        // ExecutionException.
        assertThrows(ExecutionException.class, () -> compressor.decompress(notGzip).get());
    }
}
