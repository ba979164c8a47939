/*
 * Maps download error codes to display messages; 192 and 193 give empty text, and unlisted codes
 * get a generic network message.
 */
package live.game;

public class ErrorMessages {

	public static String getErrorMessage(int errorCode){
		switch (errorCode) {
			case 493:
				return "文件校验失败";
			case 491:
				return "下载失败";
			case 496:
				return "网络错误";
			case 192:
				return "";
			case 189:
				return "写入文件时空间不足";
			case 190:
				return "写入目的地文件时，外部sdcard未挂载";
			case 193:
				return "";
			case 492:
				return "写入文件失败";

		}
		return "网络不稳定";
	}


}
