/*
 * Static string helpers. split breaks text on a separator but keeps a double-quoted run as one
 * item, replace swaps one character for another, and getTraceString turns the stack trace of an
 * exception into text.
 */
package com.lordara.moasign.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * 문자열 분리, 문자 치환, 예외 추적 문자열 등 공통 유틸리티
 */
public class Util {

	// 구분자로 나누되, 큰따옴표로 묶인 부분은 하나의 항목으로 취급
	public static String[] split(String source,char s) {
        Vector v=new Vector();
        // cnt counts the characters since the current field began, and last is the index where
        // that field starts.
        int cnt 	= 0;
        int last 	= 0;
        boolean quotationOpen  = false;		        
        boolean quotationClose = false;
        String tmp;
		
        // Null or empty input gives null, not an empty array.
        if( source == null || source.equals("") ) {
            return null;
		}
        char cArray[] = source.toCharArray();
        for(int i=0;i<cArray.length;i++){
			cnt++;
	
            if (cArray[i]=='"'){
				if(!quotationOpen){
					// An opening quote is left out of the field: the field start moves past it and
					// it is not counted.
					last++;
					cnt--;
					quotationOpen = true;
					quotationClose = false;
				}
				else{
					quotationOpen = false;
					quotationClose = true;
				}
		    }
		               
            // Example: a,"b,c" with ',' gives "a" at the first comma. The closing quote then ends
            // "b,c" (start 3, length 3) without waiting for a separator. Adjacent separators, as
            // in a,,b, give an empty field between them.
            if ((cArray[i]==s && !quotationOpen)||quotationClose){                  
                tmp=new String(cArray,last,cnt-1);
                v.addElement(tmp);
                cnt=0;
                last=i+1;
                quotationClose = false;
            }
        }
		
        // The text after the last separator is added only when it is not empty, so "a," gives just
        // "a".
        if( last < cArray.length )
            v.addElement(source.substring(last));

        String[] result = new String[v.size()];
	
        for( int i=0 ; i<result.length ; i++ )
		result[i] = (String)v.elementAt(i);
		
        return result;	
	}
	
	public static String replace(String source,char f,char c){
		StringBuffer buf = new StringBuffer();
		
		for(int i=0;i<source.length();i++)
		{
			// Every occurrence of f is replaced, and the result is built into a new buffer.
			if(source.charAt(i)==f) buf.append(c);
			else					buf.append(source.charAt(i));
		}
		
		return buf.toString();
	}
	
	/**
	 * 예외의 stack trace 를 문자열로 반환
	 */
	public static String getTraceString(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
