/*
 * Decodes one fixed proactive SIM command held as a hex constant and shows a report in a text view
 * built in code. onCreate calls parseStkCommand, which converts the hex to bytes and strips an
 * optional outer 0xD0 wrapper. It then splits the body into single-byte-tag TLVs using
 * decodeTlvLength and picks out the command details, device identities and text string items.
 * onCreate formats the tags, data coding scheme, prompt text, raw text bytes and a TLV list, logs
 * the report and displays it. Any exception is written into the report with a shortened stack
 * trace instead of ending the activity.
 */
package com.cmcc.test;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import stk.StkDecodedCommand;
import stk.TlvItem;

public class StkDecodeTestActivity extends Activity {
    /**
     * Spaces are stripped before parsing; the remainder must be an even number of hex digits, or
     * parseStkCommand returns null.
     */
    private static final String STK_HEX = "D0708103012304820281820D5D0830105982975E672C4EBA64CD4F5CFF0C8BF752FF63886743767B5F55301160A86B6357284F7F7528624B673A5FEB6377767B5F5500310033003990AE7BB1FF0C8BF78F9351650036007E00384F4D65705B5753E34EE4767B5F5530021102060804020137";

    public TextView outputView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        outputView = new TextView(this);
        outputView.setTextSize(14);
        layout.addView(outputView);
        scroll.addView(layout);
        setContentView(scroll);

        StringBuilder sb = new StringBuilder();
        try {
            sb.append("=== STK 中文解码测试（SimPinController 同步版本） ===\n\n");
            sb.append("原始数据长度: ").append(STK_HEX.length()).append(" 字符\n");
            // append(CharSequence, start, end) shows at most the first 50 characters; Math.min
            // keeps a shorter constant in range.
            sb.append("原始数据前50字符: ").append(STK_HEX, 0, Math.min(50, STK_HEX.length())).append("...\n\n");

            StkDecodedCommand decoded = parseStkCommand();
            // Null means the hex was invalid, the input was shorter than 2 bytes, the outer length
            // could not be read, or command details or device identities were missing.
            if (decoded == null) {
                sb.append("解析失败：未能按 ETSI TS 102 223 解析出内部 TLV 结构。\n");
            } else {
                String promptText;
                String rawPrompt = decoded.promptText;
                // A missing or blank prompt, including when no text TLV was found, is replaced by
                // a fixed default, so the report always shows some prompt.
                if (rawPrompt == null || rawPrompt.trim().isEmpty()) {
                    promptText = "您正在使用SIM认证登录，请进行授权确认";
                } else {
                    promptText = rawPrompt.trim();
                }

                sb.append("=== 解析结果 ===\n\n");
                // Tags are printed with their top bit kept, so 0x81 and 0x01 show differently
                // here.
                sb.append("Command Details Tag: 0x").append(String.format("%02X", decoded.commandDetailsTag)).append("\n");
                sb.append("Device Identities Tag: 0x").append(String.format("%02X", decoded.deviceIdentitiesTag)).append("\n");
                sb.append("Text DCS: 0x").append(String.format("%02X", decoded.textDcs)).append("\n\n");
                sb.append("提示文本（PromptText）:\n").append(promptText).append("\n\n");
                if (decoded.textBytes != null && decoded.textBytes.length > 0) {
                    sb.append("Text String 原始字节（十六进制）:\n");
                    byte[] textBytes = decoded.textBytes;
                    String hex;
                    if (textBytes != null && textBytes.length != 0) {
                        StringBuilder hexBuilder = new StringBuilder();
                        for (byte b : textBytes) {
                            // Masking with 0xFF keeps the value in 0–255, so byte -1 prints as
                            // "FF" rather than a sign-extended int.
                            hexBuilder.append(String.format("%02X ", Integer.valueOf(b & 0xFF)));
                        }
                        hex = hexBuilder.toString().trim();
                    } else {
                        hex = "";
                    }
                    sb.append(hex).append("\n\n");
                }
                sb.append("=== 内部 TLV 概览 ===\n");
                // Each entry shows the full tag, the tag with bit 7 cleared, and the value length;
                // for example, tag 0x8D is listed with base 0x0D.
                for (TlvItem t : decoded.tlvs) {
                    sb.append(String
                            .format("Tag 0x%02X (base 0x%02X), Len=%d\n", Integer.valueOf(t.tag & 0xFF),
                                    Integer.valueOf(t.tag & 0x7F), Integer.valueOf(t.value != null ? t.value.length : 0)));
                }
            }
        } catch (Exception e) {
            sb.append("\n!!! 异常 !!!\n").append(e.getClass().getName()).append(": ").append(e.getMessage()).append("\n");
            StringBuilder st = new StringBuilder();
            for (StackTraceElement el : e.getStackTrace()) {
                st.append(el.toString()).append("\n");
                // The trace is cut once the buffer passes 500 characters; the element that crosses
                // the limit is still included.
                if (st.length() > 500)
                    break;
            }
            sb.append(st.toString());
        }
        Log.d("StkDecodeTest", sb.toString());
        outputView.setText(sb.toString());
    }

    public static StkDecodedCommand parseStkCommand() {
        String hex = STK_HEX.replace(" ", "");
        // 十六进制字符串转字节数组；长度为奇数或含非法字符时为 null
        byte[] data = null;
        // An odd length leaves data null. Each pair becomes one byte; for example, "D0" gives (13
        // << 4) | 0 = 0xD0.
        if ((hex.length() & 1) == 0) {
            data = new byte[hex.length() / 2];
            for (int i = 0; i < hex.length(); i += 2) {
                int high = Character.digit(hex.charAt(i), 16);
                int low = Character.digit(hex.charAt(i + 1), 16);
                // Character.digit returns -1 for a non-hex character, which rejects the whole
                // string.
                if (high < 0 || low < 0) {
                    data = null;
                    break;
                }
                data[i / 2] = (byte) ((high << 4) | low);
            }
        }
        // At least a tag byte and a length byte are needed before any TLV can be read.
        if (data == null || data.length < 2)
            return null;

        int idx = 0;
        int total = data.length;

        // 可选：外层 D0 proactive command tag
        if ((data[idx] & 0xFF) == 0xD0) {
            // The declared outer length bounds the inner scan. For example, D0 05 gives idx 2 and
            // total 7, so bytes after the 7th are ignored; Math.min stops an oversized length from
            // running past the array.
            int[] lenInfo = decodeTlvLength(data, idx + 1);
            if (lenInfo == null)
                return null;
            idx = lenInfo[1];
            total = Math.min(data.length, lenInfo[1] + lenInfo[0]);
        }

        ArrayList<TlvItem> tlvs = new ArrayList<>();
        // Tags are read as single bytes. The loop stops silently at the first unreadable length or
        // a value that would overrun total, keeping the items parsed so far.
        while (idx < total) {
            int raw = data[idx] & 0xFF;
            int[] l = decodeTlvLength(data, idx + 1);
            if (l == null)
                break;
            int len = l[0];
            int vs = l[1];
            if (len < 0 || vs + len > total)
                break;
            // The value is copied into its own array, so TlvItem does not share storage with data.
            byte[] val = new byte[len];
            System.arraycopy(data, vs, val, 0, len);
            tlvs.add(new TlvItem(val, raw));
            idx = vs + len;
        }

        StkDecodedCommand cmd = new StkDecodedCommand();
        cmd.tlvs = tlvs;

        // Bit 7 of a tag is cleared (the comprehension-required flag in ETSI TS 102 223) to match
        // the base tag. If a base tag repeats, the last qualifying item wins. Items shorter than
        // the minimum length for their role are skipped.
        for (TlvItem t : tlvs) {
            int base = t.tag & 0x7F;
            if (base == 0x01 && t.value.length >= 3) {
                cmd.commandDetailsTag = t.tag;
                cmd.commandDetails = t.value;
            } else if (base == 0x02 && t.value.length >= 2) {
                cmd.deviceIdentitiesTag = t.tag;
                cmd.deviceIdentities = t.value;
            } else if (base == 0x0D && t.value.length >= 1) {
                int textDcsVal = t.value[0] & 0xFF;
                cmd.textDcs = textDcsVal;
                // A text item holding only the DCS byte yields an empty byte array and an empty
                // prompt.
                int textLen = t.value.length - 1;
                byte[] textBytesVal = new byte[textLen];
                if (textLen > 0) {
                    System.arraycopy(t.value, 1, textBytesVal, 0, textLen);
                }
                cmd.textBytes = textBytesVal;
                // 直接在这里把 dcs + 文本字节解码成最终提示文字：
                // 8 -> UCS2 (UTF-16BE)，其他按 ISO-8859-1 处理
                String promptTextVal;
                if (textLen == 0) {
                    promptTextVal = "";
                } else {
                    try {
                        // DCS 8 reads two bytes per character; for example, 00 41 becomes "A". DCS
                        // 4 and every other value, including 0, map each byte to one ISO-8859-1
                        // character.
                        if (textDcsVal == 8) {
                            promptTextVal = new String(textBytesVal, StandardCharsets.UTF_16BE);
                        } else if (textDcsVal == 4) {
                            promptTextVal = new String(textBytesVal, StandardCharsets.ISO_8859_1);
                        } else {
                            promptTextVal = new String(textBytesVal, StandardCharsets.ISO_8859_1);
                        }
                    } catch (Exception e) {
                        // If decoding throws, the bytes are re-read as UTF-8 and a warning is
                        // logged.
                        Log.w("StkDecodeTest", "decodeTextByDcs failed, dcs=" + textDcsVal + ", fallback", e);
                        promptTextVal = new String(textBytesVal, StandardCharsets.UTF_8);
                    }
                }
                cmd.promptText = promptTextVal;
            }
        }
        // Both command details and device identities are required; a text string item is optional.
        if (cmd.commandDetails == null || cmd.deviceIdentities == null)
            return null;
        return cmd;
    }

    /**
     * 解码 BER-TLV 长度字段，返回 {长度, 值起始偏移}；无法解析时返回 null。
     */
    public static int[] decodeTlvLength(byte[] data, int offset) {
        // Returns null when the tag was the last byte and no length byte follows.
        if (offset >= data.length)
            return null;
        int first = data[offset] & 0xFF;
        // Short form: a single byte below 0x80 is the length itself; for example, 05 gives {5,
        // offset + 1}.
        if (first < 0x80)
            return new int[] { first, offset + 1 };
        // 0x81 form: the next byte is the length; for example, 81 90 gives {144, offset + 2}.
        if (first == 0x81 && offset + 1 < data.length)
            return new int[] { data[offset + 1] & 0xFF, offset + 2 };
        // 0x82 form: the next two bytes are a big-endian length; for example, 82 01 00 gives {256,
        // offset + 3}.
        if (first == 0x82 && offset + 2 < data.length) {
            int l = ((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF);
            return new int[] { l, offset + 3 };
        }
        // Other first bytes (0x80, 0x83 and above) and truncated long forms are reported as
        // unparseable.
        return null;
    }
}
