/*
 * Classifies a mobile number by carrier using the prefix of its last 11 characters. It checks
 * telecom, then unicom, then CMCC, and the first prefix match wins. Each carrier has two lists of
 * 3-digit prefixes and one list of 17x prefixes, some 4 digits long. getType returns 3, 2, 1 or
 * -1, while getTypeEnum returns the matching enum or null. isMobileNO validates the same 11
 * characters with a separate regex.
 */
package com.lorleno.core.utils.plain;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 功能 : 手机号码校验类
 */
public final class MobileNumberUtils {
	/**
	 * Prints sample checks. "008617100000002" reduces to "17100000002", whose prefix 171 is in no
	 * table, so its type prints null.
	 */
	public static void main(String[] args) {
		System.out.println(isMobileNO("18500000001"));
		System.out.println(isMobileNO("008617100000002"));
		System.out.println(getTypeEnum("008617100000002"));
		System.out.println(getTypeEnum("008617000000003"));
		System.out.println(getTypeEnum("15300000004"));
	}

	private static final String[] 	cmcc2 = {"134","135","136","137","138","139","150","151","152","158","159"},
			cmcc3 = {"147","157","182","183","187","188","184"};
	private static final String[]	unicom2 = {"130","131","132","155","156"},
			unicom3 = {"145","185","186"};
	private static final String[]	telecom2 = {"133","153"},
			telecom3 = {"180","181","189","173"};

	private static final String[] cmcc_x = {"1705", "178"},
			unicom_x = {"1707","1708","1709", "176"},
			telecom_x = {"1700", "177"};
	public static final int getType(String mobileNumber){
		int length = mobileNumber.length();
		if(length>=11){
			// Taking the last 11 characters drops a country prefix such as 0086. For example,
			// "15300000004" matches telecom's "153", so the result is 3.
			String mobile = mobileNumber.substring(length-11);
			if(valiMobile(mobile, telecom3, telecom2, telecom_x)) return 3;
			if(valiMobile(mobile, unicom3, unicom2, unicom_x)) return 2;
			if(valiMobile(mobile, cmcc3, cmcc2, cmcc_x)) return 1;
		}
		return -1;
	}
	public static final MobileNumberType getTypeEnum(String mobileNumber){
		int length = mobileNumber.length();
		if(length>=11){
			String mobile = mobileNumber.substring(length-11);
			if(valiMobile(mobile, telecom3, telecom2, telecom_x)) return MobileNumberType.Telecom;
			if(valiMobile(mobile, unicom3, unicom2, unicom_x)) return MobileNumberType.Unicom;
			if(valiMobile(mobile, cmcc3, cmcc2, cmcc_x)) return MobileNumberType.CMCC;
		}
		return null;
	}

	/**
	 * Only the prefix is compared, so the remaining characters are not checked to be digits.
	 */
	private static boolean valiMobile(String mobile_11, String[]...sss){
		for(String[] ss:sss) for(String s:ss)
			if(mobile_11.startsWith(s)) return true;
		return false;
	}
	/**
	 * 判断是否为手机号码
	 * @param mobile
	 * @return boolean
	 */
	public static boolean isMobileNO(String mobile)
	{
		if(null==mobile) return false;
		int length = mobile.length();
		// Uses the last 11 characters, as getType does. The pattern accepts 13x, 15x or 18x
		// (except 154 and 184), or 145, 147, 170, 176, 177 and 178, followed by eight digits;
		// "18500000001" passes.
		if(length<11) return false;
		mobile = mobile.substring(length-11);
		boolean flag = false;
		try{
			Pattern p = Pattern
					.compile("^((13[0-9])|(15[^4,\\D])|(18[^4,\\D])|(145)|(147)|(170)|(176)|(177)|(178))\\d{8}$");
			Matcher m = p.matcher(mobile);
			flag = m.matches();
		}catch(Exception e){
			flag = false;
		}
		return flag;
	}
}
