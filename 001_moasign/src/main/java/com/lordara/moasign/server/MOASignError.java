/*
 * Builds the error replies of the servlet. A static table pairs each code with a MessageFormat
 * pattern, and a static block loads that table into a map once. getMessage fills the pattern and
 * wraps it as errCode=...&errMsg=....
 */
package com.lordara.moasign.server;

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * MOASign 서블릿이 응답하는 오류 코드와 메시지
 * <pre>
 * 응답 형식 : errCode=코드&errMsg=메시지 ({0}, {1} 자리에 인자를 넣는다)
 * </pre>
 */
public class MOASignError {

	private static final String[][] MESSAGES = {
		{ "101", "세션을 생성할 수 없습니다. [{0}]" },
		{ "102", "알 수 없는 Action 입니다. [{0}]" },
		{ "104", "검증 옵션(VerifyOption)에 의해 허용되지 않는 요청입니다." },
		{ "105", "허용되지 않는 도메인(Referer)에서 요청되었습니다." },
		{ "200", "funcName 파라미터가 없습니다. [{0}]" },
		{ "201", "paramCount 값이 숫자가 아닙니다. [{0}]" },
		{ "202", "paramCount({0})만큼의 파라미터가 없습니다. [{1}]" },
		{ "205", "reqID에 해당하는 요청 정보가 세션에 없습니다. [{0}]" },
		{ "300", "reqID 값이 올바르지 않습니다. [{0}]" },
		{ "302", "reqID에 해당하는 요청 정보가 세션에 없습니다. [{0}]" },
		{ "303", "서명 정책을 가져올 수 없습니다. [{0}]" },
		{ "400", "reqID 값이 올바르지 않습니다. [{0}]" },
		{ "401", "returnValue 파라미터가 없습니다. [{0}]" },
		{ "402", "reqID에 해당하는 요청 정보가 세션에 없습니다. [{0}]" },
		{ "500", "reqID 값이 올바르지 않습니다. [{0}]" },
		{ "600", "reqID에 해당하는 요청 정보가 세션에 없습니다. [{0}]" },
		{ "999", "서버 내부 오류가 발생했습니다." },
	};

	private static HashMap messageMap = new HashMap();

	static {
		for (int i = 0; i < MESSAGES.length; i++) {
			// Each code appears once in the table; a repeated code would keep the last pattern
			// put.
			messageMap.put( MESSAGES[i][0], MESSAGES[i][1] );
		}
	}

	public String getMessage (String code, String[] args) {
		String pattern = (String) messageMap.get( code );
		// An unregistered code still gives a reply that carries the code. For a known code each
		// {n} takes args[n], and a null element prints as "null".
		String msg = (pattern == null) ? "알 수 없는 오류 코드입니다. [" + code + "]"
				: MessageFormat.format( pattern, (Object[]) args );
		// The message is appended as it is, not URL-encoded, so a client reads the text verbatim.
		return "errCode=" + code + "&errMsg=" + msg;
	}
}
