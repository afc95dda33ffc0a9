/*
 * Turns counts, second durations, millisecond timestamps and byte sizes into short display
 * strings, checks email and phone text against regexes, and measures or cuts mixed CJK and Latin
 * text by display width. getFriendlyNumStr scales a count so that one extra digit is kept, and
 * getShortenNum turns that digit into a tenths place. getFriendlyTimeStr(long) passes non-positive
 * and future timestamps to countTimeNew, and both the String overload and convertTime route into
 * it. truncate counts the characters that isChineseOrJapanese accepts as two units and all others
 * as one.
 */
package com.ximalaya.ting.android.framework.util;

import java.io.UnsupportedEncodingException;
import java.lang.Character.UnicodeBlock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
    public static final String CDN_CONNECT_TIMEOUT="cdn_connect_timeout";
    public static final String CDN_SOCKET_TIMEOUT="cdn_socket_timeout";
    public static final String CDN_CONNECT_FAIL="cdn_connect_fail ";
    public static final String CDN_CONNECTED_TOO_SLOW="cdn_connected_too_slow";
    public static final String CDN_DOWNLOAD_TOO_SLOW="cdn_download_too_slow";
    public static final String CDN_IO_EXCEPTION="cdn_io_exception";
    public static final String CDN_UNKNOWN_EXCEPTION="cdn_unknown_exception";
    public static final String SYSTEM_EXCEPTION="system_exception";
    public static final String DNS_FAIL="dns_fail";
    public static final String CDNNOTWIFIALERTRATE="cdnNotWifiAlertRate";
    public static final String CDNWIFIALERTRATE="cdnWifiAlertRate";
    public static final String CDNNOTWIFICONNECTTIMEOUT="cdnNotWifiConnectTimeout";
    public static final String CDNWIFICONNECTTIMEOUT="cdnWifiConnectTimeout";

    public static String getFriendlyNumStr(int count) {
        return getFriendlyNumStr((long) count);
    }

    public static String getFriendlyNumStr(long count) {
        String returnValue = null;
        // Worked cases: 9999 stays "9999"; 12345 / 1000 = 12 gives "1.2万"; 20000 / 1000 = 20 gives
        // "2万"; 123456789 / 10000 / 1000 = 12 gives "1.2亿". Division truncates, so 19999 gives
        // "1.9万", not "2万".
        if (count < 10000) {
            // 不足一万用原值表示
            returnValue = String.valueOf(count);
        } else if ((count / 10000) < 10000) {
            // 如果仅相差一位，如(12345->1.2万)直接用常规取位方式
            returnValue = getShortenNum(count / 1000, "万");
        } else {
            // 亿单位
            returnValue = getShortenNum(count / 10000 / 1000, "亿");
        }
        return returnValue;
    }

    /**
     * count already carries one digit more than the displayed whole part, so its last digit is the
     * tenths. A trailing zero drops the decimal; any other last digit is split off after a dot, so
     * 12 becomes "1.2".
     */
    private static String getShortenNum(long count, String unit) {
        String returnValue = null;
        if (count % 10 == 0) {
            returnValue = String.valueOf(count / 10) + unit;
        } else {
            String str = String.valueOf(count);
            int len = str.length();
            StringBuilder sb = new StringBuilder();
            sb.append(str.substring(0, len - 1));
            sb.append(".").append(str.substring(len - 1, len));
            sb.append(unit);
            returnValue = sb.toString();
        }
        return returnValue;
    }
    
    public static String getFriendlyDataStr(long timestamp) {
		Date date = new Date(timestamp);
		// A new formatter is built on each call and uses the default time zone and locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}

    /**
     * 转换成 时分秒
     * @param time
     * @return
     */
    public static String toTime(int time) {
        // Hours appear only from 3600 up, and minutes and seconds are padded to two digits. For
        // example, 3725 gives "01:02:05", 3605 gives "01:00:05", 125 gives "02:05" and 7 gives
        // "00:07".
        String s = "";
        if(time >= 3600){
            int h = time / 3600;
            int rest = time % 3600;
            if(rest >= 60){
                int m = rest / 60;
                int n = rest % 60;
                s = (h<10?"0"+h:""+h)+":"+(m<10?"0"+m:""+m)+":"+(n<10?"0"+n:""+n);
            }else{
                s = (h<10?"0"+h:""+h)+":"+(rest<10?"00:0"+rest:"00:"+rest);
            }
        } else{
            if(time>=60){
                int m  = time/60;
                int n = time%60;
                s = (m<10?"0"+m:""+m)+":"+(n<10?"0"+n:""+n);
            }else{
                s = (time<10?"00:0"+time:"00:"+time);
            }
        }
        return s;
    }

    public final static String toMBFormatString(double valueInByte) {
        String result = "0.00";
        // Bytes are divided by 1024 twice. A zero or negative size keeps "0.00", and String.format
        // uses the default locale's decimal separator.
        final double sizeInMB = (((valueInByte / 1024) / 1024));
        if (sizeInMB > 0) {
            result = String.format("%.2f", sizeInMB);
        }
        return result;
    }
    /**
     * 注：（数据来源历史播放记录）
     * 转换成 时分秒
     * @param time  单位 秒
     * @param alltime 单位 秒
     * @return
     */
    public static String toTimeForHistory(int time,int alltime) {
        String s = "";
        // This check runs before any formatting, so a position within 10 seconds of the end counts
        // as finished. For example, 590 of 600 gives "已播完", while 589 of 600 gives "09分49秒".
        if((time+10) >= alltime){
            s="已播完";
        }else if(time >= 3600){
            int h = time / 3600;
            int rest = time % 3600;
            if(rest >= 60){
                int m = rest / 60;
                int n = rest % 60;
                s = (h<10?"0"+h:""+h)+"小时"+(m<10?"0"+m:""+m)+"分"+(n<10?"0"+n:""+n)+"秒";
            }else{
                s = (h<10?"0"+h:""+h)+"小时"+(rest<10?"00分0"+rest:"00分"+rest)+"秒";
            }
        } else{
            if(time>=60){
                int m  = time/60;
                int n = time%60;
                s = (m<10?"0"+m:""+m)+"分"+(n<10?"0"+n:""+n)+"秒";
            }else{
                s = (time<10 ? "00分0"+time+"秒" : "00分"+time+"秒");
            }
        }
        return s;
    }
    

	/**
	 * 将毫秒时间戳字符串转换为友好的时间描述，无法解析时按 0 处理
	 * 
	 * @param dateStr
	 *            毫秒时间戳字符串
	 * @return 友好的时间描述，如 "2天前"
	 */
	public static String getFriendlyTimeStr(String dateStr) {

		// Unparseable or null input leaves timestamp at 0, which ends up as an empty string.
		long timestamp = 0L;
		try {
			timestamp = Long.valueOf(dateStr);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return getFriendlyTimeStr(timestamp);
	}

	/**
	 * 将毫秒时间戳转换为友好的时间描述
	 * 
	 * @param timestamp
	 *            毫秒时间戳
	 * @return 友好的时间描述，如 "2天前"，半年以上显示为 "yyyy-MM"
	 */
	public static String getFriendlyTimeStr(long timestamp) {
		long curr = System.currentTimeMillis();
		String result = "";
		// For a timestamp of 0 or less, countTimeNew returns ""; a future timestamp is shown as an
		// absolute "yy-MM".
		if (timestamp <= 0 || curr < timestamp) {
			result = StringUtil.countTimeNew(timestamp);
		} else {
			long between = (curr - timestamp) / 1000;
			if (between < 60) {
				result = "刚刚";// 60秒以内显示刚刚
			} else {
				// A month is taken as 30 days, and the checks run from the largest unit down. For
				// example, 90000 seconds gives day 1 and "1天前", and 180 days or more switches to
				// an absolute "yyyy-MM".
				long month = between / 3600 / 24 / 30;
				long day = between / 3600 / 24;
				long hour = between / 3600;
				long minute = between / 60;

				if (month >= 6) {// 半年显示yyyy-mm
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
					return sdf.format(new Date(timestamp));
				} else if (month >= 1) {
					result = month + "月前";// 一个月以上提示几月前
				} else if (day >= 1) {
					result = day + "天前";// 超过1天显示几天前
				} else if (hour >= 1) {
					result = hour + "小时前";// 超过一小时显示几小时前
				} else if (minute >= 1) {
					return minute + "分钟前";// 超过1分钟显示几分钟前
				} else {
					result = "刚刚";// 60秒以内显示刚刚
				}
			}
		}
		return result;
	}
	
	/**
	 * 解释时间,统一格式为 "yy-MM"
	 * @param t  传递单位为毫秒
	 * @return
	 */
	public static String countTimeNew(long t){
		if(t<=0){
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM");
		return sdf.format(new Date(t));
	}
	
	/**
	 * 根据输入的动态调整单位，KB,MB ...
	 * @param length
	 * @return
	 */
	public static String getFriendlyFileSize(double length){
		String result = "0.00";
		// Units change at powers of 1024. For example, 1536 gives "1.50KB", 5242880 gives
		// "5.00MB", and anything below 1024, negatives included, gets "B".
		if(length<1024){
		   result = String.format("%.2f", length)+"B";
		}else if(length/1024>0&&length/1024<1024){
			result = String.format("%.2f", length/1024)+"KB";
		}else if(length/1024>=1024&&(length/1024)/1024<1024){
			result = String.format("%.2f", (length/1024)/1024)+"MB";
		}else{
			result = String.format("%.2f", (length/1024)/1024/1024)+"G";
		}
		return result;
	}

	public static String convertTime(long timestamp){
		return getFriendlyTimeStr(timestamp);
	}
	
	/**
     * 验证是否为邮箱
     * @param email
     * @return
     */
    public static boolean verifiEmail(String email){

        //匹配规则;
        String check = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";     
        // Leading and trailing whitespace is allowed. The local part may contain dots, hyphens and
        // word characters, and the domain must end in a dot followed by letters, as in
        // "name.x@host-1.cn".
        Pattern regex = Pattern.compile(check);     
        Matcher matcher = regex.matcher(email);     
        matcher.matches();     
        return matcher.matches();     
    } 
   
    /**
     * 验证电话号码
     */
    public static boolean verifiPhone(String phone){

        //匹配规则;
        String check = "^(1)\\d{10}$";     
        // Only 11 digits in a row with a leading 1 pass. Spaces, a plus sign or a country code all
        // make the match fail.
        Pattern regex = Pattern.compile(check);     
        Matcher matcher = regex.matcher(phone);     
        return matcher.matches();     
    }
    
    public static String truncate(String str,int length){
    	return truncate(str,length,"...");
    }
	/**
	 * 对字符串中文、中文标点、全角字符进行按字符长度截取
	 * 
	 * @param str
	 *            源字符串
	 * @param length
	 *            要截取的长度（按字节大小，而非字符数，一个汉字长度为2）
	 * @param endStr
	 *            截取开始后，显示的文字
	 * @return
	 */
	public static String truncate(String str, int length, String endStr) {
		// Blank input returns "" without endStr. Text whose GBK byte length fits returns
		// unchanged, also without endStr.
		if (str == null || str.trim().equals("")) {
			return "";
		}
		try {
			if (str.getBytes("GBK").length <= length) {
				return str;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		    return str;
		}

		StringBuffer sb = new StringBuffer();
		int count = 0;
		char[] ch = str.toCharArray();
		// The loop scans every character, and count also grows for characters it skips, so nothing
		// is appended once the budget runs out. A wide character is appended only if two units
		// still fit. For example, with length 5, "ab中文c" gives a(1), b(2), 中(4), then 文 and c are
		// skipped, and the result is "ab中...".
		for (int i = 0; i < ch.length; i++) {
			char c = ch[i];
			if (isChineseOrJapanese(c)) {// 中文等宽字符，长度记为2
				if (count <= length - 2) {
					sb.append(c);
				}
				count += 2;
			} else {// 非中文字符长度记为1
				if (count < length) {
					sb.append(c);
				}
				count++;
			}
		}

		return sb.append(endStr).toString();
	}
	
	
	/**
	 * 判断某字符是否为中文、中文标点、日文字符
	 * 
	 * @param c
	 * @return
	 */
	private static boolean isChineseOrJapanese(char c) {
		// The block is looked up for a single UTF-16 char. Fullwidth forms and general punctuation
		// also count as wide here.
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		if (ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
				|| ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
				|| ub == UnicodeBlock.GENERAL_PUNCTUATION
				|| ub == UnicodeBlock.HIRAGANA
				|| ub == UnicodeBlock.KATAKANA
				) {
			return true;
		}
		return false;
	}
	
	/** 
	* 通过这个函数来统计字符串的长度
	* 中文字符占一个长度，其他字符占半个长度
	* @param s 需要得到长度的字符串
	* @return int 得到的字符串长度
	*/
    public static int getShareContentLength(String s) {
        // Non-Chinese characters count as half, and the total is rounded down once at the end. For
        // example, "ab中" gives 2 / 2 + 1 = 2, and "abc" gives 1.
        int otherCount = 0;
        int chineseCount = 0;
        for (int i = 0; i < s.length(); i ++) {
            char c = s.charAt(i);
            if (isChineseChar(c)) {
            	chineseCount ++;
            } else {
            	otherCount ++;
            }
        }
        return otherCount / 2 + chineseCount;
    }
    
    /** 
	* 判断一个字符是否是中文（按默认编码占多个字节）
	* @param c char 需要判断全角半角的字符 
	* @return boolean 返回true,如果该字符是中文 
	*/
    public static boolean isChineseChar(char c) { 
        // getBytes() uses the platform default charset, so the result depends on it. Under UTF-8,
        // any non-ASCII character counts as Chinese.
        return String.valueOf(c).getBytes().length > 1; 
    }

	/**
	 * Maps null to "" and returns any other value as it is.
	 */
	public static String trimNull(String userName) {
		return userName==null?"":userName;
	}
    

}
