package com.lorrotra.store.family.debug;

/**
 * 调试命令请求体（Content-Length 个字节）。
 */
public class DebugCommandContent
{
}
