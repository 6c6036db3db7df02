/*
 * Runs a line-based AT command session with a modem over a ByteWriter. Callers enqueue commands,
 * and a single worker thread writes them and records each one in pendingCommands. Received text is
 * split into trimmed lines, and routeLines sends each line either to processLine, which moves
 * pending commands through their states, or to handleUnsolicited, which names the unsolicited
 * line, reassembles segmented LPAPOSTDATA and calls the parser registered for that name.
 * pendingCommands is shared by the worker thread, the receive path and the timeout scheduler,
 * which expires commands every second. Command callbacks, URC listeners and responseEvents are
 * always reached through the main-thread Handler.
 */
package app.modem;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import app.telephony.AtCommandLog;
import app.telephony.AtCommandLogFileWriter;
import app.telephony.HexUtils;

import com.cmcc.travelerdialer.api.ErrorLogUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AtChannel handles the AT command communication with the modem
 */
public final class AtChannel {
    /**
     * The log tag is a fixed prefix joined to the fully qualified class name.
     */
    public static final String TAG = "DEVICE_AT" + AtChannel.class.getName();
    /**
     * matches() must cover the whole line. "+CEREG: 1" and "^CSIN: 0,0" match, and so do the bare
     * words exactly as listed. "OK", "ERROR", "RINGING" and lowercase "+csq: 1" do not. "+CME
     * ERROR: 10" does not match either, because the space inside "CME ERROR" breaks the [A-Z0-9_]+
     * run, so error lines always reach command handling. Command replies such as "+CSQ: 20,99" do
     * match, which is why routeLines first checks whether a pending command claims them.
     */
    public static final Pattern URC_PATTERN = Pattern.compile("\\+[A-Z0-9_]+:.*|\\^[A-Z0-9_]+:.*|RING|NO CARRIER|CONNECT|BUSY|NO ANSWER|CALL");
    
    // Store possible partial CMT header line
    public String cachedCmtHeader = null;
    /**
     * Together with cachedCmtHeader, this holds a "+CMT" header that arrived alone, plus the time
     * in milliseconds when it was stored. onDataReceived joins the header to the next buffer only
     * when that buffer starts with a non-URC line within 3000 ms.
     */
    public long cachedCmtTime = 0;

    // LPAPOSTDATA分段缓存
    public final ConcurrentHashMap<Integer, String> segmentBuffer = new ConcurrentHashMap<>();
    /**
     * segmentBuffer maps 1-based segment numbers to segment text. expectedSegments is 0 when no
     * sequence is in progress, and segmentStartTime is 0 when no sequence timer runs.
     * handleUnsolicited resets all three together whenever a sequence ends, fails or expires.
     */
    public int expectedSegments = 0;
    public long segmentStartTime = 0;
    
    /**
     * Receives command lines with their CRLF and, after a "> " prompt, the raw input payload of
     * CMGS, UPDATE or GTAPPOTA commands.
     */
    public final ByteWriter transport;
    /**
     * This queue has no capacity bound. enqueueCommand fills it and the worker loop takes from it
     * in FIFO order.
     */
    public final LinkedBlockingQueue<AtCommand> commandQueue = new LinkedBlockingQueue<>();
    /**
     * Keyed by commandId. sendCommand adds an entry just before the write. An entry is removed on
     * a final result code, on a timeout, or on a failed send or input write. Iteration order is
     * not defined for ConcurrentHashMap, so with several commands pending, processLine and
     * routeLines visit them in no fixed order.
     */
    public final ConcurrentHashMap<String, AtCommand> pendingCommands = new ConcurrentHashMap<>();
    /**
     * One thread runs checkTimeouts, first 1 s after construction and then 1 s after each run
     * ends.
     */
    public final ScheduledExecutorService timeoutScheduler =
            Executors.newScheduledThreadPool(1);
    /**
     * A single thread, so commands reach the transport one at a time and in queue order.
     */
    public final ExecutorService commandExecutor =
            Executors.newSingleThreadExecutor();
    /**
     * Bound to the main Looper. Every callback, every listener call and responseEvents.setValue
     * run on the main thread through this handler.
     */
    public final Handler mainHandler;
    /**
     * Keys are stored uppercase by registerUrcHandler, and handleUnsolicited uppercases the title
     * before looking it up, so "cereg" and "CEREG" share one entry.
     */
    public final ConcurrentHashMap<String, UrcParser> urcHandlers = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list lets listeners be added or removed while dispatchUrc walks it on the
     * main thread.
     */
    public final CopyOnWriteArrayList<UrcMessageListener> urcListeners = new CopyOnWriteArrayList<>();

    // 用于缓存命令响应的字段
    public final LinkedBlockingQueue<String> responseQueue = new LinkedBlockingQueue<>();
    /**
     * Every line handed to processLine is first offered to responseQueue. Each posted
     * drainResponseQueue call moves one line into this LiveData with setValue, which must run on
     * the main thread.
     */
    public final MutableLiveData<String> responseEvents = new MutableLiveData<>();

    /**
     * @param transport writer for the underlying transport
     */
    public AtChannel(ByteWriter transport) {
        this.transport = transport;
        // Callbacks are posted here instead of running on the worker, scheduler or receive thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The worker starts at once, so commands enqueued right after construction are sent
        // without any further call.
        startCommandProcessor();
        // A fixed delay means runs never overlap, even when one run is slow.
        timeoutScheduler.scheduleWithFixedDelay(this::checkTimeouts, 1, 1, TimeUnit.SECONDS);

        // Default parsers are installed last. A later registerUrcHandler call with the same prefix
        // replaces a default, because put overwrites the entry.
        registerUrcHandlers();
    }


    
    /**
     * The worker loop blocks on the queue, sends each command, and stops on interrupt. After
     * sending a command that carries extra input, it polls every 10 ms until that command leaves
     * pendingCommands through its result, a timeout or a failure. This keeps any other command off
     * the port while the modem waits for input.
     */
    public final void startCommandProcessor() {
        commandExecutor.execute(() -> {
            while(!Thread.currentThread().isInterrupted()) {
                try {
                    // The limit is checked before take(), so the worker can block in take() with
                    // up to 9 commands pending. With 10 pending, it sleeps 100 ms and checks again
                    // until a result or checkTimeouts frees a slot.
                    if(pendingCommands.size() < 10) {
                        AtCommand cmd = commandQueue.take();
                        sendCommand(cmd);
                        // A command with input (CMGS, UPDATE) keeps the port until its result: the
                        // modem takes what follows its "> " prompt as that input.
                        while (cmd.extra != null && pendingCommands.containsKey(cmd.commandId)) Thread.sleep(10);
                    } else {
                        // The 100 ms sleep keeps the loop from spinning while the limit is
                        // reached.
                        Thread.sleep(100); // Wait when if there are too many pending commands
                    }
                } catch(InterruptedException e) {
                    Log.i(TAG, "Command processor interrupted");
                    // The interrupt flag is set again before leaving, so the executor thread still
                    // sees that it was interrupted. An interrupt during take() or either sleep
                    // lands here.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        });
    }
    
    /**
     * Expires pending commands whose age exceeds their own timeout. For example, with timeout 5000
     * and timestamp set at send, the command is removed about 5–6 s later, since the check runs
     * once a second, and onTimeout is posted. processLine resets timestamp after writing input
     * data, so the clock restarts at that point.
     */
    public final void checkTimeouts() {
        final long now=System.currentTimeMillis();
        List<AtCommand> toRemove;
        synchronized (pendingCommands){
            toRemove = new ArrayList<>();
            for(AtCommand cmd :pendingCommands.values()){
                // Commands already marked COMPLETED or ERROR are in the middle of their own
                // removal and must not also get a timeout notice.
                if (cmd.state == AtCommandState.COMPLETED
                        || cmd.state == AtCommandState.ERROR) {
                    continue;
                }
                // The comparison is strict. A command exactly timeout ms old survives this run and
                // is caught by the next one.
                if(now - cmd.timestamp>cmd.timeout){
                    toRemove.add(cmd);
                }
            }
            // Entries are removed only after the scan finishes, so the loop over values() never
            // sees its own removals.
            for(AtCommand cmd:toRemove){
                pendingCommands.remove(cmd.commandId);
                // Commands without a callback are simply dropped.
                scheduleTimeoutNotice(cmd);
            }
        }
    }

    /**
     * Report error with CME/CMS error code translation
     */
    public final void reportError(AtCommand cmd, String rawError) {
        // Try to parse CME Error
        if (rawError.contains("+CME ERROR:")) {
            // code keeps -1 only if the marker is not found after the contains() check, so the
            // normal path always parses a number.
            int code = -1;
            int index = rawError.indexOf("+CME ERROR:");
            if (index >= 0) {
                // The code is the text after the marker. "+CME ERROR: 10" gives "10", then code
                // 10, then CmeCmsErrors.cmeErrorMessage(10). "+CME ERROR: SIM busy" fails to
                // parse, so "SIM busy" is posted as is. "+CME ERROR:" with nothing after it posts
                // the whole raw line.
                String numStr = rawError.substring(index + "+CME ERROR:".length()).trim();
                try {
                    code = Integer.parseInt(numStr);
                } catch (NumberFormatException e) {
                    postError(cmd, numStr.isEmpty() ? rawError : numStr); // fallback to raw
                    return;
                }
            }
            // The posted text is whatever CmeCmsErrors maps the code to.
            String message = CmeCmsErrors.cmeErrorMessage(code);
            postError(cmd, message);
            return;
        }
        // Try to parse CMS Error
        if (rawError.contains("+CMS ERROR:")) {
            int code = -1;
            int index = rawError.indexOf("+CMS ERROR:");
            if (index >= 0) {
                // Same rules as the CME branch, using the CMS table. CME is tested first, so a
                // line that contains both markers is treated as CME.
                String numStr = rawError.substring(index + "+CMS ERROR:".length()).trim();
                try {
                    code = Integer.parseInt(numStr);
                } catch (NumberFormatException e) {
                    postError(cmd, numStr.isEmpty() ? rawError : numStr); // fallback to raw
                    return;
                }
            }
            String message = CmeCmsErrors.cmsErrorMessage(code);
            postError(cmd, message);
            return;
        }
        // Fallback for standard ERROR
        String generic = rawError.equalsIgnoreCase("ERROR") ? "Generic error" : "Unknown error";
        // Only exactly "ERROR", ignoring case, gives "Generic error". Any other text, such as
        // "ERROR 5", gives "Unknown error".
        postError(cmd, generic);
    }

    // 处理完整的LPAPOSTDATA消息
    public final void handleLpaPostData(String rawLine) {
        // 使用处理URC的方式处理LPAPOSTDATA消息
        List<String> lines = new ArrayList<>();
        // The reassembled line is passed as a one-line list, the same shape handleUnsolicited
        // gives other parsers.
        lines.add(rawLine);
        
        // registerUrcHandlers installs no LPAPOSTDATA parser. Unless a caller registers one,
        // result stays null and the fallback below is used.
        UrcParser parser = urcHandlers.get("LPAPOSTDATA");
        UrcMessage result = null;
        if (parser != null) {
            try {
                result = parser.parse("LPAPOSTDATA", lines);
            } catch (Exception e) {
                StringBuilder error = new StringBuilder("Error handling complete LPAPOSTDATA: ");
                ErrorLogUtils.logError(e,error,TAG);
            }
        }
        
        if (result == null) {
            // When there is no parser or it throws, the raw line is still dispatched, wrapped with
            // type 11, so listeners always receive the message.
            result = new UrcMessage(11, rawLine);
        }
        
        dispatchUrc(result);
    }

    // Public API
    public final void registerUrcHandler(String prefix, UrcParser parser) {
        // A null parser is ignored and any existing entry for the prefix is kept. A null prefix
        // throws NullPointerException from toUpperCase.
        if(parser != null) {
            urcHandlers.put(prefix.toUpperCase(),parser);
        }
    }

    /**
     *
     * @param command command
     * @param isExtended isExtended
     * @param timeout  timeout
     * @param callback callback
     * @param extra extra
     */
    public final void enqueueCommand(
                               String command,
                               boolean isExtended,
                               long timeout,
                               AtCallback callback,String extra) {
        // command is the text after "AT" or "AT+", for example "CSQ" with isExtended true. timeout
        // is in milliseconds. extra is the input written after the "> " prompt. Only null is
        // rejected here; an empty string is queued and sent as a bare "AT" or "AT+".
        if (command == null) throw new IllegalArgumentException("Command cannot be empty");
        final AtCommand cmd = new AtCommand(command, isExtended, timeout, callback, extra);
        try{
            // The queue has no bound, so put() does not wait for space. Only an interrupt makes it
            // fail.
            commandQueue.put(cmd);
        }catch (InterruptedException e) {
            Log.e(TAG, "Failed to enqueue command: " + e.getMessage());
            Thread.currentThread().interrupt();
            // Unlike every other callback path, this error is delivered on the caller's thread,
            // not through mainHandler.
            callback.onError(command, "Failed to enqueue command");
        }
    }

    /**
     * Gives a group of unsolicited lines to the parser for its title, or dispatches the group as
     * unknown. For "+" and "^" lines, the title is the text after the sign up to the first colon
     * or space. Other lines use the whole line as their title. A lone "+CMT" header is held back,
     * and LPAPOSTDATA segments are reassembled instead of being parsed directly.
     */
    public final void handleUnsolicited(List<String> lines) {
        if (lines.isEmpty()) return;
        String firstLine = lines.get(0);
        String title = null;
        if (firstLine.startsWith("+")) {
            int colon = firstLine.indexOf(':');
            int space = firstLine.indexOf(' ');
            // end is the colon when a colon exists and comes before any space; otherwise it is the
            // first space; otherwise -1. "+CMTI: \"SM\",3" has colon 5 and space 6, so the title
            // is "CMTI". "+CSQ" has neither, so the title is "CSQ".
            int end = (colon != -1 && (space == -1 || colon < space)) ? colon :
                    (space != -1 ? space : -1);
            title = end == -1 ? firstLine.substring(1) : firstLine.substring(1, end);
        } else if (firstLine.startsWith("^")) {
            int colon;
            colon = firstLine.indexOf(':');
            int space = firstLine.indexOf(' ');
            int end = (colon != -1 && (space == -1 || colon < space)) ? colon : (space != -1 ? space : -1);
            // Same rule for "^" lines: "^CSIN: 0,0" gives "CSIN".
            title = (end == -1) ? firstLine.substring(1) : firstLine.substring(1, end);
        } else {
            // Bare lines such as "RING" or "NO CARRIER" become the title unchanged, which is why
            // their handlers are registered under those exact words.
            title = firstLine;
        }
        
        // Handle split CMT messages
        if ("CMT".equals(title) && lines.size() == 1) {
            // Cache the header line for later combination
            cachedCmtHeader = firstLine;
            // A header that arrives with no data line after it is kept for onDataReceived to join
            // to the next buffer. A second lone header replaces the first one.
            cachedCmtTime = System.currentTimeMillis();
            Log.d(TAG, "Cached CMT header: " + firstLine);
            // Nothing is dispatched for the header by itself.
            return; // Don't process yet, wait for data
        }
        
        // 特殊处理LPAPOSTDATA消息
        if ("LPAPOSTDATA".equals(title)) {
            try {
                // The expected form is "+LPAPOSTDATA: <n>,<total>,<data>". Splitting at the first
                // colon keeps any colons inside the data.
                String[] parts = firstLine.split(":",2);
                if (parts.length < 2) {
                    Log.e(TAG, "Invalid LPAPOSTDATA format: " + firstLine);
                    return;
                }
                
                String content = parts[1].trim();
                // The limit of 3 keeps commas inside the data in the third field.
                String[] contentParts = content.split(",", 3);
                // A line with fewer than three fields is not a segment and is handled as one
                // complete message.
                if (contentParts.length < 3) {
                    Log.e(TAG, "Invalid LPAPOSTDATA content format: " + content);
                    // 作为完整消息处理
                    handleLpaPostData(firstLine);
                    return;
                }

                // Non-numeric numbers throw NumberFormatException, and the catch below treats the
                // line as a complete message.
                int segmentNum = Integer.parseInt(contentParts[0].trim());
                int totalSegments = Integer.parseInt(contentParts[1].trim());
                String segmentData = contentParts[2].trim();

                
                Log.d(TAG, String.format("LPAPOSTDATA segment: %d/%d, data length: %d", 
                    segmentNum, totalSegments, segmentData.length()));

                // 检查缓存超时（30秒）
                long now = System.currentTimeMillis();
                // A sequence started more than 30 s ago is discarded before the current segment is
                // stored. The current segment then starts a new sequence.
                if (segmentStartTime > 0 && now - segmentStartTime > 30000) {
                    Log.w(TAG, "LPAPOSTDATA cache timeout, clearing cache");
                    segmentBuffer.clear();
                    expectedSegments = 0;
                    segmentStartTime = 0;
                }

                // 检查是否是新的消息序列
                if (expectedSegments == 0) {
                    // The first segment after a reset fixes the expected total and starts the 30 s
                    // timer.
                    expectedSegments = totalSegments;
                    segmentStartTime = now;
                } else if (expectedSegments != totalSegments) {
                    // A different total means a new sequence, so all earlier segments are dropped.
                    Log.w(TAG, "LPAPOSTDATA total segments mismatch, clearing cache");
                    segmentBuffer.clear();
                    expectedSegments = totalSegments;
                    segmentStartTime = now;
                }

                // 缓存分段
                segmentBuffer.put(segmentNum, segmentData);

                // 检查是否已收到所有分段
                if (segmentBuffer.size() == totalSegments) {
                    // 重建完整消息
                    StringBuilder completeData = new StringBuilder();
                    // Reassembly starts once the number of stored segments equals the total.
                    // Segments may arrive in any order. A repeated number overwrites the earlier
                    // text and does not raise the count. With total 3 and segments 2, 1, 3, the
                    // data is d1+d2+d3. If the stored numbers are 0, 1 and 2, the count reaches 3
                    // but segment 3 is missing, so the cache is cleared and nothing is dispatched.
                    for (int i = 1; i <= totalSegments; i++) {
                        String segment = segmentBuffer.get(i);
                        if (segment != null) {
                            completeData.append(segment);
                        } else {
                            Log.e(TAG, "Missing LPAPOSTDATA segment: " + i);
                            segmentBuffer.clear();
                            expectedSegments = 0;
                            segmentStartTime = 0;
                            return;
                        }
                    }

                    // 创建完整的LPAPOSTDATA消息
                    String completeMessage = "+LPAPOSTDATA: " + completeData.toString();
                    // The rebuilt line has the same "+LPAPOSTDATA: " form as a single unsegmented
                    // message.
                    Log.d(TAG, "LPAPOSTDATA complete, total length: " + completeData.length());

                    // 清理缓存
                    segmentBuffer.clear();
                    // The state is reset before dispatch, so a segment that arrives during
                    // handling starts a fresh sequence.
                    expectedSegments = 0;
                    segmentStartTime = 0;

                    // 处理完整消息
                    handleLpaPostData(completeMessage);
                } else {
                    Log.d(TAG, String.format("LPAPOSTDATA waiting for more segments: %d/%d", 
                        segmentBuffer.size(), totalSegments));
                }
            } catch (NumberFormatException e) {
                // The line goes on as a complete message instead of being lost.
                Log.e(TAG, "Failed to parse LPAPOSTDATA segment number: " + firstLine, e);
                // 作为完整消息处理
                handleLpaPostData(firstLine);
            } catch (Exception e) {
                // Any other failure is only logged, and nothing is dispatched for this line.
                Log.e(TAG, "Error handling LPAPOSTDATA segment: " + firstLine, e);
            }
            // LPAPOSTDATA lines never reach the generic parser lookup below.
            return; // 已处理
        }
        
        // 检查URC是否被处理
        UrcParser parser = null;
        if (title != null) {
            // The title is uppercased to match the uppercase keys set by registerUrcHandler.
            parser = urcHandlers.get(title.toUpperCase());
        }
        UrcMessage result = null;
        if (parser != null) {
            try {
                // The parser gets the original title and every line of the group, not just the
                // first.
                result = parser.parse(title, lines);
            } catch (Exception e) {

                StringBuilder error = new StringBuilder("Error handling URC ").append(title).append(": ");
                ErrorLogUtils.logError(e,error,TAG);
            }
        }
        //统一URC回调
        if (result == null) {
            // Titles without a parser, such as BUSY, CONNECT or NO ANSWER, and parsers that threw,
            // are dispatched as TYPE_UNKNOWN with the list text, for example "[BUSY]".
            result = new UrcMessage(UrcMessage.TYPE_UNKNOWN, lines.toString());
        }
        dispatchUrc(result);
    }

    /**
    * Schedule a timeout notice on the main handler.
    *
    * @param cmd Command that timed out.
    */
    public final void scheduleTimeoutNotice(AtCommand cmd) {
        // Commands without a callback get no notice.
        if (cmd.callback != null) {
            mainHandler.post(() -> notifyTimeout(cmd));
        }
    }

    /**
     * Called on the main thread through the post above.
     */
    public static void notifyTimeout(AtCommand cmd) {
        cmd.callback.onTimeout(cmd.command);
    }

    // Step 4: dispatch URC results to listeners on the main thread
    public final void dispatchUrc(UrcMessage result) {
      // Each listener receives the same UrcMessage. An exception in one listener is logged, and
      // the listeners after it are still called.
      mainHandler.post(() -> {
         for (UrcMessageListener l : urcListeners) {
            try { l.onUrc(result); } catch (Exception e) {
               StringBuilder error = new StringBuilder("UrcListener error: ");
               ErrorLogUtils.logError(e,error,TAG);
            }
         }
      });
    }

    /**
     * Step 1: receive raw buffer and normalize lines
     * @param rawBuffer raw text received from the modem
     */
    public final void onDataReceived(String rawBuffer) {
        // Whitespace-only buffers are ignored. A null buffer throws NullPointerException.
        if(rawBuffer.trim().isEmpty())return;
        Log.d(TAG, "Received: " + rawBuffer);
        
        // Split buffer by CRLF
        String[] lines = rawBuffer.split("\r\n");
        // Each CRLF piece is trimmed and blank pieces are dropped. "\r\n+CSQ: 20,99\r\n\r\nOK\r\n"
        // becomes ["+CSQ: 20,99", "OK"].
        List<String> normalized = new ArrayList<>();
        for (String r : lines) {
            String trimmed = r.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            normalized.add(trimmed);
        }
        
        // Combine with cached CMT header if needed
        if (cachedCmtHeader != null && !normalized.isEmpty()) {
            // Only a buffer whose first line is not URC-shaped counts as the body of the cached
            // header. A URC-shaped first line leaves the header cached for a later buffer.
            String firstLine = normalized.get(0);
            // Check if this looks like continuation data (not a URC line)
            if (!URC_PATTERN.matcher(firstLine).matches()) {
                // The delay is measured from the moment handleUnsolicited cached the header.
                long timeSinceHeader = System.currentTimeMillis() - cachedCmtTime;
                // For example, a header cached 1200 ms earlier is joined, and handleUnsolicited
                // then receives the header and the body together, which it passes to the CMT
                // parser.
                if (timeSinceHeader < 3000) { // 3 second timeout
                    // Combine header with this data
                    List<String> combined = new ArrayList<>();
                    combined.add(cachedCmtHeader);
                    combined.addAll(normalized);
                    normalized = combined;
                    cachedCmtHeader = null;
                } else {
                    // Timeout, clear cache
                    cachedCmtHeader = null;
                }
            }
        }
        
        // Proceed to segmentation
        routeLines(normalized);
    }

    /**
     * Step 2: segment normalized list into unsolicited, pending command, or intermediate and trigger routeLines
     * @param lines normalized lines
     */
    public final void routeLines(List<String> lines) {
        // An empty list ends the recursive calls below.
        if (lines.isEmpty()) return;

        // hasAtCmd becomes true when a pending command of a known kind claims the first line as
        // its reply. Such replies, for example "+CPIN: READY" or "+CSQ: 20,99", match URC_PATTERN
        // and would otherwise be sent to handleUnsolicited.
        boolean hasAtCmd = false;
        if (!lines.isEmpty()) {
            // Only the first line decides whether the whole list goes to processLine.
            String current = lines.get(0).trim();
            // A pending command of a known kind claims the lines when the first one is its response
            for (AtCommand cmd : pendingCommands.values()) {
                // Any pending command whose text starts with "^CSTR" claims a first line that
                // starts with "^CSTR:".
                if (cmd.command.startsWith("^CSTR") && current.startsWith("^CSTR:")) {
                    Log.d(TAG, "Found pending ^CSTR command for response: " + cmd.command);
                    hasAtCmd = true;
                    break;
                }
                // 对+CPIN命令的特殊处理
                else if (cmd.command.equalsIgnoreCase("CPIN?") && cmd.extended) {
                    // +CPIN查询命令的响应通常是"+CPIN: READY"或"+CPIN: SIM PIN"
                    String line = lines.get(0).trim();
                    // For an extended "CPIN?", the list is claimed by its reply or by either error
                    // form.
                    if (line.startsWith("+CPIN:") || line.startsWith("+CME ERROR:") || line.equalsIgnoreCase("ERROR")) {
                        hasAtCmd = true;
                    }
                    // The loop stops at the first claim. Otherwise it goes on to the next pending
                    // command.
                    if (hasAtCmd) break;
                }
                // 对+CLCK命令的特殊处理
                else if (cmd.command.startsWith("CLCK") && cmd.extended) {
                    // +CLCK命令的响应通常是"+CLCK: 1"或"+CLCK: 0"
                    String line = lines.get(0).trim();
                    // For extended "CLCK…" commands, the "+CLCK:" reply or an error claims the
                    // list.
                    if (line.startsWith("+CLCK:") || line.startsWith("+CME ERROR:") || line.equalsIgnoreCase("ERROR")) {
                        hasAtCmd = true;
                    }
                    if (hasAtCmd) break;
                }
                // 对+CNUM命令的特殊处理
                else if (cmd.command.startsWith("CNUM") && cmd.extended) {
                    // +CNUM命令的响应通常是"+CNUM: ,"number",type"
                    String line = lines.get(0).trim();
                    // For CNUM only the reply line claims the list. An error line is still reached
                    // through the unclaimed path, because it does not match URC_PATTERN.
                    if (line.startsWith("+CNUM:")) {
                        hasAtCmd = true;
                    }
                    if (hasAtCmd) break;
                }
                else if (cmd.command.startsWith("CPINR") && cmd.extended) {
                    // +CPINR命令的响应通常是"+CPINR: "SIM PIN",4"
                    String line = lines.get(0).trim();
                    // For CPINR, only "+CPINR:" lines claim the list.
                    if (line.startsWith("+CPINR:")) {
                        hasAtCmd = true;
                    }
                    if (hasAtCmd) break;
                }
                else if (cmd.command.startsWith("CGSN") && cmd.extended) {
                    // regionMatches with ignoreCase true accepts "+CGSN:" in any case. Its length
                    // of 6 covers the whole prefix.
                    if (current.regionMatches(true, 0, "+CGSN:", 0, 6)
                            || current.startsWith("+CME ERROR:")
                            || current.equalsIgnoreCase("ERROR")) {
                        hasAtCmd = true;
                    }
                    if (hasAtCmd) break;
                }
                else if (cmd.command.equalsIgnoreCase("CSQ") && cmd.extended) {
                    // The same case-insensitive test for "+CSQ:", with its length of 5.
                    if (current.regionMatches(true, 0, "+CSQ:", 0, 5)
                            || current.startsWith("+CME ERROR:")
                            || current.equalsIgnoreCase("ERROR")) {
                        hasAtCmd = true;
                    }
                    if (hasAtCmd) break;
                }
                else if (cmd.command.equalsIgnoreCase("URDL?") && cmd.extended) {
                    // For "URDL?", "+URDL:" in any case or an error claims the list.
                    if (current.regionMatches(true, 0, "+URDL:", 0, 6)
                            || current.startsWith("+CME ERROR:")
                            || current.equalsIgnoreCase("ERROR")) {
                        hasAtCmd = true;
                    }
                    if (hasAtCmd) break;
                }
            }
        }
        // The list is not claimed, so its first URC-shaped line decides how it is split.
        if (!hasAtCmd) {
            int urcIndex = -1;
            for (int i = 0; i < lines.size(); i++) {
                String l = lines.get(i);
                if (URC_PATTERN.matcher(l).matches()) {
                    urcIndex = i;
                    break;
                }
            }
            // The URC takes the non-URC lines that follow it, up to the next URC-shaped line.
            // ["+CMTI: \"SM\",3", "+CEREG: 1"] is handled as two groups, one per call.
            if (urcIndex == 0) {
                // The first line is a URC: handle it together with its following data lines up to the next URC
                int urcEndIndex = 1;
                if (!lines.isEmpty()) {
                    while (urcEndIndex < lines.size()) {
                        String l = lines.get(urcEndIndex);
                        if (URC_PATTERN.matcher(l).matches()) {
                            break;
                        }
                        urcEndIndex++;
                    }
                } else {
                    urcEndIndex = 0;
                }
                // subList returns views of the list, and each remaining part is routed again by
                // recursion, so each URC group in a buffer adds one level of calls.
                List<String> uns = lines.subList(0, urcEndIndex);
                handleUnsolicited(uns);
                List<String> remaining = lines.subList(urcEndIndex, lines.size());
                routeLines(remaining);
                return;
            } else if (urcIndex > 0) {
                // Lines before the first URC are command responses; the lines from the URC on are routed again
                List<String> urcs = lines.subList(0, urcIndex);
                // ["OK", "+CEREG: 1"] sends "OK" to processLine, where it can complete a pending
                // command, and then routes "+CEREG: 1" again. On that call a pending command gets
                // another chance to claim it.
                List<String> rest = lines.subList(urcIndex, lines.size());
                for (String s : urcs) {
                   processLine(s);   // 逐条投递响应行
                }
                Log.d(TAG, "URC and RESPONSE......");
                routeLines(rest);
                return;
            }
            // No URCs: every line is a command response; a stray ERROR with no pending command is reported as a dial error
            for (String line : lines) {
                // The test trims the line and ignores case, so " error " counts as ERROR.
                boolean isError = line != null && "ERROR".equalsIgnoreCase(line.trim());
                if (isError) {
                    boolean hasPendingAtCmd = false;
                    for (AtCommand cmd : pendingCommands.values()) {
                        // Only commands in one of these four states count as waiting. A command
                        // marked COMPLETED or ERROR does not.
                        if (cmd.state == AtCommandState.WAITING_ECHO
                                || cmd.state == AtCommandState.WAITING_PROMPT
                                || cmd.state == AtCommandState.WAITING_FINAL
                                || cmd.state == AtCommandState.RESP_DATA) {
                            hasPendingAtCmd = true;
                            break;
                        }
                    }
                    if (!hasPendingAtCmd) {
                        Log.d(TAG, "Unsolicited ERROR (no pending AT), notify DIAL_ERROR");
                        // With no command waiting, a bare ERROR is dispatched to listeners as
                        // TYPE_DIAL_ERROR and is not passed to processLine.
                        dispatchUrc(new UrcMessage(UrcMessage.TYPE_DIAL_ERROR, "ERROR"));
                        continue;
                    }
                }
                processLine(line);
            }
            return;
        }
        // The lines belong to a pending command
        for (String line : lines) {
            // Every line of a claimed list goes to processLine, including any later URC-shaped
            // lines, because the list is not split here.
            processLine(line);
        }
    }


    /**
     * Publish the next queued response line to responseEvents
     */
    public final void drainResponseQueue() {
        // Each call publishes one line, and processLine posts one call per line it queues, so each
        // queued line is published exactly once.
        String resp = responseQueue.poll();
        if (resp != null) {
            // setValue is called directly because drainResponseQueue runs on the main thread,
            // where it is posted.
            responseEvents.setValue(resp);
        }
    }

    /**
     * Formats, logs and writes one command, and registers it as pending before the bytes go out.
     */
    public final void sendCommand(AtCommand cmd) {
        try {
            // "CSQ" with extended set becomes "AT+CSQ". "E0" without it becomes "ATE0".
            // processLine compares the echo against this same text.
            final String actualCommand = cmd.extended ? ( "AT+" + cmd.command) : ("AT" + cmd.command);
            // The bytes include CRLF, which ends the command line for the modem.
            byte[] crlf = (actualCommand + "\r\n").getBytes(StandardCharsets.UTF_8);
            Log.d(TAG, "Sending: " + actualCommand);
            if (actualCommand != null) {
                AtCommandLogFileWriter writer;
                // Only the session reference is read under AtCommandLog.LOCK, and the file write
                // happens outside the lock. With no open session, nothing is written to the log
                // file.
                synchronized (AtCommandLog.LOCK) {
                    writer = AtCommandLog.session;
                }
                if (writer != null) {
                    writer.write("TX>", actualCommand.concat("\r\n"));
                }
            }
            // A command becomes pending just before the write. If the write throws, it is
            // removed again and only the error is posted.
            cmd.timestamp = System.currentTimeMillis();
            // The timestamp set just before this starts the timeout clock that checkTimeouts
            // compares against.
            pendingCommands.put(cmd.commandId, cmd);
            transport.write(crlf);
        } catch(Exception e) {
            pendingCommands.remove(cmd.commandId);
            Log.e(TAG, "Failed to send command: " + e.getMessage());
            // The error text is "Send failed: " followed by the exception message.
            postError(cmd, "Send failed: " + e.getMessage());
        }
    }
    
    /**
     * No callback means the error is only logged by the caller.
     */
    public final void postError(AtCommand command, String error) {
        if(command.callback != null) {
            mainHandler.post(() -> notifyError(command, error));
        }
    }

    /**
     * Runs on the main thread through the post above.
     */
    public static void notifyError(AtCommand command, String error) {
        command.callback.onError(command.command, error);
    }

    /**
     * Step 3: handle each line according to state machine
     * @param line
     */
    public final void processLine(String line) {
        // Add line to response queue for processing on the main thread
        responseQueue.offer(line);
        // Every line is queued for responseEvents, whether or not a command consumes it. The drain
        // runs about 10 ms later on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(this::drainResponseQueue, 10);

        // Find the command that is currently being processed
        for (Iterator<Map.Entry<String, AtCommand>> it = pendingCommands.entrySet().iterator();
             it.hasNext(); ) {
            // The pending commands are tried in turn. The first one whose state handling consumes
            // the line returns at once. A line that none of them consumes reaches only
            // responseEvents.
            AtCommand cmd = it.next().getValue();

                Log.d(TAG, "[" + cmd.command + "] Checking command, state: " +
                        AtCommandState.stateName(cmd.state));
            // Check for command echo
            if(cmd.state ==AtCommandState.WAITING_ECHO){
                // The echo is the same text sendCommand wrote, compared ignoring case, so "at+csq"
                // matches "AT+CSQ". Until the echo arrives, other lines pass this command by.
                String echo = cmd.extended ?("AT+" + cmd.command) : ("AT" + cmd.command);
                if(line.equalsIgnoreCase(echo)){
                    cmd.state = AtCommandState.WAITING_PROMPT;
                    return;
                }
            }
            if(cmd.state == AtCommandState.WAITING_PROMPT){
                // The input prompt means the modem now waits for the command's input.
                if (line.equals(">") || line.equals("> ")) {
                    Log.d(TAG, "Received input prompt, sending data");
                    // Send data to modem in raw data mode
                    cmd.state = AtCommandState.RESP_DATA;
                    try {
                        String fullCommand = cmd.command;
                            Log.d(TAG, "Sending command: " + fullCommand);
                        if (cmd.extra != null) {
                            // CMGS input is written as UTF-8 text followed by Ctrl-Z (0x1A), which
                            // ends the message input.
                            if(fullCommand.startsWith("CMGS")){
                                byte[] data = cmd.extra.getBytes(StandardCharsets.UTF_8);
                                transport.write(data);
                                Log.d(TAG, "Sent input data: " + cmd.extra);
                                byte[] endMarker = "\u001a".getBytes();
                                transport.write(endMarker);
                                Log.d(TAG, "Sent end marker: " + "\u001A");
                            }else if (fullCommand.startsWith("UPDATE") || fullCommand.startsWith("GTAPPOTA")) {
                                // UPDATE and GTAPPOTA input is hex text decoded to raw bytes. A
                                // null or empty result throws, and the catch below removes the
                                // command and posts the error. For other commands the extra is not
                                // written.
                                byte[] bin = HexUtils.fromHex(cmd.extra);
                                if (bin == null || bin.length == 0) {
                                    throw new IllegalStateException("FOTA binary payload empty");
                                }
                                transport.write(bin);
                                Log.d(TAG, "Sent binary input data, length=" + bin.length);

                            }
                        }
                        // The command returns to WAITING_PROMPT with a fresh timestamp, so the
                        // timeout restarts after the payload and the final result is handled by
                        // the checks below.
                        cmd.state = AtCommandState.WAITING_PROMPT;
                            cmd.timestamp = System.currentTimeMillis();
                    } catch (Exception e) {
                        // Removing through the entry-set iterator deletes the map entry. That also
                        // ends the worker's wait for this command.
                        it.remove();
                            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                            Log.e(TAG, "Failed to send input data", e);
                            postError(cmd, "Failed to send input data: " + msg);
                        return;
                    }
                    return;
                }

                // Handle FOTA update success
                if ("FOTA_UPDATE_SUCCESS".equalsIgnoreCase(line.trim())) {
                    // This word ends the command like OK, and the word itself is passed on as the
                    // final line.
                    cmd.state = AtCommandState.COMPLETED;
                    it.remove();
                    Log.d(TAG,"Final , FOTA_UPDATE_SUCCESS");
                    completeCommand(cmd, line);  // 传递 "FOTA_UPDATE_SUCCESS"
                    return;
                }

                // The callback gets the collected lines plus "OK". For CSQ, receiving "+CSQ:
                // 20,99" and then "OK" yields ["+CSQ: 20,99", "OK"].
                if(line.equalsIgnoreCase("OK")){
                    cmd.state = AtCommandState.COMPLETED;
                    it.remove();
                    Log.d(TAG,"Final , OK.....");
                    completeCommand(cmd,line);
                    return;
                }
                // Each of the three error forms ends the command, and reportError turns the line
                // into readable text.
                String errorLine = line.trim();
                if (errorLine.equalsIgnoreCase("ERROR")
                        || errorLine.startsWith("+CME ERROR:")
                        || errorLine.startsWith("+CMS ERROR:")) {
                    cmd.state=AtCommandState.ERROR;
                    it.remove();
                    reportError(cmd, line);
                    Log.d(TAG,"Final , ERROR.....");
                    return;
                }

                // For extended commands, each "+" line is collected. A line ending in "> " leaves
                // the state at WAITING_PROMPT, so a later prompt can still be answered.
                if(line.startsWith("+") && cmd.extended){
                    // 所有 +xxx: 同步响应都收集，并进入 WAITING_FINAL
                    cmd.responseLines.add(line);
                    if (!line.endsWith("> ")) {
                        cmd.state = AtCommandState.WAITING_FINAL;
                        return;
                    }
                    return;
                } else if (line.startsWith("^CSTR:")) {
                    cmd.responseLines.add(line);
                    cmd.state = AtCommandState.WAITING_FINAL;
                    return;
                }else if (line.trim().startsWith("PROFILE INFO:")) {
                    // 针对 URDL? 响应，进入 WAITING_FINAL 并收集数据
                    cmd.responseLines.add(line);
                    // Lines starting with "PROFILE INFO:" are collected, and the command then
                    // waits for its final result.
                    cmd.state = AtCommandState.WAITING_FINAL;
                    Log.d(TAG,"Received PROFILE INFO:, switching to WAITING_FINAL state");
                    return;
                } else if (cmd.command.contains("CALLCONTROLAUTH")) {
                    // While the command text contains CALLCONTROLAUTH, each line is collected
                    // before any URC test.
                    cmd.responseLines.add(line);
                    cmd.state = AtCommandState.WAITING_FINAL;
                    Log.d(TAG,"Received CALLCONTROLAUTH response, switching to WAITING_FINAL state");
                    return;
                } else {
                    // 检查是否是URC，如果不是URC则进入WAITING_FINAL状态
                    if (!URC_PATTERN.matcher(line).matches()) {
                        // A bare data line, such as a plain serial number, is collected. A
                        // URC-shaped line is not consumed here, so the next pending command gets
                        // it.
                        cmd.responseLines.add(line);
                        cmd.state = AtCommandState.WAITING_FINAL;
                        Log.d(TAG,"Received plain data line, switching to WAITING_FINAL: " + line);
                        return;
                    }
                }
            }

            // 等待最终结果码
            if (cmd.state == AtCommandState.WAITING_FINAL) {
                // In WAITING_FINAL, either success word ends the command with all collected lines.
                if (line.equalsIgnoreCase("OK") || "FOTA_UPDATE_SUCCESS".equalsIgnoreCase(line.trim())) {
                    it.remove();
                    completeCommand(cmd,line);
                    Log.d(TAG,"Final , OK.....");
                    return;
                }
                String errorTrim = line.trim();
                // CME and CMS errors end the command the same way as in WAITING_PROMPT.
                if (errorTrim.startsWith("+CME ERROR:") || errorTrim.startsWith("+CMS ERROR:")) {
                    cmd.state=AtCommandState.ERROR;
                    it.remove();
                    reportError(cmd, line);
                    Log.d(TAG,"Final , ERROR.....");
                    return;
                }
                // A bare ERROR ends the command too, and reportError maps it to "Generic error".
                if (errorTrim.equalsIgnoreCase("ERROR")) {
                    cmd.state=AtCommandState.ERROR;
                    it.remove();
                    reportError(cmd, line);
                    Log.d(TAG,"Final , ERROR.....");
                    return;
                }
                
                // 特殊处理+CPINR响应
                if (cmd.command.startsWith("CPINR") && line.startsWith("+CPINR:")) {
                    // "+CPINR:" lines match URC_PATTERN, so without this check every line after
                    // the first would skip the collector below. With it, all of them are gathered.
                    cmd.responseLines.add(line);
                    Log.d(TAG,"Collecting CPINR line in WAITING_FINAL: " + line);
                    return;
                }
                
                // 收集非URC行作为命令响应数据
                if (!URC_PATTERN.matcher(line).matches()) {
                    // A URC-shaped line is not taken. It is left for any other pending command.
                    cmd.responseLines.add(line);
                    Log.d(TAG,"Collecting response line in WAITING_FINAL: " + line);
                    return;
                }
            }
        }
    
    }


    /**
     * CSIN URC parser
     */
    public final UrcMessage parseCsin(String pref, List<String> lines) {
        // Turns a CSIN line into "dataLen|type|data", typed by its command number.
        Log.d(TAG, "CSIN URC received: " + lines);
        
        // Format: ^CSIN: <dataLen>,<type>[,"<data>"]
        
        String line = lines.get(0);
        // A CSIN line has the form <dataLen>,<type>, optionally followed by ,"<data>".
        try {
            // Extract the parameters from the line
            String payload = line;
            // handleUnsolicited passes the full line, so the "^CSIN:" prefix is removed here when
            // present.
            if (line.startsWith("^CSIN:")) {
                payload = line.substring("^CSIN:".length()).trim();
            }

            // Try to match the form without data field
            Pattern simplePattern = Pattern.compile("^(\\d+)\\s*,\\s*(\\d+)$");
            // The two-number form returns early only for "0,0". Something like "5,34" does not
            // match the quoted pattern below either, so it ends as TYPE_UNKNOWN.
            Matcher simpleMatcher = simplePattern.matcher(payload);
            
            if (simpleMatcher.find()) {
                int dataLen = Integer.parseInt(simpleMatcher.group(1), 10);
                int commandType = Integer.parseInt(simpleMatcher.group(2), 10);
                
                // Check if this is a session end case (both values are 0)
                if (dataLen == 0 && commandType == 0) {
                    Log.d(TAG, "CSIN session ended: dataLen=0, type=0");
                    // The session-end message has an empty data field: "0|0|".
                    String message = dataLen + "|" + commandType + "|"; // data字段为空
                    return new UrcMessage(UrcMessage.TYPE_CSIN, message);
                }
            }
            
            // Try to match the form with data field
            Pattern pattern = Pattern.compile("^(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*\"([^\"]*)\"$");
            // The data must be quoted and contain no quote. "^CSIN: 12,35,\"ABCD\"" gives dataLen
            // 12, type 35 and message "12|35|ABCD". dataLen is not checked against the data
            // length.
            Matcher matcher = pattern.matcher(payload);
            
            if (matcher.find()) {
                int dataLen = Integer.parseInt(matcher.group(1), 10);
                int commandType = Integer.parseInt(matcher.group(2), 10);
                String data = matcher.group(3);
                
                Log.d(TAG, String.format("CSIN parsed: dataLen=%d, type=%d(0x%02X), data=%s", dataLen, commandType, commandType, data));
                
                // 直接传递解析后的数据，不包装成PDU格式
                // 格式: "dataLen|type|data"
                String message = dataLen + "|" + commandType + "|" + data;
                
                // Types are compared as numbers, so the decimal text "35" equals 0x23 and maps to
                // TYPE_CSIN_EAB.
                if (commandType == 0x23) {
                    return new UrcMessage(UrcMessage.TYPE_CSIN_EAB, message);
                } else if (commandType == 0x22) {
                    return new UrcMessage(UrcMessage.TYPE_CSIN_STK, message);
                } else if (commandType == 0x21) {
                    return new UrcMessage(UrcMessage.TYPE_CSIN_STK_SETUP, message);
                } else if (commandType == 0x25) {
                    return new UrcMessage(UrcMessage.TYPE_CSIN_SMSPP, message);
                } else if (commandType == 0x20) {
                    return new UrcMessage(UrcMessage.TYPE_CSIN_END_SESSION, message);
                } else if (commandType == 0x13) {
                    return new UrcMessage(UrcMessage.TYPE_CSIN_CAT_MENU, message);
                } else {
                    // Other types are reported as unknown
                    Log.d(TAG, "CSIN type not handled: " + commandType);
                    // An unlisted type keeps the same "dataLen|type|data" message but is typed
                    // TYPE_UNKNOWN.
                    return new UrcMessage(UrcMessage.TYPE_UNKNOWN, message);
                }
            } else {
                Log.w(TAG, "Failed to parse CSIN format: " + payload);
                // Text that fits neither form is passed on without its "^CSIN:" prefix.
                return new UrcMessage(UrcMessage.TYPE_UNKNOWN, payload);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing CSIN response: " + e.getMessage(), e);
            // A number too large for int, such as "99999999999,1", throws NumberFormatException
            // here, and the full line is passed on as TYPE_UNKNOWN.
            return new UrcMessage(UrcMessage.TYPE_UNKNOWN, line);
        }
    }

    /**
     * Finalize a command that has completed its response
     */
    public final void completeCommand(AtCommand command, String finalLine) {
        // Without a callback, nothing is reported.
        if (command.callback != null) {
            // The copy is taken before posting, so the callback gets the lines as they are now
            // plus the final line.
            List<String> responses = new ArrayList<>(command.responseLines);
            responses.add(finalLine);
            mainHandler.post(() -> notifySuccess(command,responses));
        }
    }

    /**
     * Runs on the main thread through the post above.
     */
    public static void notifySuccess(AtCommand command, List<String> responses) {
        command.callback.onSuccess(command.command, responses);
    }

    // 
    // 注册默认的 UrcHandler
    // 
    public final void registerUrcHandlers() {
        // 默认的 +RING 处理器
        registerUrcHandler("RING", (pref, lines) -> new UrcMessage(UrcMessage.TYPE_RING, ""));

        // 默认的 +CMTI 处理器
        registerUrcHandler("CMTI", (pref, lines) -> {

            // The CMTI result is the trimmed text after the first colon. "+CMTI: \"SM\",3" gives
            // "\"SM\",3", with type 4.
            String[] parts = lines.get(0).split(":", 2);
            String info = parts.length > 1 ? parts[1].trim() : "";
            return new UrcMessage(4, info);
        });

        // 默认的 +CMT 处理器
        registerUrcHandler("CMT", (pref, lines) -> {
            // 第一行为 +CMT 头，其余行为短信内容
            String info = lines.get(0).split(":", 2).length > 1
                    ? lines.get(0).split(":", 2)[1].trim() : "";
            // CMT gives "header|body". The body lines are trimmed and joined with no separator, so
            // ["+CMT: ,24", "AB", "CD"] becomes ",24|ABCD". It shares type 4 with CMTI.
            StringBuilder sb = new StringBuilder();
            // 跳过第一行内容，从第二行开始拼接
            for (int i = 1; i < lines.size(); i++) {
                sb.append(lines.get(i).trim()); // 拼接时trim避免多余空格或换行
            }
            String message = sb.toString();

            return new UrcMessage(4, info + "|" + message);
        });


        // 默认的 +CSSI 处理器 (呼叫相关补充服务)
        registerUrcHandler("CSSI", (pref, lines) -> {
            // CSSI is passed on as the trimmed text after the first colon.
            String[] parts = lines.get(0).split(":", 2);
            String info = parts.length > 1 ? parts[1].trim() : "";
            return new UrcMessage(UrcMessage.TYPE_CSSI, info);
        });

        // 默认的 +CEREG 处理器 (EPS 网络注册状态)
        registerUrcHandler("CEREG", (pref, lines) -> {
            // CEREG uses the same colon split.
            String[] parts = lines.get(0).split(":", 2);
            String info = parts.length > 1 ? parts[1].trim() : "";
            return new UrcMessage(UrcMessage.TYPE_CEREG, info);
        });


       // +CIREG 网络注册状态
        registerUrcHandler("CIREG", (pref,lines)->{
            Log.d(TAG, "CIREG:"+lines);
            // CIREG uses the same colon split.
            String[] parts = lines.get(0).split(":",2);
            String info = parts.length>1?parts[1].trim():"";
            return new UrcMessage(UrcMessage.TYPE_CIREG, info);
        });

        // +CIREGU 网络注册状态变化主动上报
        registerUrcHandler("CIREGU", (pref, lines) -> {
            Log.d(TAG, "CIREGU:" + lines);
            String[] parts = lines.get(0).split(":",2);
            // CIREGU is reported with the same type as CIREG.
            String payload = parts[1].trim();
            return new UrcMessage(UrcMessage.TYPE_CIREG, payload);
        });

        registerUrcHandler("CLCC", (pref,lines)->{
            Log.d(TAG, "CLCC:"+lines);
            // CLCC is passed on as the trimmed text after the first colon.
            String[] parts = lines.get(0).split(":",2);
            String info = parts.length>1?parts[1].trim():"";
            return new UrcMessage(UrcMessage.TYPE_CLCC, info);
        });

        registerUrcHandler("CIEV", (pref,lines)->{
            Log.d(TAG, "CIEV:"+lines);
            // CIEV uses the same colon split.
            String[] parts = lines.get(0).split(":",2);
            String info = parts.length>1?parts[1].trim():"";
            return new UrcMessage(UrcMessage.TYPE_CIEV, info);
        });

        registerUrcHandler("CGEV", (pref,lines)->{
            Log.d(TAG, "CGEV:"+lines);
            String[] parts = lines.get(0).split(":",2);
            // Unlike the other handlers, the CGEV text is not trimmed, so its leading space is
            // kept.
            String info = parts.length>1? parts[1] :"";
            return new UrcMessage(UrcMessage.TYPE_CGEV, info);
        });

        // Like RING, this key is a whole-line title, because lines without "+" or "^" use the full
        // line as their title.
        registerUrcHandler("NO CARRIER",(pref,lines)->{
            Log.d(TAG, "NO CARRIER:"+lines);
            return new UrcMessage(UrcMessage.TYPE_NO_CARRIER,"");
        });

        // CSIN lines are parsed by parseCsin.
        registerUrcHandler("CSIN", this::parseCsin);
    }

}
