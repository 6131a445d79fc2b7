/*
 * Filters directory entries against wildcard name patterns and lists the matching files,
 * optionally through every subdirectory. The constructor parses the patterns into index-aligned
 * name and extension rules. accept tests an entry against each pair through checkRule. The static
 * dir methods pass a new FileSelect to File.list and use getSubDir for recursion. Failures come
 * back as null.
 */
package com.lordara.moasign.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.util.Vector;

public class FileSelect implements FileFilter,FilenameFilter{

	private String nameFilter[];
	private String extFilter[];
	/**
	 * When false, accept rejects anything that is not a regular file.
	 */
	private boolean dirSearch = false;
	private static PrintStream out = System.out;
	
	public FileSelect(String filterStr) throws Exception{
		this(filterStr,false);
	}
	
	/**
	 * Any exception raised while parsing is replaced by one generic exception.
	 */
	public FileSelect(String filterStr,boolean dirSearch) throws Exception{
		this.dirSearch = dirSearch;
		try{
			String filterArr[] = Util.split(filterStr,',');
			nameFilter = new String[filterArr.length];
			extFilter  = new String[filterArr.length];
			
			for(int i=0;i<filterArr.length;i++){
				int pos=0;
				// Each pattern is split at its last dot, so "a.b.txt" gives name rule "a.b" and
				// extension rule "txt"; a lone "." matches everything.
				if((pos = filterArr[i].lastIndexOf("."))>=0){
					if(filterArr[i].length()==1){
						nameFilter[i] = "*";
						extFilter[i]  = "*";
					}
					else{
						nameFilter[i] = filterArr[i].substring(0,pos);
						extFilter[i]  = filterArr[i].substring(pos+1);
					}
				}
				else{
					// An empty extension rule matches only names without an extension.
					nameFilter[i] = filterArr[i];
					extFilter[i]  = "";
				}
			}
		}
		catch (Exception e) {
			throw new Exception("Error:파일 필터 형식을 잘못 지정하셨습니다.");
		}		
	}
	
	public boolean accept(File dir,String name){
		 return accept(new File(dir,name));
	}
	
	public boolean accept(File pathname){
		String fileName = pathname.getName();
			
		if(!dirSearch && !pathname.isFile()) return false;
		
		int pos=0;
		String name;
		String ext;
		// Names split the same way, so "report.tar.gz" is checked as name "report.tar" and
		// extension "gz".
		if((pos = fileName.lastIndexOf("."))>=0){
			name = fileName.substring(0,pos);
			ext  = fileName.substring(pos+1);
		}
		else{
			name = fileName;
			ext  = "";
		}
		
		for(int i=0;i<nameFilter.length;i++){
			if(checkRule(nameFilter[i],name) && checkRule(extFilter[i],ext)) return true;
		}
		
		return false;
	}
	
	/**
	 * Supports one "*" as prefix form "abc*", suffix form "*abc", contains form "*abc*", or an
	 * exact literal; shapes like "a*b" never match. For rule "rep*" and "report", finder is "rep",
	 * which equals the first three characters, so it returns true.
	 */
	private boolean checkRule(String rule,String chkStr){
		int spos = rule.indexOf("*");
		int epos = rule.lastIndexOf("*");
		String finder;
		
		if(rule.equals("*")) return true;
		
		if(rule.equals("")){
			if(chkStr.equals("")) return true;
		}
		else{
			if(spos==epos && spos==rule.length()-1){
				finder = rule.substring(0,spos);
				
				if(chkStr.length()>=finder.length() && chkStr.substring(0,finder.length()).equals(finder))
					return true;
			}
			else if(spos==epos && spos==0){
				finder = rule.substring(1);
				
				if(chkStr.length()>=finder.length() && chkStr.substring(chkStr.length()-finder.length()).equals(finder))
					return true;
			}
			else if(spos==0 && epos==rule.length()-1)
			{
				finder = rule.substring(1,rule.length()-1);				
				
				if(chkStr.indexOf(finder)>=0) return true;
			}			
			else if(spos==epos && spos==-1){
				finder = rule;
				if(chkStr.equals(finder)) return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Incremented on every getSubDir call, including recursive ones, and never reset here.
	 */
	public static int dept=0;
	
	/**
	 * Collects canonical paths of all directories below rootDir depth-first, each parent before
	 * its subdirectories; returns null for a file, for no subdirectories, or when listFiles gives
	 * null and the resulting exception is caught.
	 */
	public static String[] getSubDir(String rootDir){
		Vector buf = new Vector();
		dept++;
		File f = new File(rootDir);
		if(f.isFile()) return null;
		try{			
			File list[] = f.listFiles();
			
			for(int i=0;i<list.length;i++){	
				if(list[i].isDirectory()){
					buf.addElement(list[i].getCanonicalPath());
					String sub[] = getSubDir(list[i].getCanonicalPath());
					if(sub!=null) {
						for(int j=0;j<sub.length;j++){
							buf.addElement(sub[j]);
						}
					}
				}
			}
			if(buf.size()> 0){
				String
				result[] = new String[buf.size()];
			
				for(int i=0;i<result.length;i++)
					result[i] = (String)buf.elementAt(i);
				
				return result;
			}
			else return null;
			
		}
		catch(Exception e){
			return null;
		}
	}
	
	public static String[] dir(String path,boolean subDir){
		try{
			File f = new File(path);

			// "*.*" becomes name and extension rules of "*", so every file passes.
			if(f.isDirectory() && f.exists()) return dir(path,"*.*",subDir);			
			else{
				// With no '/' pos is -1, substring throws and the catch returns null.
				int pos = path.lastIndexOf('/');
				String rootDir = path.substring(0,pos);
				String fileNames = path.substring(pos+1);
				
				return dir(rootDir,fileNames,subDir);
			}						
		}
		catch(Exception ex){
			return null;
		}
	}
	
	public static String[] dir(String rootDir,String fileNames,boolean subDir){
		return dir(rootDir, fileNames, subDir, false);
	}
	/**
	 * With subDir, match counts of all subdirectories are summed first so allList is sized once.
	 */
	public static String[] dir(String rootDir,String fileNames,boolean subDir, boolean dirSearch){
		try{
			File root = new File(rootDir);
			
			if(!root.exists()) {
				out.println(
					"[Error] " + 
					rootDir + 
					" 은(는) 존재하지 않는 디렉토리 입니다.");
				return null;
			}
			
			String 
			list[] = root.list(new FileSelect(fileNames,dirSearch));
					
			if(!subDir) return list;
			
			String 
			subFiles[][],
			allList[],	subName[],
			subList[] = getSubDir(rootDir);			
			
			int  spos=0,size;
			
			if(subList!=null){
				subFiles = new String[subList.length][];
				size = list.length;
			
				for(int i=0;i<subList.length;i++){
					File s = new File(subList[i]);
					subFiles[i] = s.list(new FileSelect(fileNames,dirSearch));
					
					if(subFiles[i] != null) size+=subFiles[i].length;
				}
				
				allList = new String[size];
				
				for(int i=0;i<list.length;i++) allList[spos++] = "./" + list[i];
				
				subName = new String[subList.length];
				
				for(int i=0;i<subList.length;i++){
					if(subFiles[i]!=null){
						// Backslashes are normalised so the canonical root can be located in the
						// canonical subdirectory path and stripped off, leaving a path relative to the root.
						String dirTmp = Util.replace(subList[i],'\\','/');
						rootDir = Util.replace(root.getCanonicalPath(),'\\','/');
						int rpos = dirTmp.indexOf(rootDir);
					
						// For root "/data" and subdirectory "/data/a/b", file "x.txt" is stored as
						// "./a/b/x.txt".
						subName[i] = "."+dirTmp.substring(rpos + rootDir.length());
				
						for(int j=0;j<subFiles[i].length;j++) 
							allList[spos++] = subName[i] + "/" + subFiles[i][j];						
					}
				}
				
				list = allList;
			}
			
			return list;
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
}
