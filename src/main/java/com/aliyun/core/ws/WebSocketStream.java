package com.aliyun.core.ws;

import java.util.concurrent.CompletableFuture;

import org.reactivestreams.Publisher;

/**
 * WebSocket 双向流接口
 * <p>
 * 本接口基于 Reactive Streams 规范，提供异步的双向数据流能力，
 * 用于处理 WebSocket 连接上的流式数据传输。
 * <p>
 * 主要特点：
 * <ul>
 *   <li>异步非阻塞 - 发送和终止操作基于 CompletableFuture</li>
 *   <li>背压支持 - 通过 Reactive Streams 实现流量控制</li>
 *   <li>泛型支持 - 支持任意类型的数据传输</li>
 * </ul>
 * 
 * @param <T> 流中传输的数据类型
 */
public interface WebSocketStream<T> extends Publisher<T> {

    /**
     * 发送数据到流中
     * <p>
     * 异步发送数据项到WebSocket连接的另一端。
     * 
     * @param data 要发送的数据
     * @return 发送操作的CompletableFuture，完成时表示数据已发送
     */
    CompletableFuture<Void> send(T data);

    /**
     * 完成流传输
     * <p>
     * 表示不再发送更多数据，通知接收端流传输已完成。
     * 
     * @return 完成操作的CompletableFuture
     */
    CompletableFuture<Void> complete();

    /**
     * 错误完成流传输
     * <p>
     * 通知接收端流传输因错误而终止。
     * 
     * @param error 导致流传输失败的异常
     * @return 错误处理的CompletableFuture
     */
    CompletableFuture<Void> error(Throwable error);

    /**
     * 检查流是否活跃
     * <p>
     * 返回流当前是否处于活跃状态，可以继续发送数据。
     * 
     * @return true表示流活跃，false表示流已终止
     */
    boolean isActive();

    /**
     * 关闭流连接
     */
    void close();
}
