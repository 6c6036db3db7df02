/*
 * Turns profile-listing AT command responses into ProfileInfo objects. parseProfiles splits the
 * response into lines, drops blank, label and OK lines, and passes each remaining line to
 * parseProfileLine. That method pulls four fields out with a regular expression and runs the
 * nickname through decodeHexGbk, which turns a hex string into GBK text. Each step swallows its
 * own failures: parseProfiles returns an empty or partial list, parseProfileLine returns null, and
 * decodeHexGbk returns its input unchanged.
 */
package app.profile;

import app.telephony.HexUtils;

import app.modem.ProfileInfo;

import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Profile信息解析工具类
 */
public abstract class ProfileParser {
	
	/**
	 * 将十六进制字符串按CP936 (GBK) 编码解码
	 * @param hexStr 十六进制字符串（每两个字符代表一个字节）
	 * @return 解码后的字符串，解码失败时返回原字符串
	 */
	public static String decodeHexGbk(String hexStr) {
		// A null input comes back as null and an empty input as empty.
		if (TextUtils.isEmpty(hexStr)) {
			return hexStr;
		}
		
		String trimmed = hexStr.trim();
		// An odd length cannot form whole bytes, so a three-character value is returned untouched.
		// The original, untrimmed string is returned, not the trimmed one.
		if (trimmed.isEmpty() || trimmed.length() % 2 != 0) {
			return hexStr;
		}
		
		// 验证字符串是否全是十六进制字符
		for (int i = 0; i < trimmed.length(); i++) {
			char ch = trimmed.charAt(i);
			// Any non-hex character marks the value as plain text, so "CMIOT" is returned
			// unchanged because of its 'M'. A plain-text value made only of hex digits with an
			// even length still passes this check and is decoded.
			if (!((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f'))) {
				return hexStr;
			}
		}
		
		try {
			byte[] data = HexUtils.fromHex(trimmed);
			Charset charset = Charset.forName("GBK");
			String decoded = new String(data, charset);
			Log.d("ATCmdConst", "CP936解码: " + hexStr + " -> " + decoded);
			return decoded;
		} catch (Exception e) {
			Log.w("ATCmdConst", "CP936解码失败，返回原字符串: " + hexStr + ", error: " + e.getMessage());
			return hexStr;
		}
	}

	/**
	 * 解析AT命令返回的所有Profile信息，返回ArrayList<ProfileInfo>
	 * 处理多行响应，每行格式: <iccid>,<aid>,<state>,<nickname>
	 * 
	 * @param response AT命令返回的响应字符串，可能包含多行数据和\r\n\r\nOK\r\n
	 * @return ArrayList<ProfileInfo>，如果解析失败则返回空列表
	 */
	public static ArrayList<ProfileInfo> parseProfiles(String response) {
		ArrayList<ProfileInfo> result = new ArrayList<ProfileInfo>();
		
		// Callers always get a list, never null.
		if (response == null || response.isEmpty()) {
			return result;
		}

		// 检查是否是OK响应（表示没有Profile信息）
		String trimmedResponse = response.trim();
		// A bare OK reply means the module reported no profiles.
		if (trimmedResponse.equals("OK") || trimmedResponse.equalsIgnoreCase("OK")) {
			Log.d("ATCmdConst", "响应为OK，无需解析Profile信息");
			return result;
		}

		try {
			// 分割成多行，处理\r\n或\n
			String[] lines = response.split("\r?\n");
			
			for (String line : lines) {
				line = line.trim();
				
				// 跳过空行、"PROFILE INFO:"标签行和"OK"行
				if (line.isEmpty() || 
					line.equals("PROFILE INFO:") ||
					line.equals("OK") ||
					line.equalsIgnoreCase("OK")) {
					continue;
				}
				
				// 解析单行Profile信息
				ProfileInfo profileInfo = parseProfileLine(line);
				// Lines that fail to parse are dropped, so the list can be shorter than the number
				// of data lines.
				if (profileInfo != null) {
					result.add(profileInfo);
					Log.d("ATCmdConst", "成功解析Profile: " + profileInfo);
				}
			}
			
			if (result.isEmpty()) {
				Log.w("ATCmdConst", "未找到任何Profile信息，原始输入: " + response);
			}
		} catch (Exception e) {
			// Profiles added before the exception are kept in the returned list.
			Log.e("ATCmdConst", "解析所有Profile信息时发生异常: " + e.getMessage(), e);
		}
		
		return result;
	}

	/**
	 * 解析单行Profile信息
	 * 格式: <iccid>,<aid>,<state>,<nickname>
	 * 例如: "CMIOT","CMIOT",0,""
	 * 
	 * @param input 单行Profile信息字符串
	 * @return 解析后的ProfileInfo对象，如果解析失败则返回null
	 */
	public static ProfileInfo parseProfileLine(String input) {
		// The input must not be null: isEmpty is called before the try block, so a null input
		// throws out of this method instead of returning null.
		if (input.isEmpty()) {
			return null;
		}

		try {
			String original = input;
			// 去除可能的前缀和后缀
			input = input.trim();
			
			// 移除"PROFILE INFO:"前缀（如果存在）
			if (input.contains("PROFILE INFO:")) {
				int index = input.indexOf("PROFILE INFO:");
				// Keeps only the text after the label, so PROFILE INFO: "A","B",1,"" becomes
				// "A","B",1,"".
				input = input.substring(index + "PROFILE INFO:".length()).trim();
			}
			
			if (input.isEmpty()) {
				return null;
			}

			// 解析格式: "iccid","aid","state","nickname"
			// 支持两种格式: 字符串类型（带引号）或数字类型（不带引号）
			// 例如: "CMIOT","CMIOT",0,""
			// 先尝试匹配不带引号的state格式，如果失败再尝试带引号的格式
			Pattern quotedPattern = Pattern.compile("\"([^\"]+)\",\"([^\"]+)\",\"([^\"]+)\",\"([^\"]*)\"");
			// In both patterns the iccid and aid must be non-empty and free of quotes, while the
			// nickname may be empty.
			Pattern unquotedStatePattern = Pattern.compile("\"([^\"]+)\",\"([^\"]+)\",(\\d+),\"([^\"]*)\"");
			
			Matcher quotedMatcher = quotedPattern.matcher(input);
			Matcher unquotedStateMatcher = unquotedStatePattern.matcher(input);
			
			String iccid;
			String aid;
			String state;
			String nickname;
			
			// The numeric-state form is tried first. The quoted form needs a non-empty quoted state,
			// so a line like "CMIOT","CMIOT",0,"" only matches here. find() ignores any text
			// before or after the fields.
			if (unquotedStateMatcher.find()) {
				// state为数字类型（不带引号）
				iccid = unquotedStateMatcher.group(1).trim();
				aid = unquotedStateMatcher.group(2).trim();
				state = unquotedStateMatcher.group(3).trim();
				nickname = unquotedStateMatcher.group(4);
			} else if (quotedMatcher.find()) {
				// 所有字段都是字符串类型（带引号）
				iccid = quotedMatcher.group(1).trim();
				aid = quotedMatcher.group(2).trim();
				state = quotedMatcher.group(3).trim();
				nickname = quotedMatcher.group(4);
			} else {
				Log.w("ATCmdConst", "无法解析Profile信息: " + original);
				return null;
			}
			
			// 对nickname字段进行CP936解码（nickname是十六进制格式，需要解码为文本）
			nickname = nickname.trim();
			String decodedNickname = nickname;
			// An empty nickname skips decoding and stays "".
			if (!TextUtils.isEmpty(nickname)) {
				// 尝试CP936解码nickname字段
				decodedNickname = decodeHexGbk(nickname);
			}

			// Tracing "CMIOT","CMIOT",0,"" gives iccid "CMIOT", aid "CMIOT", state "0" kept as a
			// string, and an empty nickname.
			return new ProfileInfo(iccid, aid, state, decodedNickname);

		} catch (Exception e) {
			Log.e("ATCmdConst", "解析Profile信息时发生异常: " + e.getMessage(), e);
			return null;
		}
	}
}
