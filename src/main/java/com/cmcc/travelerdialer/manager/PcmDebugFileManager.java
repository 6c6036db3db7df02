package com.cmcc.travelerdialer.manager;

import audio.PcmFileWriter;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;

/**
 * @Description: PCM 调试文件管理器
 * @Summary: 初始化/清理 PCM 调试输出文件，用于调试
 */
public class PcmDebugFileManager {

    private static final String TAG = "PcmDebugFileManager";

    // 基础音频文件
    private PcmFileWriter pcm2fileRecv;  // 接收音频写入器
    private PcmFileWriter pcm2fileSend;  // 发送音频写入器

    /**
     * Holds the Context exactly as given. Unlike the other managers, this one does not switch to
     * the application context.
     */
    private final Context context;  // 上下文
    // 翻译场景：发送方向（Tx）
    private PcmFileWriter pcmTxFile1;  // Tx 翻译前音频
    private PcmFileWriter pcmTxFile2;  // Tx 翻译后音频

    // 翻译场景：接收方向（Rx）
    private PcmFileWriter pcmRxFile1;  // Rx 翻译前音频
    private PcmFileWriter pcmRxFile2;  // Rx 翻译后音频

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public PcmDebugFileManager(Context context) {
        this.context = context;
    }

    /**
     * 清理基础音频文件
     */
    private void cleanupBasicAudioFiles() {
    }

    /**
     * 清理翻译数据文件
     */
    private void cleanupTranslationFiles() {
    }

    /**
     * 初始化基础音频文件
     */
    private void initBasicAudioFiles() throws FileNotFoundException {
    }

    /**
     * 初始化翻译数据文件（用于 PCM 调试输出）
     *
     * @throws FileNotFoundException 文件未找到异常
     */
    private void initTranslationFiles() throws FileNotFoundException {
    }

    /**
     * 清理所有 PCM 调试文件
     * 
     * 职责：
     * - 清理基础音频文件
     * - 清理翻译数据文件
     */
    public void cleanup() {
        // Basic files are cleaned before translation files, in the same order initialize creates
        // them.
        cleanupBasicAudioFiles();
        cleanupTranslationFiles();
        Log.d(TAG, "All PCM debug files cleaned up");
    }

    /**
     * 初始化 PCM 调试输出文件
     * 
     * 职责：
     * - 初始化基础音频文件（接收/发送）
     * - 初始化翻译数据文件（用于调试）
     */
    public void initialize() {
        try {
            // If the basic files throw FileNotFoundException, the translation files are never
            // initialized. The failure is only logged and initialize returns normally, so callers
            // cannot tell it failed.
            initBasicAudioFiles();
            initTranslationFiles();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to initialize PCM debug files", e);
        }
    }

    /**
     * 写入接收音频数据（用于调试）
     *
     * @param tempBuffer 音频数据缓冲区
     */
    public void writeReceiveAudioData(byte[] tempBuffer) {
    }

    /**
     * 写入 Rx 翻译后音频数据（用于调试）
     *
     * @param audioOutput 翻译后音频数据（接收方向）
     */
    public void writeRxTranslationAfterData(byte[] audioOutput) {
    }

    /**
     * 写入 Rx 翻译前音频数据（用于调试）
     *
     * @param sourceAudioData 源音频数据（接收方向）
     */
    public void writeRxTranslationBeforeData(byte[] sourceAudioData) {
    }

    /**
     * 写入发送音频数据（用于调试）
     *
     * @param scoBuffer SCO 缓冲区
     */
    public void writeSendAudioData(byte[] scoBuffer) {
    }

    /**
     * 写入 Tx 翻译后音频数据（用于调试）
     *
     * @param audioOutput 翻译后音频数据（Tx 方向）
     */
    public void writeTxTranslationAfterData(byte[] audioOutput) {
    }

    /**
     * 写入 Tx 翻译前音频数据（用于调试）
     *
     * @param sourceAudioData 源音频数据（Tx 方向）
     */
    public void writeTxTranslationBeforeData(byte[] sourceAudioData) {
    }
}
