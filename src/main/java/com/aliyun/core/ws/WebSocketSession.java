package com.aliyun.core.ws;

import com.aliyun.core.ws.message.Message;
import com.aliyun.core.ws.message.MessageFrame;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

/**
 * 基于标准规范的WebSocket会话接口
 * <p>
 * 本接口定义了WebSocket会话的核心功能，支持完整的WebSocket协议实现，
 * 包括连接管理、消息收发、控制帧处理和状态管理。
 * <p>
 * 主要功能：
 * <ul>
 *   <li>会话状态管理 - 获取和更新会话信息</li>
 *   <li>连接管理 - 连接建立和关闭</li>
 *   <li>消息收发 - 支持文本和二进制消息发送</li>
 *   <li>控制帧处理 - Ping/Pong心跳机制</li>
 *   <li>协议帧处理 - 底层WebSocket帧操作</li>
 * </ul>
 */
public interface WebSocketSession {

    /**
     * 获取会话信息
     * <p>
     * 返回当前会话的配置信息，包括连接状态、地址信息等。
     * 
     * @return 会话信息对象
     */
    SessionInfo getSessionInfo();

    /**
     * 更新会话信息
     * <p>
     * 用于更新会话的配置信息。
     * 
     * @param sessionInfo 新的会话信息
     */
    void updateSessionInfo(SessionInfo sessionInfo);

    /**
     * 检查会话是否打开
     * <p>
     * 返回会话当前是否处于打开状态，可以进行消息收发操作。
     * 
     * @return true表示会话已打开，false表示会话已关闭
     */
    boolean isOpen();

    /**
     * 连接到WebSocket服务器
     * <p>
     * 异步连接操作，返回连接结果。
     * 
     * @return 连接结果的CompletableFuture
     */
    CompletableFuture<HandshakeResponse> connect();

    /**
     * 关闭WebSocket连接
     * <p>
     * 使用默认的关闭码关闭连接。
     * 
     * @return 关闭操作的CompletableFuture
     */
    CompletableFuture<Void> close();

    /**
     * 关闭WebSocket连接
     * <p>
     * 使用指定的关闭码和原因关闭连接。
     * 
     * @param closeCode 关闭代码，参见WebSocket协议规范
     * @param reason 关闭原因
     * @return 关闭操作的CompletableFuture
     */
    CompletableFuture<Void> close(int closeCode, String reason);

    /**
     * 发送WebSocket协议帧
     * <p>
     * 发送原始的WebSocket协议帧，适用于需要精确控制帧格式的场景。
     * 
     * @param frame 要发送的协议帧
     * @return 发送操作的CompletableFuture
     */
    CompletableFuture<Void> sendFrame(MessageFrame frame);

    /**
     * 发送文本消息
     * <p>
     * 便捷方法，用于发送文本消息。
     * 
     * @param text 要发送的文本内容
     * @return 发送操作的CompletableFuture
     */
    CompletableFuture<Void> sendText(String text);

    /**
     * 发送二进制消息
     * <p>
     * 便捷方法，用于发送二进制数据。
     * 
     * @param binary 要发送的二进制数据
     * @return 发送操作的CompletableFuture
     */
    CompletableFuture<Void> sendBinary(ByteBuffer binary);

    /**
     * 发送WebSocket消息
     * <p>
     * 统一的消息发送接口。
     * 
     * @param message 要发送的消息
     * @return 发送操作的CompletableFuture
     */
    CompletableFuture<Void> sendMessage(Message message);

    /**
     * 发送Ping控制帧
     * <p>
     * 发送Ping帧用于心跳检测，对方应该回复Pong帧。
     * 
     * @param data Ping帧的数据载荷，可以为空
     * @return 发送操作的CompletableFuture
     */
    CompletableFuture<Void> sendPing(ByteBuffer data);
    
    /**
     * 发送Pong控制帧
     * <p>
     * 发送Pong帧作为对Ping帧的回复。
     * 
     * @param data Pong帧的数据载荷，通常与Ping帧相同
     * @return 发送操作的CompletableFuture
     */
    CompletableFuture<Void> sendPong(ByteBuffer data);
}
