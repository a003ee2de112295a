/*
 * File helpers that read a whole text file, take an extension, report a size in megabytes, and
 * check a path against allowed root directories. The roots are filled when the class loads, from
 * user.home, project.name and two optional system properties. havePermission accepts a path only
 * if its canonical form equals a root or lies beneath one.
 */
package com.taobao.tomcat.monitor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * 文件工具类
 * 
 */
public class FileUtils {

	// 项目名称
	private static final String PROJECT_NAME = System.getProperty("project.name") ;
	// 用户根目录
	private static final String USER_HOME = System.getProperty("user.home");
	// 可以访问的文件域
	private static final Set<String> ROOT_DIRECTORY = new HashSet<String>(8); 
	
	static{
		ROOT_DIRECTORY.add(USER_HOME + File.separator + "cai");
		ROOT_DIRECTORY.add(USER_HOME + File.separator + "logs");
		// If project.name is unset, string concatenation makes this root end in a directory
		// literally named null.
		ROOT_DIRECTORY.add(USER_HOME + File.separator + PROJECT_NAME);
		delayInitSecurityRoot() ;
	}
	
	/**
	 * Can be called again after class loading to pick up properties set later; the set ignores
	 * roots already present.
	 */
	public static void delayInitSecurityRoot(){
		String tmpPath = System.getProperty("com.taobao.pandora.tmp_path") ;
		String pandoraPath = System.getProperty("pandora_path") ;
		if( tmpPath != null ){
			ROOT_DIRECTORY.add(tmpPath) ;
		}
		if( pandoraPath != null ){
			ROOT_DIRECTORY.add(pandoraPath) ;
		}
	}
	
	/**
	 * 读取文件内容
	 * 
	 */
	public static String readFile( final String path )
			throws Exception {
		BufferedReader reader = null;
		StringBuffer sb = new StringBuffer();
		try {
			reader = new BufferedReader(new FileReader(new File(path)));
			String line;
			while ( (line = reader.readLine()) != null  ){
				// readLine drops line terminators, so every line, the last included, ends with a
				// single newline.
				sb.append( line + "\n" );
			}
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
		}
		return sb.toString();
	}
	
	/**
	 * 根据文件名获取后缀为文件的后缀
	 * 
	 */
	public static String getFileExtension(String fileName) {
		String fileType = "";

		int dotPos = fileName.lastIndexOf('.');
		// Needs a dot after the first character: "a.tar.gz" gives "gz", while ".bashrc" or a name
		// with no dot gives an empty string.
		if (0 < dotPos) {
			fileType = fileName.substring(dotPos + 1);
		}
		return fileType;
	}

	/**
	 * 返回文件大小
	 * 
	 */
	public static Double getFileSize(File f) {
		// Divides by 1048576 exactly; the divisor is a power of two, so the quotient always
		// terminates: 1572864 bytes gives 1.5.
		return new BigDecimal(f.length()).divide( new BigDecimal(1024*1024) ).doubleValue() ;
	}
	
	public static String getFileSizeStr(File f) {
		return new BigDecimal(f.length()).divide( new BigDecimal(1024*1024) ).toPlainString() ;
	} 
	
	/**
	 * 判断是否有权限访问文件域
	 * 
	 */
	public static boolean havePermission( String path ){
		String target;
		try {
			// The canonical form resolves ".." and symbolic links before comparing; a path that
			// cannot be resolved is refused.
			target = new File( path ).getCanonicalPath();
		} catch (IOException e) {
			return false ;
		}
		for( String fileSecurity : ROOT_DIRECTORY ){
			String base;
			try {
				base = new File( fileSecurity ).getCanonicalPath();
			} catch (IOException e) {
				continue ;
			}
			// Adding the separator keeps a root such as /home/u/logs from matching /home/u/logs2.
			String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
			if( target.equals( base ) || target.startsWith( prefix ) ){
				return true ;
			}
		}
		return false ;
	}
}
