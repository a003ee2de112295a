package com.taobao.tomcat.monitor.util;

import com.taobao.tomcat.monitor.rest.war.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5相关工具类
 * 
 */
public class MD5Utils {
	
	/**
	 * 计算文本字符的MD5摘要
	 * 
	 * @param str
	 *            待计算文本
	 * @return Base64编码的摘要
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public static String encoderByMd5( String str )
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// 确定计算方法
		MessageDigest md5 = MessageDigest.getInstance( "MD5" );
		// 使用Base64编码，标志2为不换行
		return Base64.encodeToString( md5.digest( str.getBytes( "utf-8" ) ),
				Base64.NO_WRAP );
	}

}
