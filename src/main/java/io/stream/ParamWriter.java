package io.stream;

import com.google.firebase.encoders.FieldDescriptor;

import java.io.IOException;

/**
 * 参数写入器（参数化形式）
 * Parameter writer for parameterized data
 */
public interface ParamWriter {
    /**
     * 添加长整型参数
     * Add long parameter
     *
     * @param type 参数类型 Parameter type
     * @param value 参数值 Parameter value
     * @return 当前对象 Current object
     */
    public ParamWriter add(FieldDescriptor type, long value) throws IOException;
    
    /**
     * 添加对象参数
     * Add object parameter
     *
     * @param type 参数类型 Parameter type
     * @param value 参数值 Parameter value
     * @return 当前对象 Current object
     */
    public ParamWriter add(FieldDescriptor type, Object value) throws IOException;
}
