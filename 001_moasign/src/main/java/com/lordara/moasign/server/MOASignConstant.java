package com.lordara.moasign.server;

/**
 * MOASign 서블릿에서 내부적으로 사용하는 상수 정의
 *
 */
public interface MOASignConstant {

  // 조건 판단을 위한 변수들
  public static final String PNAME_ACTION = "Action";

  // 실행 함수 정보를 저장하기 위한 Parameter Name
  public static final String PNAME_FUNC_NAME = "funcName";
  /**
   * The request carries paramCount, then parameters named "param" plus an index up to that count.
   */
  public static final String PNAME_FUNC_PARAM_COUNT = "paramCount";
  public static final String PNAME_FUNC_PARAM_PREFIX = "param";
  public static final String PNAME_RETURN_VALUE = "returnValue";
  // 단말 정보를 넘겨받는다.
  public static final String PNAME_DEVICE_INFO = "devInfo";

  public static final String PNAME_DELAY = "Delay";
  public static final String PNAME_TIMEOUT = "Timeout";
  public static final String PNAME_POLICYNAME = "PolicyName";
  public static final String PNAME_CACERTIDNAME = "CACertIDs";
  public static final String PNAME_POLICYLIST = "PolicyList";

  public static final String PNAME_REQID = "reqID";

  /**
   * These are key names used to store and look up session data; SESSION_NAME holds the servlet
   * container's usual session cookie name.
   */
  public static final String SESSION_KEY = "SESSION";
  public static final String SESSION_NAME_KEY = "SESSIONNAME";
  public static final String SESSION_NAME = "JSESSIONID";
  public static final String SESSION_ID_KEY = "SESSIONID";


  // 세션 클러스터링 처리와 관련된 Name
  public static final String SESSION_CLUSTER_MODE = "SessionClusterMode";
  public static final String SESSION_CLUSTER_PARAM = "SessionClusterParam";

  // Action Name
  public static final String ACTION_REGIST_FUNC = "registFunc";
  public static final String ACTION_GET_FUNC = "getFunc";
  public static final String ACTION_SET_STATUS = "setStatus";
  public static final String ACTION_SET_FUNC_RESULT = "setResult";
  public static final String ACTION_GET_FUNC_RESULT = "getResult";
  public static final String ACTION_PING = "ping";
  public static final String ACTION_MOASIGN_EX = "moasignEX";


  // 기타 상수정의
  public static final String REQ_ID_KEY_PREFIX = "MoaSignReqID";
  /**
   * The length in bytes of the random nonce that getFunc and moasignEX send.
   */
  public static final int NONCE_SIZE = 32;

  public static final String EQUAL = "=";
  public static final String AND = "&";
  public static final String SEMICOLON = ";";
  public static final String SPACE = " ";

  /**
   * These are marker strings sent in place of a real value; ING shows a call is still running.
   */
  public static final String NULL = "NULL";
  public static final String ING = "ING";
}
