/*
 * Exercises AtChannel against a simulated modem. Each test builds the channel with a writer that
 * turns bytes written to the port into chunks fed back through onDataReceived, then enqueues
 * commands and reads the text passed to an AtResponseCallback. The cases cover an answer split
 * from or joined with its echo, an answer fed back during the write, a timeout, a CME error,
 * queued commands of other kinds, and an SMS whose PDU and Ctrl-Z follow the prompt. answer polls
 * while running the main looper, and close stops the port executor and both of the channel's
 * executors after each test.
 */
package app.modem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

@RunWith(RobolectricTestRunner.class)
public class AtChannelTest {
    /**
     * A single thread plays the modem's side, so the echo and answer chunks reach the channel off
     * the writing thread and in the order they were scheduled.
     */
    private final ScheduledExecutorService port = Executors.newSingleThreadScheduledExecutor();
    /**
     * Copy-on-write, because the callback can add from another thread while answer reads on the
     * test thread.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private AtChannel channel;

    @After
    public void close() {
        port.shutdownNow();
        // timeoutScheduler and commandExecutor are the channel's own executors; without shutting
        // them down, their threads would outlive the test.
        channel.timeoutScheduler.shutdownNow();
        channel.commandExecutor.shutdownNow();
    }

    @Test
    public void csqLineAndOkInOneChunkAnswerTheCommand() {
        // The echo arrives first as its own chunk, then +CSQ and OK together; the answer joins its
        // lines with a newline and leaves out the blank ones.
        modem(line -> "\r\n+CSQ: 24,99\r\n\r\nOK\r\n");
        channel.enqueueCommand("CSQ", true, 20_000L, new AtResponseCallback(answers::add), null);

        assertEquals("+CSQ: 24,99\nOK", answer(2_000));
    }

    @Test
    public void aCommandWithNoEchoTimesOut() {
        // A null answer makes the modem silent, so not even the echo comes back.
        modem(line -> null);
        // The 500 ms timeout falls well inside the 3 s wait, so the callback gets "CSQtimeout",
        // the command name followed by timeout.
        channel.enqueueCommand("CSQ", true, 500L, new AtResponseCallback(answers::add), null);

        assertEquals("CSQtimeout", answer(3_000));
    }

    @Test
    public void aCmeErrorIsAnsweredWithItsText() {
        // No OK follows the error line, so the +CME ERROR line alone ends the command, and code 3
        // is answered with the text shown in the assertion.
        modem(line -> "\r\n+CME ERROR: 3\r\n");
        channel.enqueueCommand("VTS=5", true, 20_000L, new AtResponseCallback(answers::add), null);

        assertEquals("CME Error 3: operation not allowed", answer(2_000));
    }

    @Test
    public void aResponseLineGoesToItsCommandWhileCommandsOfOtherKindsWait() {
        modem(line -> line.equals("AT+CGSN=1") ? "\r\n+CGSN: \"869012345678901\"\r\n\r\nOK\r\n" : "\r\nOK\r\n");
        // Only CGSN=1 has a callback. The five commands after it get plain OK answers and null
        // callbacks, so the one answer must be the +CGSN line with its OK and nothing from the
        // others.
        channel.enqueueCommand("CGSN=1", true, 20_000L, new AtResponseCallback(answers::add), null);
        for (String other : new String[] {"URDL?", "CSQ", "CPINR", "CNUM", "CLCK=\"SC\",2"}) {
            channel.enqueueCommand(other, true, 20_000L, null, null);
        }

        assertEquals("+CGSN: \"869012345678901\"\nOK", answer(2_000));
    }

    @Test
    public void anEchoSentWithItsAnswerInOneChunkAnswersTheCommand() {
        // The echo, +CSQ and OK reach the channel in one chunk, so the channel must split the echo
        // off before collecting the answer lines.
        channel = new AtChannel(data -> port.schedule(() -> channel.onDataReceived(
                new String(data, StandardCharsets.UTF_8).trim() + "\r\n+CSQ: 24,99\r\nOK\r\n"), 10, TimeUnit.MILLISECONDS));
        channel.enqueueCommand("CSQ", true, 20_000L, new AtResponseCallback(answers::add), null);

        assertEquals("+CSQ: 24,99\nOK", answer(2_000));
    }

    @Test
    public void anAnswerThatComesWhileTheCommandIsWrittenAnswersIt() {
        // The writer feeds the echo and OK back synchronously, inside the write and before it
        // returns, and the OK must still answer VTS=5.
        channel = new AtChannel(data -> {
            channel.onDataReceived(new String(data, StandardCharsets.UTF_8).trim() + "\r\n");
            channel.onDataReceived("\r\nOK\r\n");
        });
        channel.enqueueCommand("VTS=5", true, 20_000L, new AtResponseCallback(answers::add), null);

        assertEquals("OK", answer(2_000));
    }

    @Test
    public void aCommandQueuedBehindAnSmsIsWrittenOnlyAfterItsResult() {
        // The modem takes all that follows its "> " prompt, up to Ctrl-Z, as the SMS PDU.
        List<String> written = new CopyOnWriteArrayList<>();
        channel = new AtChannel(data -> {
            String text = new String(data, StandardCharsets.UTF_8);
            written.add(text);
            // The reply depends on what was written: the command line gets its echo and the "> "
            // prompt, Ctrl-Z gets +CMGS and OK, the CSQ line gets its echo and answer, and the PDU
            // itself gets nothing.
            List<String> chunks = text.startsWith("AT+CMGS") ? List.of(text, "\r\n> ")
                    : text.equals("\u001a") ? List.of("\r\n+CMGS: 1\r\n", "\r\nOK\r\n")
                    : text.startsWith("AT+CSQ") ? List.of(text, "\r\n+CSQ: 24,99\r\n", "\r\nOK\r\n") : List.of();
            port.schedule(() -> chunks.forEach(channel::onDataReceived), 50, TimeUnit.MILLISECONDS);
        });
        // The last argument is the PDU, written after the prompt; CMGS has no callback, so only
        // the CSQ answer lands in answers.
        channel.enqueueCommand("CMGS=5", true, 20_000L, null, "0011223344");
        channel.enqueueCommand("CSQ", true, 20_000L, new AtResponseCallback(answers::add), null);

        assertEquals("+CSQ: 24,99\nOK", answer(2_000));
        // The written order proves that CSQ went out only after the SMS's Ctrl-Z, not between the
        // prompt and the PDU.
        assertEquals(List.of("AT+CMGS=5\r\n", "0011223344", "\u001a", "AT+CSQ\r\n"), written);
    }

    /** The modem at the port's other end: it echoes each command line, then sends its answer chunk (null: silence). */
    private void modem(UnaryOperator<String> answer) {
        channel = new AtChannel(data -> {
            String line = new String(data, StandardCharsets.UTF_8).trim();
            String chunk = answer.apply(line);
            // Scheduling the reply 10 ms later lets the write return before the echo arrives.
            if (chunk != null) port.schedule(() -> {
                channel.onDataReceived(line + "\r\n");
                channel.onDataReceived(chunk);
            }, 10, TimeUnit.MILLISECONDS);
        });
    }

    /**
     * Polls in 10 ms steps up to ms, so answer(2_000) takes at most 200 steps. Each step advances
     * the paused main looper by 10 ms and sleeps 10 ms of real time so the executor threads
     * progress. It returns the first answer, or null if none came.
     */
    private String answer(long ms) {
        for (long waited = 0; answers.isEmpty() && waited < ms; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return answers.isEmpty() ? null : answers.get(0);
    }
}
