package io.stream;

import java.io.IOException;

/**
 * 文本写入器 - 专门用于文本内容写入
 * Text writer - specialized for writing text content
 */
public interface TextWriter {
    /**
     * 添加文本对象
     * Add text object
     *
     * @param text 文本对象 Text object
     * @return 当前对象 Current object
     */
    public TextWriter add(String text) throws IOException;

    /**
     * 添加布尔值
     * Add boolean value
     *
     * @param b 布尔值 Boolean value
     * @return 当前对象 Current object
     */
    public TextWriter add(boolean b) throws IOException;
}
