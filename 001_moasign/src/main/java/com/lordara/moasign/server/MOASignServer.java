/*
 * Relays a signing job between a browser page and a separate signing client by parking its state
 * in the HTTP session, with the "Action" request parameter choosing the step. registFunc stores a
 * MOASignData under the key "MoaSignReqID" plus a number and returns the caller's cookie string
 * and that number. getFunc gives the client the function name, parameters and an optional policy
 * carrying a nonce and server time. setResult stores the client's answer, and getResult lets the
 * browser poll for it; moasignEX registers and returns a policy in a single call. Each step gets
 * its session from getSession, whose behaviour follows the configured cluster mode. Every action
 * reads configuration from the PropertyManager loaded in init, and the static fields
 * CACertStore.remoteAddr and CACertStore.reqID are overwritten per request. Failures are written
 * to the response body as text from MOASignError.
 */
package com.lordara.moasign.server;

import com.lordara.core.crypto.INISecureRandom;
import com.lordara.core.util.Base64Util;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.moasign.server.init.PropertyManager;
import com.lordara.moasign.util.MoaSignServerLogger;
import com.lordara.moasign.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * One servlet instance serves every request, so its fields are shared by all threads; only
 * generateReqID and removeSession are synchronized, and they lock the servlet itself.
 */
public class MOASignServer extends HttpServlet implements MOASignConstant {
	private static final long	serialVersionUID	= 8656287035560648344L;

	/**
	 * Filled by init and released by destroy; it supplies the cluster mode, both encodings, trace
	 * IPs, allowed domains, cookie names, the verify option and policy text read by the action
	 * methods.
	 */
	private PropertyManager propMgr = new PropertyManager();
	
	/**
	 * Path passed to propMgr.load, taken from the MOASignServerConfig init parameter.
	 */
	private String			propFile;
	/**
	 * Character set passed to propMgr.load, taken from the MOASignServerCharSet init parameter.
	 */
	private String 			charset;
	private MoaSignServerLogger		logger			= new MoaSignServerLogger( this.getClass() );
	/**
	 * Turns an error code and its argument array into the message text that sendError writes to
	 * the client.
	 */
	private MOASignError	me				= new MOASignError();

	/**
	 * The property load must finish before any request is served, because every action reads
	 * propMgr without checking whether it was loaded.
	 */
	public void init (ServletConfig config) throws ServletException {
		logger.info("init start");
		propFile = config.getInitParameter( "MOASignServerConfig" );
		charset = config.getInitParameter( "MOASignServerCharSet" );

	    // proeprty load
		propMgr.load(propFile , charset);
	}
	
	/**
	 * Lets propMgr release what it holds when the container takes the servlet out of service.
	 */
	public void destroy () {
		propMgr.close();
	}

	/**
	 * GET and POST follow the same path. A null session can only come from cluster mode 2 when its
	 * class cannot be loaded or built, and it is answered with error 101.
	 */
	public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		HttpSession session = getSession( request, response ,request.getRemoteAddr() , "" );
		if (session == null) {
			sendError( "101", new String[] { "null" }, request, response, "", "" );
			return;
		}
		doService( request, response, session );
	}

	/**
	 * Same flow as doGet, so the client may use either method.
	 */
	public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.debug("doPost start");
		HttpSession session = getSession( request, response ,request.getRemoteAddr() , "" );
		if (session == null) {
			sendError( "101", new String[] { "null" }, request, response, "", "" );
			return;
		}
		doService( request, response, session );
	}

	/**
	 * Trace output is enabled per client: the address must equal one entry of the configured trace
	 * list exactly. A null list or any exception while reading it turns tracing off for that
	 * request.
	 */
	private boolean checkRemoteAddress(String ipAdd)
	{
		try {
			String[] traceIp = propMgr.getTraceIp();

			if(null != traceIp){
				for (int i = 0, sz = traceIp.length; i < sz; i++) {
					if(traceIp[i].equals(ipAdd)){
						return true;
					}
				}

				return false;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sends the step log to debug output only for addresses on the trace list, so other clients
	 * produce no per-step trace.
	 */
	private void printTraceLog(String remoteAddr, String reqIDStr, String traceLog){
		if(checkRemoteAddress(remoteAddr)) logger.debug(remoteAddr, reqIDStr, traceLog);
	}

	/**
	 * For traced clients, logs every cookie and every session attribute holding a MOASignData. It
	 * fetches the session again through getSession, so in mode 2 it sees whatever the configured
	 * class returns.
	 */
	private void printSessionTrace(String Action, HttpServletRequest request, HttpServletResponse response) {
		if(checkRemoteAddress(request.getRemoteAddr())){
			//### Cookie, WAS Session 출력

			StringBuffer bufLog = new StringBuffer();
			bufLog.append( "\nAction[" + Action + "] Cookie and WAS Session" );

			Cookie[] cookies = request.getCookies();
			if(cookies != null) {
				for (int i = 0, len = cookies.length; i < len; i++) {
					bufLog.append( "\n" + request.getRemoteAddr() + " #Cookie [" + cookies[i].getName() + "] = " + cookies[i].getValue() );
				}
			}
			
			
			HttpSession session = getSession( request, response ,request.getRemoteAddr() , "" );
			bufLog.append( "\n" + request.getRemoteAddr() + " #WAS JSESSIONID = " + session.getId() );
			
			try {
				Enumeration enu = session.getAttributeNames();
				while (enu.hasMoreElements()) {
					String name = (String) enu.nextElement();
					try {
						Object value = session.getAttribute( name );
						
						if (value instanceof MOASignData) {
							bufLog.append( "\n" + request.getRemoteAddr() + " #Session MoaSignData[" + name + "]=" + value.toString() );
						}
					} catch (Exception e) {
						e.printStackTrace();
						logger.error( request.getRemoteAddr(), Action, session.getId(), e );
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error( request.getRemoteAddr(), Action, session.getId(), e );
			}
			logger.debug( bufLog.toString() );
		}
	}

	/**
	 * Step 1, called by the browser: it validates funcName, paramCount and param1..paramN, stores
	 * a new MOASignData in the session, and answers "SESSION=<encoded cookie string>&reqID=<n>".
	 * The client must present that cookie string so that its later calls reach the same session.
	 */
	private void actionRegistFunction (HttpServletRequest request, HttpServletResponse response, HttpSession session, String remoteAddr) throws IOException {

		// request 파라메타
		// param 1 : 호출 function명
		// param 2 : parameter 갯수
		// param 2+n : parameter 값

		int paramCount = 0;

		// Gives the smallest positive number not yet used by a MoaSignReqID attribute in this
		// session, or -1 if the session cannot be read.
		int reqID = generateReqID( propMgr.getSessionClusterMode(), request, response );

		String reqIDStr = reqID + "";

		//	CA인증서 배열 정보 확인을 위한 변수 입니다.
		CACertStore.reqID = reqIDStr;

		StringBuffer bufLog = new StringBuffer();
		bufLog.append( "[Step1-1] Browser -> Server request (actionRegistFunction) : " ).append( "\n" );
		bufLog.append( "Request parameters" ).append( "\n" );
		bufLog.append( requestToString( request ) );
		printTraceLog( remoteAddr, reqIDStr, bufLog.toString() );

		BufferedReader br = new BufferedReader( new InputStreamReader( request.getInputStream() ) );
		String tmp = "";
		StringBuffer postData = new StringBuffer();
		while ((tmp = br.readLine() ) != null) {
			postData.append( tmp );
		}

		// A missing funcName fails with error 200 before anything is stored.
		String funcName = request.getParameter( "funcName" );
		if (funcName == null) {
			sendError( "200", new String[] { "null" }, request, response, reqIDStr, bufLog.toString() );
			return;
		}

		// An absent paramCount leaves the count at 0, so no paramN values are read. A non-numeric
		// value fails with error 201. A negative value makes the array allocation below throw, and
		// doService reports that as error 999.
		String paramCountString = request.getParameter( "paramCount" );
		if (paramCountString != null) {
			try {
				paramCount = Integer.parseInt( paramCountString );
			} catch (Exception e) {

				sendError( "201", new String[] { paramCountString }, request, response, reqIDStr, bufLog.toString() );
				return;
			}
		}

		String[] params = new String[paramCount];
		// Parameters are numbered from 1. With paramCount=2 both param1 and param2 must be
		// present; the first one missing fails with error 202, which reports the count and that
		// parameter's name.
		for (int i = 0; i < paramCount; i++) {
			String paramName = "param" + (i + 1);
			params[i] = request.getParameter( paramName );
			if (params[i] == null) {
				sendError( "202", new String[] { paramCount + "", paramName }, request, response, reqIDStr, bufLog.toString() );
				return;
			}
		}

		// Joins the values unencoded, for example "param1=a&param2=b"; getFunc later sends the
		// string to the client exactly as it is stored here.
		String paramString = buildParamString( params );
		logger.debug( remoteAddr, reqIDStr, " build paramString: [" + paramString + "]" );

		MOASignData data = new MOASignData( funcName, reqID, paramCount, paramString );
	
		// 윈도우 여부를 판별
		String userAgent = request.getHeader("User-Agent").toLowerCase();
		data.setRemoteAddr( remoteAddr );
		// isWin is false only when the lowercased User-Agent contains "mobile"; getFunc reads this
		// flag for its verify check.
		data.setIsWin( isWin( userAgent ) );
		
		// A Referer that is not a valid URL makes new URL throw, and doService reports that as
		// error 999.
		String referer = request.getHeader( "Referer" );
		String refererHost = null;
		if (!StringUtil.isNullEmpty( referer )) {
			logger.debug( remoteAddr, reqIDStr, "  referer: " + referer );
			
			refererHost = new URL(referer).getHost();
		}
		
		// referer 검사 부분
		boolean refererResult = checkReferer( refererHost, request.getRemoteAddr(), reqIDStr );
		// A failed referer check does not stop registration. The result is saved and enforced in
		// getFunc as error 105.
		data.setRefererResult(refererResult);
	
		// The "MoaSignReqID" prefix on this key is what generateReqID, getData and removeSession
		// look for.
		session.setAttribute( "MoaSignReqID" + reqID, data );

		StringBuffer sessionInfo = new StringBuffer();
		// Builds the cookie string the client will replay, as a series of "name=value; " entries.
		// Each branch below puts exactly one entry for the session-id cookie name into it.
		if (propMgr.getOnlySessionID()) {
			// propMgr.getOnlySessionID() : session.getId() 항목만 특정하여 생성 모드(true) / 현재의 모든 쿠키 헤더 삽입
			// 모든 쿠키 헤더를 포함할 경우 여러 JSESSION 쿠키가 존재하는 사용자는 반드시 한개의 JSESSION만 포함.
			String sessionId = "";

			// With useCookie on, the id comes from the cookie whose name equals getSessionIDName.
			// If cookies exist but none has that name, sessionId stays empty and an empty value is
			// sent.
			if (propMgr.getUseCookie()) {
				logger.info( remoteAddr, reqIDStr, "   cookie에서 SESSIONID를 추출 합니다." );
				// Cookie을 사용하는 과정
				Cookie[] cookies = request.getCookies();
				if (cookies != null) {
					for (int i = 0, len = cookies.length; i < len; i++) {
						if (cookies[i].getName().equals( propMgr.getSessionIDName() )) {
							sessionId = cookies[i].getValue();
							break;
						}
					}
				} else {
					logger.warn( remoteAddr, reqIDStr, "   cookie에서 SESSIONID를 추출 할 수 없어 session.getId()로 SESSIONID를 추출 합니다." );
					sessionId = session.getId();
				}
			} else {
				// session을 사용하는 과정
				logger.info( remoteAddr, reqIDStr, "   session.getId()로 SESSIONID를 추출 합니다." );
				sessionId = session.getId();
			}
			logger.debug( remoteAddr, reqIDStr, "   SESSIONID: " + sessionId );
			
			// The session cookie is written first; after it come only the cookies named in the
			// mandatory-cookie list.
			sessionInfo.append( propMgr.getSessionIDName() ).append( "=" ).append( sessionId );
			sessionInfo.append( ";" ).append( " " );

			Cookie[] cookie = request.getCookies();
			if (cookie != null) {
				for (int i = 0, len = cookie.length; i < len; i++) {

					// Names are matched case-insensitively, and a null mandatory list adds
					// nothing.
					if (checkCookieName( cookie[i].getName() )) {
						sessionInfo.append( cookie[i].getName() );
						sessionInfo.append( "=" );
						sessionInfo.append( cookie[i].getValue() );
						sessionInfo.append( ";" ).append( " " );
					}
				}
			}
			logger.debug(remoteAddr, reqIDStr, "   sessioninfo: "+sessionInfo.toString());
		} else {
			// 현재의 모든 쿠키 헤더 삽입
			// propMgr.getOnlySessionID() : session.getId() 항목만 특정하여 생성 모드(true) / 현재의 모든 쿠키 헤더 삽입
			Cookie[] cookie = request.getCookies();
			// With no cookies at all, both branches use session.getId(); only the log level and
			// the message differ.
			if (cookie == null) {	String sessionId = "";
				// CookieHeader에 insert할 Cookie가 없는 경우에 session.getId()로 추출

				logger.debug( remoteAddr, reqIDStr, "   cookie가 존재하지 않습니다." );

				if (propMgr.getUseCookie()) {
					logger.warn( remoteAddr, reqIDStr, "   cookie에서 SESSIONID를 추출 할 수 없어 session.getId()로 SESSIONID를 추출 합니다." );
					sessionId = session.getId();
				} else { // use session id
					// session을 사용하는 과정
					logger.info( remoteAddr, reqIDStr, "   session.getId()로 SESSIONID를 추출 합니다." );
					sessionId = session.getId();
				}

				sessionInfo.append( propMgr.getSessionIDName() ).append( "=" ).append( sessionId );
				sessionInfo.append( ";" ).append( " " );
			} else {
				// CookieHeader에 insert할 Cookie가 1개 이상 존재하는 경우

				int cookieSize = cookie.length;
				// Only the first cookie whose name matches the session-id name (ignoring case) is
				// written. For two JSESSIONID cookies, the second is logged and dropped; cookies
				// with any other name are all copied.
				boolean isDup = false;
				for (int i = 0; i < cookieSize; i++) {
					if (cookie[i].getName().equalsIgnoreCase( propMgr.getSessionIDName() ) ) {
						// cookie 이름이 같은 경우
						if (!isDup) {
							sessionInfo.append( cookie[i].getName() );
							sessionInfo.append( "=" );

							// useCookie decides whether the matching cookie keeps its own value or
							// takes the server-side session id in its place.
							if (propMgr.getUseCookie()) {
								logger.info( remoteAddr, reqIDStr, "   cookie에서 SESSIONID를 추출 합니다." );
								//Cookie을 사용하는 과정
								sessionInfo.append( cookie[i].getValue() );
							} else {// use session id
								// session을 사용하는 과정
								logger.info( remoteAddr, reqIDStr, "   session.getId()로 SESSIONID를 추출 합니다." );
								sessionInfo.append( session.getId() );
							}
							
							sessionInfo.append(";").append(" ");
							isDup = true;
						} else {
							logger.debug(remoteAddr, reqIDStr, "   "+propMgr.getSessionIDName()+"가 이미 추가되어 있어 추가하지 않습니다.");
						}
					} else {
						// cookie 이름이 다른 경우
						sessionInfo.append( cookie[i].getName() );
						sessionInfo.append( "=" );
						sessionInfo.append( cookie[i].getValue() );
						sessionInfo.append( ";" ).append( " " );
					}
				}
				logger.debug(remoteAddr, reqIDStr, "   Cookie 조립 후 sessioninfo: "+sessionInfo.toString());
				
				// This is a case-sensitive substring search over the whole string, so the name
				// appearing inside another cookie's name or value also counts as present.
				if (sessionInfo.indexOf( propMgr.getSessionIDName() ) < 0) {
					// propMgr.getSessionIDName() 쿠키가 존재하지 않는 경우
					sessionInfo.append( propMgr.getSessionIDName() ).append( "=" ).append( session.getId() );
					sessionInfo.append( ";" ).append( " " );

					logger.warn( remoteAddr, reqIDStr, "   " + propMgr.getSessionIDName() + " 존재하지 않아 추가합니다." );
					logger.debug(remoteAddr, reqIDStr, "   SESSIONID 추가 후 sessioninfo: "+sessionInfo.toString());
				}
			}
		}

		StringBuffer sb = new StringBuffer();
		sb.append( "SESSION" );
		sb.append( "=" );
		// Each branch adds at least one entry, so the string is never shorter than its trailing ";
		// ", which is cut here. "JSESSIONID=abc; X=1; " becomes "JSESSIONID=abc; X=1" and is then
		// URL-encoded with the response encoding.
		sb.append( URLEncoder.encode( sessionInfo.subSequence( 0, sessionInfo.length() - 2 ).toString(), propMgr.getResponseEncording() ) );
		sb.append( "&" );
		sb.append( "reqID" );
		sb.append( "=" );
		sb.append( reqID );

		printTraceLog( remoteAddr, reqIDStr, "[Step1-2] Server -> Browser response (actionRegistFunction) : " + sb.toString() );
		// The body is sent without a trailing newline, for example
		// "SESSION=JSESSIONID%3Dabc&reqID=3".
		response.getWriter().print( sb.toString() );

		//### Cookie, WAS Session 출력
		printSessionTrace("[Step1]actionRegistFunction["+reqIDStr+"]", request, response);
	}
	
	/**
	 * Step 2, called by the signing client with the reqID from step 1. It marks the job as in
	 * progress, enforces the verify and referer checks, and answers with funcName, an optional
	 * PolicyList, paramCount and the stored parameter string.
	 */
	private void actionGetFunction (HttpServletRequest request, HttpServletResponse response, HttpSession session, String remoteAddr) throws IOException {

		// request 파라메타
		// param 1 : reqID
		
		int reqID = -1;
		String reqIDStr = "";
		String reqIDString = request.getParameter( "reqID" );
		// reqIDStr stays empty in these error logs because the id has not been checked as a number
		// yet. A missing or non-numeric reqID both give error 300.
		if (reqIDString == null) {
			//ReqID(null)의 값을 bufLog에 출력할수 없으므로
			sendError( "300", new String[] { "null" }, request, response , reqIDStr, "" );
			return;
		}
		try {
			reqID = Integer.parseInt( reqIDString );
		} catch (Exception e) {
			//ReqID(ReqID)
			sendError( "300", new String[] { reqIDString }, request, response , reqIDStr, "" );
			return;
		}
		
		reqIDStr = reqIDString;

		//	CA인증서 배열 정보 확인을 위한 변수 입니다.
		CACertStore.reqID = reqIDString;
		
		StringBuffer bufLog = new StringBuffer();
		bufLog.append( "[Step2-1] Client -> Server request (actionGetFunction) : " ).append( "\n" );
		bufLog.append( "Request parameters" ).append( "\n" );
		bufLog.append( requestToString( request ) );
		printTraceLog( remoteAddr, reqIDStr, bufLog.toString() );

		//### Cookie, WAS Session 출력
		printSessionTrace("[Step2]actionGetFunction-before["+reqIDStr+"]", request, response);

		// Looks up "MoaSignReqID"+reqID in the session; an unknown id gives error 302.
		MOASignData data = getData( reqID, propMgr.getSessionClusterMode(), request, response );
		
		if (data == null) {
			sendError( "302", new String[] { reqID + "" }, request, response, reqIDStr, bufLog.toString() );
			return;
		}
		// The flag is set on the stored object before the checks below run, so it stays set even
		// when one of them rejects the call.
		data.setIsIng( true );
		
		logger.info( remoteAddr, reqIDString, "@#@ VerifyOption : "+propMgr.getVerifyOption() );
		logger.info( remoteAddr, reqIDString, "@#@ Is Window : "+data.getIsWin() );
		logger.info( remoteAddr, reqIDString, "@#@ VerifyResult : "+data.getVerifyResult() );
		// VerifyOption(true) 검증을 사용하고, WindowOs가 아니고, VerifyResult(false) 이면 error 처리
		if( propMgr.getVerifyOption() && !data.getIsWin() && !data.getVerifyResult()){
			logger.info( remoteAddr, reqIDString, "@#@ MoaSign Data : "+data.toString() );
			sendError( "104", new String[0], request, response , reqIDStr, bufLog.toString() );
			return;
		}
		
		// Referer 검사 결과값을 참조하여 오류처리
		if( !data.getRefererResult() ){			
			// Uses the referer result saved by step 1, so a foreign Referer on registration is
			// rejected only at this point.
			sendError( "105", new String[0], request, response , reqIDStr, bufLog.toString() );
			return;
		}

		//### CA인증서 배열 정보 추출
		String caCertIDs = request.getParameter("CACertIDs");
		String[] caIDs = null;
		// CACertIDs is a "|"-separated list, so "a|b" gives {"a","b"}. An absent or empty value
		// passes null to getPolicyList.
		if( caCertIDs != null && !caCertIDs.equals("") ){
			caIDs = caCertIDs.split("\\|");
		}

		String funcName = data.getFuncName();
		int paramCount = data.getParamCount();

		StringBuffer sb = new StringBuffer();

		// policy를 적용 new signature
		String policyName = request.getParameter( "PolicyName" );
		String policy = "";

		// The literal text "null" counts as no policy, the same as a missing or empty name.
		if (policyName != null && !policyName.equals("null") && !policyName.equals("")) {
			// policy 가져오기
			//### CA인증서 배열 정보 추가
			try {
				// Any exception from building the policy is reported as error 303 with the policy
				// name.
				policy = propMgr.getPolicyList( policyName, request, response,session,caIDs );
			} catch (Exception e) {
				e.printStackTrace();
				sendError( "303", new String[] { policyName }, request, response , reqIDStr, bufLog.toString() );
				return;
			}

			try {
				// nonce 값 생성
				INISecureRandom random = new INISecureRandom();
				// NONCE_SIZE comes from the MOASignConstant interface. The random bytes are
				// Base64-encoded, and that text is what is kept on the data for replay checking.
				byte[] bytNonce = random.doSecureRandom( NONCE_SIZE );

				String sNonce = new String( Base64Util.encode( bytNonce ) );
				// "Nonce=" is appended right after the policy text; no separator is added here.
				policy = policy + "Nonce=" + URLEncoder.encode( sNonce, propMgr.getResponseEncording() );
				
				// Server timestamp 값 구하기 (초단위)
				long serverTimestamp = System.currentTimeMillis() / 1000;
				// Seconds since the epoch, written as decimal digits and then Base64-encoded; this
				// differs from the 14-digit local time used by moasignEX.
				String sServerStamp = new String( Base64Util.encode( Long.toString( serverTimestamp ).getBytes() ) );
				
				policy = policy + "&ServerTime=" + URLEncoder.encode( sServerStamp, propMgr.getResponseEncording() );

				// replay 방지를위한 로직
				data.setNonce(sNonce);  
				data.setRemoteAddr( remoteAddr );				
				// Writes the object back under the same key so the session entry carries the nonce
				// and the current address.
				session.setAttribute( "MoaSignReqID" + reqID, data );
				
			} catch (Exception e) {
				// Any failure while making the nonce or encoding is reported as error 999 with no
				// message arguments.
				sendError( "999" , null, request, response , reqIDStr, bufLog.toString());
				return;
			}

			sb.append( "funcName" );
			sb.append( "=" );
			sb.append( funcName );
			sb.append( "&" );
			sb.append( "PolicyList" );
			sb.append( "=" );
			// The whole policy is URL-encoded again, so the Nonce and ServerTime values, already
			// encoded above, are encoded twice in the response.
			sb.append( URLEncoder.encode( policy, propMgr.getResponseEncording() ) );
			sb.append( "&" );
			sb.append( "paramCount" );
			sb.append( "=" );
			sb.append( paramCount );

			if (paramCount > 0) {
				sb.append( "&" );
				// The stored "param1=...&param2=..." text is appended unencoded, so a value
				// containing '&' or '=' splits differently on the client side.
				sb.append( data.getParams() );
			}
		} else {
			// Without a policy the response has the same shape, minus the PolicyList field.
			sb.append( "funcName" );
			sb.append( "=" );
			sb.append( funcName );
			sb.append( "&" );
			sb.append( "paramCount" );
			sb.append( "=" );
			sb.append( paramCount );
			
			if (paramCount > 0) {
				sb.append( "&" );
				sb.append( data.getParams() );
			}
		}

		printTraceLog( remoteAddr, reqIDStr, "[Step2-2] Server -> Client response (actionGetFunction) : "+sb.toString() );
		response.getWriter().print( sb.toString() );

		//### Cookie, WAS Session 출력
		printSessionTrace("[Step2]actionGetFunction-after["+reqIDStr+"]", request, response);
	}

	/**
	 * Step 3, called by the signing client: it saves the client's result string on the stored data
	 * for the browser to pick up in step 4. On success it writes nothing to the response body.
	 */
	private void actionSetFunctionResult (HttpServletRequest request, HttpServletResponse response, HttpSession session, String remoteAddr) throws IOException {

		// request 파라메타
		// param 1 : reqID
		int reqID = -1;
		String reqIDStr = "";
		String reqIDString = request.getParameter( "reqID" );
		
		if (reqIDString == null) {
			sendError( "400", new String[] { "null" }, request, response , reqIDStr, "" );
			return;
		}
		try {
			reqID = Integer.parseInt( reqIDString );
		} catch (Exception e) {
			sendError( "400", new String[] { reqIDString }, request, response , reqIDStr, "" );
			return;
		}
		reqIDStr = reqIDString;

		//	CA인증서 배열 정보 확인을 위한 변수 입니다.
		CACertStore.reqID = reqIDString;

		StringBuffer bufLog = new StringBuffer();
		bufLog.append( "[Step3-1] Client -> Server request (actionSetFunctionResult) : " ).append( "\n" );
		bufLog.append( "Request parameters" ).append( "\n" );
		bufLog.append( requestToString( request ) );
		printTraceLog( remoteAddr, reqIDStr, bufLog.toString() );

		//### Cookie, WAS Session 출력
		printSessionTrace("[Step3]actionSetFunctionResult-before["+reqIDStr+"]", request, response);

		MOASignData data = getData( reqID, propMgr.getSessionClusterMode(), request, response );
		if (data == null) {
			sendError( "402", new String[] { reqID + "" }, request, response, reqIDStr, bufLog.toString() );
			return;
		}
		// The result must arrive in the returnValue parameter; without it the call fails with
		// error 401.
		String returnValue = request.getParameter( "returnValue" );
		
		if (returnValue == null) {
			sendError( "401", new String[] { "null" }, request, response, reqIDStr, bufLog.toString() );
			return;
		}

		/* returnValue 안의 "ret=" 뒤 한 글자로 결과 판별 */
		int pos = returnValue.indexOf( "ret=" );
		// The result code is the single character after "ret=". A space is the default when "ret="
		// is absent, which counts as a failure below. A value that ends right after "ret=" makes
		// charAt throw, and doService reports that as error 999.
		char ret = 0x20;
		if (pos != -1) {
			ret = returnValue.charAt( pos + 4 );
		}
		
		// Only '1' counts as success. With reqID 3, "&reqID=3" is URL-encoded (for example to
		// "%26reqID%3D3") and appended, so the browser gets the id back inside the value.
		if (ret == '1') {
			/* 성공일 경우 returnValue 뒤에 reqID를 덧붙임 */

			//## URLEncoder 처리
			String encodeReqID = URLEncoder.encode( "&reqID=" + reqID, propMgr.getResponseEncording() );
			data.setReturnValue( returnValue + encodeReqID );
			
		} else {
			/* 처리중 에러 발생 */
			data.setReturnValue( returnValue );
		}
		data.setRemoteAddr( remoteAddr );
		// Written back so the session holds the result that getResult reads.
		session.setAttribute( "MoaSignReqID" + reqID, data );

		printTraceLog( remoteAddr, reqIDStr, "[Step3-2] Server -> Client response (actionSetFunctionResult) : ok" );

		//### Cookie, WAS Session 출력
		printSessionTrace("[Step3]actionSetFunctionResult-after["+reqIDStr+"]", request, response);
	}

	/**
	 * Step 4, polled by the browser: it prints "ING" while the client is working, "NULL" before
	 * any work has started, and otherwise the stored return value. The entry is not removed here,
	 * so each later poll returns the same value.
	 */
	private void actionGetFunctionResult (HttpServletRequest request, HttpServletResponse response, HttpSession session, String remoteAddr) throws IOException {
		
		// request 파라메타
		// param 1 : reqID
		String reqIDStr = "";
		int reqID = -1;

		String reqIDString = request.getParameter( "reqID" );

		if (reqIDString == null) {
			sendError( "500", new String[] { "null" }, request, response , reqIDStr, "" );
			return;
		}
		try {
			reqID = Integer.parseInt( reqIDString );
		} catch (Exception e) {
			sendError( "500", new String[] { reqIDString }, request, response , reqIDStr, "" );
			return;
		}
		reqIDStr = reqIDString;

		//	CA인증서 배열 정보 확인을 위한 변수 입니다.
		CACertStore.reqID = reqIDString;

		StringBuffer bufLog = new StringBuffer();
		bufLog.append( "[Step4-1] Browser -> Server request (actionGetFunctionResult) : " ).append( "\n" );
		bufLog.append( "Request parameters" ).append( "\n" );
		bufLog.append( requestToString( request ) );
		printTraceLog( remoteAddr, reqIDStr, bufLog.toString() );

		//### Cookie, WAS Session 출력
		printSessionTrace("[Step4]actionGetFunctionResult-before["+reqIDStr+"]", request, response);

		MOASignData data = getData( reqID, propMgr.getSessionClusterMode(), request, response );
		if (data == null) {
			sendError( "205", new String[] { reqIDString }, request, response, reqIDStr, bufLog.toString() );
			return;
		}

		data.setRemoteAddr( remoteAddr );

		String returnValue = data.getReturnValue();
		// isIng is set by getFunc and setStatus, so the browser can tell a job that was picked up
		// from one that is still waiting.
		if (returnValue == null) {
			if (data.getIsIng()) {
				printTraceLog( remoteAddr, reqIDStr, "[Step4-2] Server -> Browser response (actionGetFunctionResult) : ING" );
				response.getWriter().print( "ING" );
			} else {
				printTraceLog( remoteAddr, reqIDStr, "[Step4-2] Server -> Browser response (actionGetFunctionResult) : NULL" );
				response.getWriter().print( "NULL" );
			}
			return;
		}

		printTraceLog( remoteAddr, reqIDStr, "[Step4-2] Server -> Browser response (actionGetFunctionResult) return : "+returnValue );
		response.getWriter().print( returnValue );
	}
	
	/**
	 * Lets the client mark a job as in progress without fetching it; it reuses error code 500 for
	 * a bad reqID and uses 600 for an unknown one. It writes nothing to the response body.
	 */
	private void actionSetStatus (HttpServletRequest request, HttpServletResponse response, HttpSession session, String remoteAddr) throws IOException {
		// request 파라메타
		// param 1 : reqID

		String reqIDStr = "";
		int reqID = -1;

		String reqIDString = request.getParameter( "reqID" );

		if (reqIDString == null) {
			sendError( "500", new String[] { "null" }, request, response , reqIDStr, "" );
			return;
		}
		try {
			reqID = Integer.parseInt( reqIDString );
		} catch (Exception e) {
			sendError( "500", new String[] { reqIDString }, request, response , reqIDStr, "" );
			return;
		}
		reqIDStr = reqIDString;

		//	CA인증서 배열 정보 확인을 위한 변수 입니다.
		CACertStore.reqID = reqIDString;

		StringBuffer bufLog = new StringBuffer();
		bufLog.append( "[Step-status-1] Client -> Server request (actionSetStatus) : " ).append( "\n" );
		bufLog.append( "Request parameters" ).append( "\n" );
		bufLog.append( requestToString( request ) );
		printTraceLog( remoteAddr, reqIDStr, bufLog.toString() );

		//### Cookie, WAS Session 출력
		printSessionTrace("[Step-status]actionSetStatus-before["+reqIDStr+"]", request, response);

		MOASignData data = getData( reqID, propMgr.getSessionClusterMode(), request, response );
		if (data == null) {
			sendError( "600", new String[] { reqIDString }, request, response, reqIDStr, bufLog.toString() );
			return;
		}

		data.setRemoteAddr( remoteAddr );
		data.setIsIng( true );

		printTraceLog( remoteAddr, reqIDStr, "[Step-status-2] Server -> Client response (actionRegistFunction) : change" );

		//### Cookie, WAS Session 출력
		printSessionTrace("[Step-status]actionSetStatus-after["+reqIDStr+"]", request, response);
	}

	/**
	 * Only logs the request and its cookies; the response body stays empty, so the caller can only
	 * confirm that the server is reachable.
	 */
	private void actionPing (HttpServletRequest request, HttpServletResponse response, HttpSession session, String remoteAddr) {
	
		String reqIDString = "";
		logger.info( remoteAddr, reqIDString, "0. 브라우저 -> 서버(ping) 요청 시작" );
		logger.debug( remoteAddr, reqIDString, "  request: {" + requestToString( request ) + "}" );
		logger.debug( remoteAddr, reqIDString, "  cookie: {" + cookieToString( request ) + "}" );
		logger.info( remoteAddr, reqIDString, "0. 브라우저 -> 서버(ping) 요청 종료" );
		logger.info( remoteAddr, reqIDString, "0. 서버 -> 브라우저(ping) 응답 시작" );
		logger.info( remoteAddr, reqIDString, "  response: []" );
		logger.info( remoteAddr, reqIDString, "0. 서버 -> 브라우저(ping) 응답 종료" );
	
	}
	
	/**
	 * Local server time as 14 digits, year first down to seconds; moasignEX sends it
	 * Base64-encoded as ServerTime.
	 */
	private static String getLocalServerTime () {
		DateFormat df = new SimpleDateFormat( "yyyyMMddHHmmss" );
		return df.format( new Date() );
	}

	/**
	 * Registers a fixed "MoaSignEX" job with no parameters and, when a PolicyName is given,
	 * returns "PolicyList=<encoded>&reqID=<n>" in the same response. Without a policy name the job
	 * is still stored, but the response body is empty.
	 */
	private void actionMoaSignEX (HttpServletRequest request, HttpServletResponse response, HttpSession session, String remoteAddr) throws Exception {
	
		int reqID = generateReqID( propMgr.getSessionClusterMode(), request, response );
		String reqIdStr = reqID + "";

		printTraceLog( remoteAddr, reqIdStr, "[StepEX] actionMoaSignEX - start" );

		printSessionTrace("[StepEX]actionMoaSignEX-before["+reqIdStr+"]", request, response);

		MOASignData data = new MOASignData( "MoaSignEX", reqID, 0, "" );
		String referer = request.getHeader("Referer");
		String refererHost = null;
		// The referer is checked only when a Referer header is present; otherwise refererResult is
		// not set here.
		if(!StringUtil.isNullEmpty(referer)){
			logger.debug( remoteAddr, reqIdStr, "  referer: "+referer );
			refererHost = new URL(referer).getHost();
			
			// referer 검사 부분
			boolean refererResult = checkReferer( refererHost, request.getRemoteAddr(), reqIdStr );
			data.setRefererResult(refererResult);
		}

		// 윈도우 여부판별
		String userAgent = request.getHeader("User-Agent").toLowerCase();
		data.setRemoteAddr( remoteAddr );		
		data.setIsWin( isWin( userAgent ) );

		StringBuffer sBuf = new StringBuffer();
		//about policy
		String policyName = request.getParameter( "PolicyName" );
		String policy = "";

		if (policyName != null && !policyName.equals("null") && !policyName.equals("")) {
			// policy 가져오기
			try {
				// Uses the getPolicyList overload without CA IDs; any exception is reported as
				// error 303 with the log text "Policy Response Fail.".
				policy = propMgr.getPolicyList( policyName, request, response, session );
			} catch (Exception e) {
				e.printStackTrace();
				sendError( "303", new String[] { policyName }, request, response , reqIdStr, "Policy Response Fail." );
				return;
			}

			try {
				// nonce 값 생성
				INISecureRandom random = new INISecureRandom();
				byte[] bytNonce = random.doSecureRandom( NONCE_SIZE );

				System.out.println("#######################");
				System.out.println(Hex.dumpHex(bytNonce));
				System.out.println("#######################");

				String sNonce = new String( Base64Util.encode( bytNonce ) );
				policy = policy + "Nonce=" + URLEncoder.encode( sNonce, propMgr.getResponseEncording() );

				// Unlike getFunc, ServerTime here is the formatted local time from
				// getLocalServerTime, not seconds since the epoch.
				policy = policy + "&ServerTime=" + URLEncoder.encode( new String( Base64Util.encode(getLocalServerTime().getBytes() ) ), propMgr.getResponseEncording() );

				// replay 방지를위한 로직
				data.setNonce(sNonce);  
				data.setRemoteAddr( remoteAddr );				

			} catch ( Exception e ) {
				sendError( "999" , null, request, response , reqIdStr, "Nonce Response Fail.");
				return;
			}

			sBuf.append( "PolicyList" );
			sBuf.append( "=" );
			sBuf.append( URLEncoder.encode( policy, propMgr.getResponseEncording()) );
			sBuf.append( "&" );
			sBuf.append( "reqID" );
			sBuf.append( "=" );
			sBuf.append( reqIdStr );
		}	
		
		
		// session to data
		session.setAttribute( "MoaSignReqID" + reqID, data );
		
		// print info
		response.getWriter().print( sBuf.toString() );
		printTraceLog( remoteAddr, reqIdStr, "[StepEX] actionMoaSignEX - end" );

		printSessionTrace("[StepEX]actionMoaSignEX-after["+reqIdStr+"]", request, response);
	}

	/**
	 * Sets no-cache and plain-text headers before dispatching, so every action and every error
	 * reply is sent uncached as text in the response encoding. Action names are matched ignoring
	 * case. Any exception that reaches this method is logged and answered with error 999.
	 */
	private void doService (HttpServletRequest request, HttpServletResponse response, HttpSession session) throws ServletException, IOException {
		try {
			
				String action = request.getParameter( "Action" );
				String remoteAddr = request.getRemoteAddr();
				logger.debug( "##["+remoteAddr+"]## Client Action : " + action );
				
				response.setHeader( "Cache-Control", "no-store" );
				response.setHeader( "Pragma", "no-cache" );
				response.setDateHeader( "Expires", 0 );
				response.setCharacterEncoding( propMgr.getResponseEncording() );
				response.setContentType( "text/plain; charset=" + propMgr.getResponseEncording() );
				response.setHeader( "X-Content-Type-Options", "nosniff" );
				// setHeader replaces the earlier value, so an HTTP/1.1 request gets
				// "Cache-Control: no-cache" in place of "no-store".
				if (request.getProtocol().equals( "HTTP/1.1" )) {
					response.setHeader( "Cache-Control", "no-cache" );
				}
				if(propMgr.getRequestEncording() != null){
					request.setCharacterEncoding(propMgr.getRequestEncording());
				}
			
				// remoteAddr 정보 공통 저장
				CACertStore.remoteAddr = remoteAddr;
				
				// A missing Action and an unknown Action both answer with error 102.
				if (action == null) {
					//reqID(null) bufLog print 할수 없으므로 ("", "")
					sendError( "102", new String[] { "null" }, request, response, "", "" );
					return;
				}
				String reqIDStr = "";
				String stepStr = "";
				
				if ("registFunc".equalsIgnoreCase( action )) {
					actionRegistFunction( request, response, session , remoteAddr );
				} else if ("getFunc".equalsIgnoreCase( action )) {
					actionGetFunction( request, response, session , remoteAddr );
				} else if ("setResult".equalsIgnoreCase( action )) {
					actionSetFunctionResult( request, response, session , remoteAddr );
				} else if ("getResult".equalsIgnoreCase( action )) {
					actionGetFunctionResult( request, response, session , remoteAddr );
				} else if ("setStatus".equalsIgnoreCase( action )) {
					actionSetStatus( request, response, session, remoteAddr );
				} else if ("ping".equalsIgnoreCase( action )) {
					actionPing( request, response, session, remoteAddr );
				} else if ("moasignEX".equalsIgnoreCase( action )) {
					actionMoaSignEX( request, response, session, remoteAddr );
				} else {
					sendError( "102", new String[] { "null" }, request, response, reqIDStr, stepStr );
				}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("", "", e.toString(), e);
			sendError( "999", null, request, response, "", "" );
		}
	}

	/**
	 * The lock is the servlet instance, so id generation is serialized across every session.
	 * Existing ids are parsed from attribute names, and the smallest positive number missing is
	 * returned: with 1, 2 and 4 present, the result is 3. A null session or an attribute whose
	 * suffix is not a number gives -1.
	 */
	private synchronized int generateReqID (String mode, HttpServletRequest request, HttpServletResponse response) {
		
		int reqID = -1;

		ArrayList al = new ArrayList();
		try {
			HttpSession session = getSession( request, response, request.getRemoteAddr() , "" );
			
			if (session != null) {
				Enumeration enu = session.getAttributeNames();
				
				while (enu.hasMoreElements()) {
					String reqIDString = (String) enu.nextElement();
					if (reqIDString.startsWith( "MoaSignReqID" )) {
						al.add( new Integer( Integer.parseInt( reqIDString.replaceAll( "MoaSignReqID", "" ) ) ) );
					}
				}
				// Checks 1, 2, 3 and so on against the list with a linear contains, which is
				// enough for the few ids one session holds.
				for (int i = 1; i < Integer.MAX_VALUE; i++) {
					if (!al.contains( new Integer( i ) )) {
						reqID = i;
						return reqID;
					}
				}
			} else {
				logger.warn("WAS의 세션이 존재하지 않습니다.");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return reqID;
	}

	/**
	 * Numbers the values from 1 and joins them with '&'; the last '&' is cut off. {"a","b"} gives
	 * "param1=a&param2=b", and an empty array gives "".
	 */
	private String buildParamString (String[] params) {
		StringBuffer paramString = new StringBuffer();
		int size = params.length;
		if (size == 0) {
			return "";
		}
		for (int i = 0; i < size; i++) {
			paramString.append( "param" ).append( (i + 1) );
			paramString.append( "=" );
			paramString.append( params[i] );
			paramString.append( "&" );

		}
		return paramString.subSequence( 0, paramString.length() - 1 ).toString();
	}

	/**
	 * Gets the session again through getSession, passing the reqID for its logs, and returns the
	 * attribute named exactly "MoaSignReqID"+reqID. Returns null when there is no such attribute,
	 * and callers turn that into their own error code.
	 */
	private MOASignData getData (int reqID, String mode, HttpServletRequest request, HttpServletResponse response) {
		MOASignData data = null;

		HttpSession session = getSession( request, response, request.getRemoteAddr(),reqID + "" );

		Enumeration enu = session.getAttributeNames();
		while (enu.hasMoreElements()) {
			String reqIDString = (String) enu.nextElement();
			if (reqIDString.equals( "MoaSignReqID" + reqID )) {
				data = (MOASignData) session.getAttribute( reqIDString );
				break;
			}
		}

		return data;
	}

	/**
	 * Logs the step text, referer host, parameters and cookies, then writes the message from
	 * MOASignError as the response body. No HTTP status is set here, so the client has to
	 * recognize errors by their text. A Referer that is not a valid URL makes new URL throw.
	 */
	private void sendError (String code, String[] errorMsg, HttpServletRequest request, HttpServletResponse response, String reqIDStr, String stepStr) throws IOException {
		
		String remoteAddr = request.getRemoteAddr();

		String referer = request.getHeader( "Referer" );
		String refererHost = null;
		if(referer != null && !referer.equals("") && !referer.equals("null")){
			refererHost = new URL(referer).getHost();
		}
		
		logger.error( remoteAddr, reqIDStr, "===============================================================================" );
		logger.error( remoteAddr, reqIDStr, "  step: ["+stepStr+"]" );
		logger.error( remoteAddr, reqIDStr, "  referer: ["+refererHost+"]" );
		logger.error( remoteAddr, reqIDStr, "  request: {" + requestToString( request ) + "}" );
		logger.error( remoteAddr, reqIDStr, "  cookie: {" + cookieToString( request ) + "}" );
	
		String msg = me.getMessage( code, errorMsg );
	
		logger.error( remoteAddr, reqIDStr, "  " + msg );
		logger.error( remoteAddr, reqIDStr, "===============================================================================" );
		response.getWriter().print( msg );
	}
	
	/**
	 * Deletes every MoaSignReqID attribute from the caller's session; after that, generateReqID
	 * starts again from 1.
	 */
	public synchronized void removeSession (HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpSession session = getSession( request, response ,request.getRemoteAddr() , "" );
		if (session == null) {
			sendError( "101", new String[] { "null" }, request, response, "", "" );
			return;
		}

		Enumeration enu = session.getAttributeNames();
		while (enu.hasMoreElements()) {
			String reqIDString = (String) enu.nextElement();
			if (reqIDString.startsWith( "MoaSignReqID" )) {
				session.removeAttribute( reqIDString );
			}
		}
	}

	/**
	 * 	userAgent
	 *	: mobile(Android, IOS) 여부 체크 목적
	 */
	private boolean isWin(String lowercaseUserAgent){
		// WindowOs
		if( lowercaseUserAgent.indexOf("mobile") != -1 )
			return false;
		else
			return true;
	}

	private boolean checkReferer(String domain, String remoteAddr, String reqIDStr) {

		logger.info( remoteAddr, reqIDStr, "* Referer 검사 시작" );
		logger.debug( remoteAddr, reqIDStr, "  check Referer domian: " + domain );

		if (domain == null) {
			logger.debug( remoteAddr, reqIDStr, "  checkReferer result: true" );
			logger.info( remoteAddr, reqIDStr, "* Referer 검사 종료" );
			return true;
		}

		int allowSize = propMgr.getAllowDomainMap().size();
		if(allowSize > 0){
			boolean result = propMgr.getAllowDomainMap().containsKey(domain);
			logger.debug( remoteAddr, reqIDStr, " ["+allowSize+"] checkReferer result: " + result );
			logger.info( remoteAddr, reqIDStr, "* Referer 검사 종료" );
			if(result == false){
				logger.error(remoteAddr, reqIDStr, "  서버 도메인 정보 : " + propMgr.getAllowDomainMap());
		
				try{
					HashMap allowDomain = propMgr.getAllowDomainMap();
					Iterator iterator = allowDomain.keySet().iterator();
					while(iterator.hasNext()){
						String key = (String) iterator.next();
						String value = (String)allowDomain.get(key);
						logger.error( remoteAddr, reqIDStr, "ALLOW DOMAIN [" + key + "] : " + value);
					}
				}
				catch(Exception e){}		
		
				logger.error(remoteAddr, reqIDStr, "  ["+ domain +"]은(는) 허용되지 않는 도메인 입니다.");
				logger.error(remoteAddr, reqIDStr, "  MoaSignServer.properties의 AllowDomainList 설정값을 확인하세요.");
			}
		
			return result;
		} else {
			logger.debug(remoteAddr, reqIDStr, " 도메인 확인 기능을 사용하지 않습니다. result: true["+allowSize+"]");
			return true;
		}
	}

	/**
	 * Modes "0" and "1" and any unknown mode use the container session. Mode "2" builds an
	 * instance of the configured class through its public (HttpServletRequest,
	 * HttpServletResponse) constructor and uses it as the session.
	 */
	protected HttpSession getSession (HttpServletRequest request, HttpServletResponse response, String remoteAddr, String reqIDStr ) {
		HttpSession session = null;
		
		if ("0".equalsIgnoreCase( propMgr.getSessionClusterMode() )) {
			session = request.getSession( true );
		} else if ("1".equalsIgnoreCase( propMgr.getSessionClusterMode() )) {
			session = request.getSession( true );
		} else if ("2".equalsIgnoreCase( propMgr.getSessionClusterMode() )) {
			// 사용자가 지정한 클래스를 (HttpServletRequest, HttpServletResponse)
			// 인자를 받는 public 생성자로 생성하여 세션으로 사용

			String sessionClusterParam = propMgr.getSessionClusterParam();
			logger.debug( remoteAddr, reqIDStr, " SessionClusterParam: "+sessionClusterParam );
			
			// A missing class name, a class that cannot be loaded, a missing constructor or a
			// failed construction each return null straight away, so callers get null rather than
			// the container session.
			if(StringUtil.isNullEmpty(sessionClusterParam)){
				logger.error( remoteAddr, reqIDStr, "제3의 세션을 위한 SessionClusterParam 값이 설정되지 않았습니다." );
				return null;
			}

			Class cls = null;
			Constructor con = null;

			try{cls = Class.forName( sessionClusterParam );}
			catch(Exception e){
				logger.error( remoteAddr, reqIDStr, "세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다." );
				logger.error( remoteAddr, reqIDStr, " >> 생성에 사용된 클래스 : "+sessionClusterParam );
				logger.error( remoteAddr, reqIDStr, " >> 상세 오류 : "+e );
				return null;
			}

			try{
				// getConstructor finds only public constructors, so a class with a non-public
				// two-argument constructor takes the null path below.
				con = cls.getConstructor(
							new Class[]{
									  HttpServletRequest.class
									, HttpServletResponse.class
								} );}
			catch(Exception e){	con = null;	}

			if(con == null){
				logger.error( remoteAddr, reqIDStr, "세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다." );
				logger.error( remoteAddr, reqIDStr, " >> "+sessionClusterParam+" 클래스에 아래 생성자가 없습니다." );
				logger.error( remoteAddr, reqIDStr, " >> public "+sessionClusterParam+"(javax.servlet.HttpServletRequest, javax.servlet.HttpServletResponse);" );
				return null;
			}

			try{session = (HttpSession)con.newInstance(new Object[]{request, response});}
			catch(Exception e){
				logger.error( remoteAddr, reqIDStr, "세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다." );
				logger.error( remoteAddr, reqIDStr, " >> 생성에 사용된 클래스 : "+sessionClusterParam );
				logger.error( remoteAddr, reqIDStr, " >> 상세 오류 : "+e );
				return null;
			}

		} else {
			logger.warn( remoteAddr, reqIDStr, "알 수 없는 Mode: ["+propMgr.getSessionClusterMode()+"]" );
			logger.warn( remoteAddr, reqIDStr, "일반 session을 사용합니다.");
			session = request.getSession( true );
		}

		// The early returns in mode 2 never reach this fallback.
		if(session == null) {
			logger.error( remoteAddr, reqIDStr, "세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생하여 일반 세션으로 전환합니다." );
			session = request.getSession( true );
		}
		
		return session;
	}

	/**
	 * Formats the parameters as "name: value" pairs joined by ", ", for example "a: 1, b: 2".
	 * getParameter returns only the first value of a repeated name.
	 */
	private String requestToString (HttpServletRequest request) {
		Enumeration enu = request.getParameterNames();
		StringBuffer buff = new StringBuffer();
		while (enu.hasMoreElements()) {
			String name = (String) enu.nextElement();
			String value = request.getParameter( name );
			buff.append( name ).append( ": " ).append( value ).append( ", " );
		}

		// The trailing ", " is cut only when at least one pair was written; with no parameters an
		// empty string is returned.
		if(buff.length() >= 2){
			return buff.substring( 0, buff.length() - 2 );
		} else {
			return buff.toString();
		}
	}

	/**
	 * Same "name: value, ..." format as requestToString, but the separator is left out after the
	 * last cookie instead of being cut afterwards. With no cookies it returns an empty string.
	 */
	private String cookieToString (HttpServletRequest request) {
		StringBuffer buff = new StringBuffer();
		Cookie[] cookies = request.getCookies();
		if (cookies == null) {
			return "";
		} else {
			for (int i = 0, len = cookies.length; i < len; i++) {
				if (i == len - 1) {
					buff.append( cookies[i].getName() + ": " + cookies[i].getValue() );
				} else {
					buff.append( cookies[i].getName() + ": " + cookies[i].getValue() );
					buff.append( ", " );
				}
			}
			return buff.toString();
		}
	}

	/**
	 * Returns true when the name matches a configured mandatory cookie name, ignoring case; a null
	 * list always gives false.
	 */
	private boolean checkCookieName (String name) {
		if(propMgr.getMandatoryCookieName() == null) return false;
		
		boolean result = false;

		String[] mandatoryCookieNames = propMgr.getMandatoryCookieName();
		for (int i = 0, len = mandatoryCookieNames.length; i < len; i++) {
			if (name.equalsIgnoreCase( mandatoryCookieNames[i] )) {
				result = true;
				break;
			}
		}

		return result;
	}

}
