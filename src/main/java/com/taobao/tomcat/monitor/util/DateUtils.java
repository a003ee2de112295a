/*
 * Tells whether a millisecond timestamp falls on the current calendar day.
 */
package com.taobao.tomcat.monitor.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具类
 * 
 */
public class DateUtils {
	
	public static boolean isToday( long t ){
		Calendar now = Calendar.getInstance();
		now.setTime( new Date() );
		
		Calendar current = Calendar.getInstance();
		current.setTimeInMillis( t );
		// Needs under 24 hours elapsed and the same day of month: 23:00 yesterday checked at 01:00
		// is 2 hours ago but on a different date, so the result is false.
		if( now.getTimeInMillis() - t < 24 * 60 * 60 * 1000 ){
			if( now.get( Calendar.DATE ) - current.get( Calendar.DATE ) == 0 ){
				return true ;
			}
		}
		return false ;
	}
}
