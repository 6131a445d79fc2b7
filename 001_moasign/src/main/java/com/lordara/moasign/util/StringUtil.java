package com.lordara.moasign.util;

import java.io.UnsupportedEncodingException;

public class StringUtil {

	/**
	 * Despite the name, this returns true for null, for "Y" or "y", and for "true" in any case.
	 */
	public static boolean isNullFlag(String str) {
		boolean rst = false;
		
		if(str == null) rst = true;
		else if("Y".equals( str.toUpperCase() )) rst = true;
		else if("true".equals( str.toLowerCase() )) rst = true;
		
		return rst;
	}
	
	public static boolean isNull(String str) {
		boolean rst = false;
		
		if(str == null) rst = true;
		
		return rst;
	}

	public static boolean isNullEmpty(String str) {
		boolean rst = false;

		// Whitespace-only input counts as empty.
		if (str == null) 
			rst = true;
		else if (str.trim().length() < 1) 
			rst = true;

		return rst;
	}
	
	/**
	 * isNull 실행시 Null 일경우 replace String 반환
	 * @param str
	 * @param replace
	 */
	public static String isNull(String str,String replace){
		if(isNull(str)){
			return replace;
		}else{
			return str;
		}
	}
	
	/**
	 * isNullEmpty 실행시 Null 또는 공백일 경우 replace String 반환
	 * @param str
	 * @param replace
	 */
	public static String isNullEmpty(String str,String replace){
		if(isNullEmpty(str)){
			return replace;
		}else{
			return str;
		}
	}
	/**
	 * 이 문자열의 byte Length 를 구함
	 * @param str
	 * @return byte length
	 */
	public static int toByteLength(String str){
		// Uses the platform default charset. Returns -1 for null or blank input.
		if(!StringUtil.isNullEmpty(str)){
			return str.getBytes().length;
		}else{
			return -1;
		}
		
	}
	
	/**
	 * Returns -1 for null or blank input, or when EUC-KR is unavailable.
	 */
	public static int toByteEucKrLength(String str) {
		if (!StringUtil.isNullEmpty(str)) {
			try {
				return str.getBytes("EUC-KR").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
		return -1;
	}
	/**
	 * EUC-KR 바이트 길이를 기준으로 문자열을 Cutting한다
	 * @param data
	 * @param position
	 * @param byteLength
	 */
	public static String subStringUTF8(String data, int position, int byteLength){
		byte bytEucKr[]=null;
		int readStart = 0;
		int readEnd = 0;
		int lenEucKr = 0;
		int iChar = 0;
		int i = 0;
		try{
			bytEucKr = data.getBytes("EUC-KR");	// EUC-KR 길이를 기준으로 작업
			lenEucKr = bytEucKr.length;
						
			for(i = 0; i < lenEucKr; i++){
				if(position <= i) break;
				
				iChar = bytEucKr[i];
				if(iChar > 127 || iChar < 0){	// 2바이트 문자이므로 다음 바이트를 건너뜀
					i++;
				}
				
				readStart++;
			}
			
			// readStart and readEnd are character indexes into data; the second loop walks the
			// EUC-KR bytes from byte i, where the first loop stopped.
			readEnd = readStart;
			int lenEnd = i + byteLength;
						
			for(int j = i; j < lenEnd; j++){
				iChar = bytEucKr[j];
				if(iChar > 127 || iChar < 0){	// 2바이트 문자이므로 다음 바이트를 건너뜀
					j++;
				}
				
				readEnd++;
			}
			
		}catch(Exception e){
			e.printStackTrace();	
		}
		
		String tmpStr = data.substring(readStart, readEnd);
		try {
			int tmpLen = tmpStr.getBytes("EUC-KR").length;
			// If the last character is two bytes and overflows byteLength, it is replaced by one
			// space.
			if (tmpLen > byteLength) { // 잘린 결과가 byteLength 를 넘으면 마지막 글자를 공백으로 대신한다
				return data.substring(readStart, readEnd - 1) + " ";
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return data.substring(readStart, readEnd);
	}

	/**
	 * Left pad
	 * @param str 원문
	 * @param maxLen 간격 길이
	 * @return 공백이 채워진 새로운 String  
	 */
	public static String toLeftPad(String str, int maxLen) {
		// toByteLength gives -1 for blank input, so its length is counted by chars (one byte each).
		int space = maxLen - (isNullEmpty(str) ? String.valueOf(str).length() : toByteLength(str));
		String tmp = "";
		for (int i = 0; i < space; i++) {
			tmp += " ";
		}
		return tmp + str;
	}
	
	/**
	 * Right pad
	 * @param str 원문
	 * @param maxLen 간격 길이
	 * @return 원문 뒤에 공백이 채워진 새로운 String
	 */
	public static String toRightPad(String str, int maxLen) {
		int space = maxLen - (isNullEmpty(str) ? String.valueOf(str).length() : toByteLength(str));
		String tmp = "";
		for (int i = 0; i < space; i++) {
			tmp += " ";
		}
		return str + tmp;
	}
	
	/**
	 * EUC-KR Right pad
	 * @param str 원문
	 * @param maxLen 간격 길이
	 * @return 원문 뒤에 공백이 채워진 새로운 String
	 */
	public static String toEucKrRightPad(String str, int maxLen) {
		int space = maxLen - (isNullEmpty(str) ? String.valueOf(str).length() : toByteEucKrLength(str));
		String tmp = "";
		for (int i = 0; i < space; i++) {
			tmp += " ";
		}
		return str + tmp;
	}
	
}
