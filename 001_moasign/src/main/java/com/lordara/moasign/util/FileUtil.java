package com.lordara.moasign.util;

import java.io.File;
import java.util.regex.Pattern;

/**
 * 파일관련 유틸리티 클래스<br>
 * 파일이름 변경, 삭제, 디렉토리 생성, 파일 중복 확인 등 
 * 
 */
public class FileUtil {
	
	/**
	 * 파일이름 변경 함수
	 * @param oldName
	 * @param newName
	 */
	public static synchronized void renameFile(String oldName, String newName) {
		File oldFile =  new File(oldName);
		if(oldFile.exists()){
			File newFile =  new File(newName);
			
			//파일 이름 변경
			boolean bRst = oldFile.renameTo(newFile);	
			System.out.println("# Rename file : "+oldName+"->"+newName+" [result : "+bRst+"]");
		}
	}

	/**
	 * 파일 삭제 함수
	 * @param path
	 */
	public static synchronized void removeFile(String path) {
		File file =  new File(path);
		if(file.exists()){
			boolean bRst = file.delete();
			System.out.println("# Remove file : "+path+"[result : "+bRst+"]");
		}
	}

	/**
	 * 디렉토리 생성 함수
	 * @param path
	 */
	public static synchronized void createDirectory(String path) {
		File file =  new File(path);
		if(!file.exists()){
			boolean bRst = file.mkdirs();
			System.out.println("# Create Directory : "+path+"[result : "+bRst+"]");
		}
	}
	

	/**
	 * 디렉토리 생성 함수
	 * @param path1, path2
	 * @return 생성 대상 디렉토리 경로 반환
	 */
	public static synchronized String createDirectory(String path1, String path2) {
		// Adds "/" only when path1 does not already end with one, so "a/" + "b" and "a" + "b" both
		// give "a/b".
		String sPath = path1+(path1.length()==(path1.lastIndexOf("/")+1)?"":"/")+path2;
		File file =  new File(sPath);
		if(!file.exists()){
			boolean bRst = file.mkdirs();
			System.out.println("# Create Directory : "+sPath+"[result : "+bRst+"]");
		}
		return sPath;
	}
	
	/**
	 * 파일 존재 확인 함수
	 * 존재할 경우 신규 생성 될 파일명 반환
	 * @param path, fileName
	 * @return 존재하지 않는 파일명 반환
	 */
	public static synchronized String existCheckNewFile(String path, String fileName) {
		// Looks for a free name by recursion: "x.txt" becomes "x(1).txt", then "x(2).txt", and so
		// on. fileName must contain a dot, or substring throws.
		File file =  new File(path+"/"+fileName);
		if(file.exists()){
			String sNm = fileName.substring(0, fileName.lastIndexOf("."));
			String sExt = fileName.substring(fileName.lastIndexOf("."), fileName.length());
			// The numbered form applies only when ')' is the last character of the name and its
			// first ')', and the text after the last '(' is a number; any other name gets "(1)".
			if(sNm.endsWith(")") && sNm.indexOf(")")==(sNm.length()-1)){
				String sIdx = sNm.substring(sNm.lastIndexOf("(")+1, sNm.lastIndexOf(")"));
				Pattern pnum = Pattern.compile("[\\d]+");
				if(pnum.matcher(sIdx).matches()){
					fileName = sNm.substring(0, sNm.lastIndexOf("("))+"("+(Integer.parseInt(sIdx)+1)+")"+sExt;
					fileName = existCheckNewFile(path, fileName);
				}else{
					fileName = existCheckNewFile(path, sNm+"(1)"+sExt);
				}
			}else{
				fileName = sNm+"(1)"+sExt;
				fileName = existCheckNewFile(path, fileName);
			}
		}
		return fileName;
	}
}
