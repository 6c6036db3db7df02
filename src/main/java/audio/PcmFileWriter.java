package audio;

/**
 * The type of PcmDebugFileManager's per-direction PCM debug files. That manager leaves its debug
 * output off (its init, write and cleanup methods do nothing), so no member of this class is used.
 */
public final class PcmFileWriter {
}
