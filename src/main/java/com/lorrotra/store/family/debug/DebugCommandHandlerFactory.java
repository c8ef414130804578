/*
 * Creates the handler for one request; DebugServer calls create() once per accepted command, so
 * handlers never share result state.
 */
package com.lorrotra.store.family.debug;

/**
 * 调试命令处理器工厂：每个请求创建一个新的 {@link DebugCommandHandler}。
 */
public interface DebugCommandHandlerFactory
{
    DebugCommandHandler create();
}
