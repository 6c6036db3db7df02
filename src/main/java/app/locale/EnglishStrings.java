/*
 * Holds the English interface text as public static string arrays that callers read by index, so
 * each string's position in its array is its key. The arrays are plain mutable fields, neither
 * final nor wrapped, so entries can be replaced at run time. Reordering, inserting or removing an
 * entry shifts every later index and changes what each numeric lookup returns.
 */
package app.locale;

public abstract class EnglishStrings {
	/**
	 * General labels, a hyperlink in HTML markup and the bare link on its own. The last two
	 * entries are multi-line usage tips separated by newlines; the second-to-last carries a fourth
	 * tip that the last one omits.
	 */
	public static String[] uiStrings = {
		"Powered by <a href=\"http://dev.voicecloud.cn/msc/help.html\">iFLYTEK</a> ",
		"http://dev.voicecloud.cn/msc/help.html",
		"I know",
		"Details",
		"Cancel",
		"Done",
		"Settings",
		"More",
		"Restart",
		"Retry",
		"Replay",
		"Request result",
		"1.Please keep moderate speech\n2.Away from mic about 10 centimeters\n3.Please use it in a relative quiet environment\n4.Severel words can be once",
		"1.Please keep moderate speech\n2.Away from mic about 10 centimeters\n3.Please use it in a relative quiet environment\n",
	};
	/**
	 * Status messages indexed from 0: "Help" is 0, and the numbered comments mark 1 through 7,
	 * ending at "Uploading data".
	 */
	public static String[] statusStrings = {
		"Help",
		// 1
		"Connecting server...",
		//2
		"Speak now",
		//3
		"Getting result...",
		//4
		"Getting audio...",
		//5
		"Error",
		//6
		"iFLYTEK TTS",
		//7
		"Uploading data",
		
	};
	/**
	 * Position equals error code, so the trailing numbers must stay in step with the entries: 72
	 * entries cover codes 0 to 71, and Java throws ArrayIndexOutOfBoundsException for any index
	 * outside that range. Code 0 maps to an empty string.
	 */
	public static String[] errorStrings = {
		"",// 0
		"Network failure",//1
		"Access result timeout",//2
		"Invalid network connection",//3
		"Permission denied",//4
		"Invalid result",//5
		"Connect to server failed",//6
		"Invalid parameter",//7
		"Unexpected error",//8
		"Recording failed",//9
		"No match",//10
		"No speech detected",//11
		"Coding error",//12
		"Invalid text",//13
		"Open file failed",//14
		"Audioplayer error",//15
		"Out of memory",//16
		"Text overflow",//17
		"Login check failed",//18	
		"Network is busy",//19		
		"Invalid data",//20				
		"Invalid grammar",//21					
		"Local resource failed",//22	
		"invalid user",//23
		"invalid password",//24
		"Permission denied VoiceApp",//25	
		"Browser not installed",//26	
		"engine busy,please wait",//27	
		"engine init fail",//28
		"engine not installed",//29			
		"local engine error",//30		
		"script error",//31
		"invalid authorization",//32

		"No picture detected",//33
		"Picture no content",//34
		"Silent or low volume",//35
		"Noisy or short audio",//36
		"Not paper data",//37
		"Wrong paper content",//38
		"Wrong audio format",//39
		"Other data exception",//40
		"Wrong paper format",//41
		"Exist unlisted word",//42
		
		"Face not detected",//43
		"Face inclined to left",//44
		"Face inclined to right",//45
		"Face clockwise rotated",//46
		"Face anti-clockwise rotated",//47
		"Wrong image size",//48
		"Abnormal illumination",//49
		"Face occultation",//50
		
		"Invalid model",//51
		"Illegal input type",//52
		"Incomplete input",//53
		"Too much input data",//54
		"Kernel exception",//55
		"Rgn exceeded 9",//56
		
		"Truncated sonic wave",//57
		"Too much noise",//58
		"Low volume",//59
		"Zero audio",//60
		"Short audio",//61
		"Mismatching audio",//62
		"No enough audio",//63
		
		"Model not found",//64
		"Model is creating",//65
		"Already existed",//66
		"Group not existed",//67
		"Group is empty",//68
		"User not in group",//69
		"Overflow",//70
		"Unavailable authid",//71
		
	};
	
	/**
	 * Only two titles: index 0 labels an error code and index 1 a generic unexpected error.
	 */
	public static String[] errorTitles = {
		"Error code",//0
		"Unexpected error",//1
	};
}
