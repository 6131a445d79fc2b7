/*
 * Wraps a Logger obtained for a class or class name and forwards messages at warn, info, debug,
 * fatal and error levels. Overloads taking a remote IP and request ID prefix the message with a
 * header built by generateLogHeader.
 */
package com.lordara.moasign.util;

import com.lordara.inibase.logger.Logger;

public class MoaSignServerLogger {
	
	/**
	 * Set by either constructor; every method delegates to it.
	 */
	Logger logger;
	
	public MoaSignServerLogger(String cls) {
		logger = Logger.getLogger(cls);
	}

	public MoaSignServerLogger(Class cls) {
		logger = Logger.getLogger(cls);
	}

	public void warn(String msg) {
		logger.warn(msg);
	}
	
	public void warn(String remoteIP, String reqID, String msg) {
		logger.warn(generateLogHeader(remoteIP, reqID) + msg);
	}
	
	public void info(String msg) {
		logger.info(msg);
	}
	
	public void info(String remoteIP, String reqID, String msg) {
		logger.info(generateLogHeader(remoteIP, reqID) + msg);
	}
	
	public void debug(String msg) {
		logger.debug(msg);
	}
	
	public void debug(String remoteIP, String reqID, String msg) {
		logger.debug(generateLogHeader(remoteIP, reqID) + msg);
	}

	public void fatal(String msg) {
		logger.fatal(msg);
	}
	
	public void fatal(String msg, Throwable th) {
		logger.fatal(msg, th);
	}
	
	public void fatal(String remoteIP, String reqID, String msg) {
		logger.fatal(generateLogHeader(remoteIP, reqID) + msg);
	}

	public void fatal(String remoteIP, String reqID, String msg, Throwable th) {
		logger.fatal(generateLogHeader(remoteIP, reqID) + msg, th);
	}
	
	public void error(String msg) {
		logger.error(msg);
	}
	
	public void error(String remoteIP, String reqID, String msg) {
		logger.error(generateLogHeader(remoteIP, reqID) + msg);
	}
	
	public void error(String remoteIP, String reqID, String msg, Throwable th) {
		logger.error(generateLogHeader(remoteIP, reqID) + msg, th);
	}
	
	/**
	 * Null values become empty strings so the header keeps its shape; remoteIP null and reqID "R1"
	 * give "[][reqID: R1] ", whose trailing space separates it from the message.
	 */
	private String generateLogHeader(String remoteIP, String reqID) {
		StringBuffer buff = new StringBuffer();
		
		if ( remoteIP == null ) {
			remoteIP = "";
		}
		if ( reqID == null ) {
			reqID = "";
		}
		
		buff.append("[").append(remoteIP).append("]");
		buff.append("[reqID: ").append(reqID).append("] ");

		return buff.toString();
		
	}

}
