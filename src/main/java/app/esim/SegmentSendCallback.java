/*
 * Sends a long response to the modem in numbered pieces, one AT command at a time. Each callback
 * records where its piece sat in content and, on success, asks the handler's sendNextSegment for
 * the piece that starts right after it. The chain stops when segmentIndex equals segmentCount, and
 * only that final success raises progress, by 5 and capped at 90. If any piece fails or times out,
 * code 1007 is reported and the handler is reset, so the remaining pieces are not sent.
 */
package app.esim;

import android.util.Log;

import java.util.List;

import app.modem.AtCallback;

public final class SegmentSendCallback implements AtCallback {
    public final int segmentIndex;
    public final int segmentCount;
    /**
     * Start of this piece within content; together with segmentLength it gives where the next
     * piece begins.
     */
    public final int offset;
    public final int segmentLength;
    /**
     * Passed unchanged to every later sendNextSegment call, as are content and maxChunk.
     */
    public final int status;
    public final String content;
    public final int maxChunk;
    public final EsimLpaHandler controller;

    public SegmentSendCallback(EsimLpaHandler controller, int segmentIndex, int segmentCount, int offset, int segmentLength,
                        int status, String content, int maxChunk) {
        this.segmentIndex = segmentIndex;
        this.segmentCount = segmentCount;
        this.offset = offset;
        this.segmentLength = segmentLength;
        this.status = status;
        this.content = content;
        this.maxChunk = maxChunk;
        this.controller = controller;
    }

    @Override // app.modem.AtCallback
    public final void onSuccess(String cmd, List lines) {
        Log.d(EsimLpaHandler.LOG_TAG, String.format("Segment %d/%d sent successfully", this.segmentIndex, this.segmentCount));
        // Equality with segmentCount marks the last piece; with 3 pieces, for example, segments 1
        // and 2 each trigger the next send and segment 3 ends the chain here.
        if (this.segmentIndex == this.segmentCount) {
            Log.d(EsimLpaHandler.LOG_TAG, "All segments sent to modem, waiting for next interaction or completion");
            this.controller.progress = Math.min(this.controller.progress + 5, 90);
            this.controller.notifyProgress(this.controller.callback, this.controller.progress);
            return;
        }
        // The next offset is this offset plus this piece's length; a piece at offset 0 with length
        // 1000 makes the next one start at 1000 as segment 2.
        this.controller.sendNextSegment(this.status, this.content, this.offset + this.segmentLength, this.segmentIndex + 1, this.segmentCount, this.maxChunk);
    }

    @Override // app.modem.AtCallback
    public final void onError(String cmd, String error) {
        Log.e(EsimLpaHandler.LOG_TAG, String.format("Failed to send segment %d/%d: %s", this.segmentIndex, this.segmentCount, error));
        this.controller.notifyError(this.controller.callback, 1007, "发送响应失败: " + error);
        this.controller.resetState();
    }

    @Override // app.modem.AtCallback
    public final void onTimeout(String cmd) {
        Log.e(EsimLpaHandler.LOG_TAG, String.format("Timeout sending segment %d/%d", this.segmentIndex, this.segmentCount));
        this.controller.notifyError(this.controller.callback, 1007, "发送响应超时");
        this.controller.resetState();
    }
}
