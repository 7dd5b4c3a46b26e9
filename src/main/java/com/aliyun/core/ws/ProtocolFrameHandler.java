package com.aliyun.core.ws;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

/**
 * Handler interface for encoding and decoding protocol frames.
 * Implementations convert between NIO ByteBuffer and ProtocolFrame.
 */
public interface ProtocolFrameHandler {

    /**
     * Encode a protocol frame into a ByteBuffer for transmission.
     *
     * @param frame the frame to encode
     * @return a CompletableFuture that completes with the encoded ByteBuffer
     */
    CompletableFuture<ByteBuffer> encode(ProtocolFrame frame);

    /**
     * Decode a ByteBuffer into a protocol frame.
     *
     * @param buffer the buffer to decode
     * @return a CompletableFuture that completes with the decoded ProtocolFrame
     */
    CompletableFuture<ProtocolFrame> decode(ByteBuffer buffer);
}
