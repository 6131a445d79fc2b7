package com.lordara.moasign.server.init;

import com.lordara.moasign.server.CACertStore;
import com.lordara.moasign.server.CertOIDStore;
import com.lordara.moasign.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;

/**
 * <PRE>
 * 설정 값을 저장하는 속성 저장소를 제공한다.
 * </PRE>
 */
class ServerAttributes {

	/**
	 * 서비스 object 단일 속성 정보
	 */
	private static HashMap singleAtt = new HashMap();

	/**
	 * 서비스 object 그룹 속성 정보
	 */
	private static HashMap groupAtt = new HashMap();

	/**
	 * 로딩 중인 임시 단일 속성 정보
	 */
	private static HashMap tmpSingleAtt = new HashMap();

	/**
	 * 로딩 중인 임시 그룹 속성 정보
	 */
	private static HashMap tmpGroupAtt = new HashMap();

	/**
	 *  서명정책 관련 Prefix
	 */
	private static final String CertPolicy = "CertPolicy.";

	/**
	 * inilog4j 관련 prefix
	 */
	private static final String inilog4j = "inilog4j.";

	/**
	 * 서명정책 Field 명
	 */
	private static final String NameField = "Name";

	/**
	 * 서명정책 활성/비활성
	 */
	private static final String EnabledField = "Enabled";

	/**
	 * 서명정책 CA인증서 관련 Filed 명
	 */
	public static final String CACertsField = "CACerts";

	/**
	 * 서명정책 인증서 용도 관련 Field 명
	 */
	public static final String CertOIDsField = "CertOIDs";

	/**
	 * request Encoding
	 */
	private static final String requestEncodingField = "request_encoding";

	/**
	 * response Encoding
	 */
	private static final String responseEncodingField = "response_encoding";

	/**
	 * request Encoding
	 */
	private static String requestEncording = "UTF-8";

	/**
	 * response Encoding
	 */
	private static String responseEncording = "UTF-8";



    /**
     * Fresh temporary maps for each read, so keys removed from the file do not carry over.
     */
    public static void initialize() {
        tmpSingleAtt.clear();
        tmpSingleAtt = new HashMap();
        tmpGroupAtt.clear();
        tmpGroupAtt = new HashMap();
    }


    @SuppressWarnings("unchecked")
    public static void complete() {
        singleAtt = new HashMap();
        singleAtt.putAll(tmpSingleAtt);
        // If a key is absent, the encoding keeps the "UTF-8" default.
        requestEncording = (String) singleAtt.getOrDefault(requestEncodingField, "UTF-8");
        responseEncording = (String) singleAtt.getOrDefault(responseEncodingField, "UTF-8");
        groupAtt = new HashMap();
        Iterator iterGroup = tmpGroupAtt.keySet().iterator();

        while (iterGroup.hasNext()) {
            String groupKey = (String) iterGroup.next();
            HashMap hmAtt = (HashMap) tmpGroupAtt.get(groupKey);
            // Only groups whose Enabled is exactly "1" are published. They are keyed by their Name
            // value, and a group without Name goes under a null key.
            String enabled = (String) hmAtt.get(EnabledField);
            if ("1".equals(enabled)) {
                String attName = (String)hmAtt.get(NameField);
                HashMap hsSet = new HashMap();
                Iterator iterAtt = hmAtt.keySet().iterator();
                while (iterAtt.hasNext()) {
                    String attKey = (String) iterAtt.next();
                    if(!NameField.equalsIgnoreCase(attKey) && !EnabledField.equalsIgnoreCase(attKey)) {
                        String attVal = (String) hmAtt.get(attKey);
                        // Empty values are dropped. A CACerts value is split on '|' into paths and
                        // loaded into a CACertStore; a CertOIDs file is loaded into a CertOIDStore.
                        if (!StringUtil.isNullEmpty(attVal)) {
                            if (CACertsField.equalsIgnoreCase(attKey)) {
                                String[] path = attVal.split("\\|");
                                hsSet.put(attKey, CACertStore.loadCACerts(path));
                            } else if (CertOIDsField.equalsIgnoreCase(attKey)) {
                                hsSet.put(attKey, CertOIDStore.loadCertOIDs(attVal));
                            } else {
                            	hsSet.put(attKey, attVal);
                            }
                        }
                    }
                }
                groupAtt.put(attName, hsSet);
            }
        }
    }


    @SuppressWarnings("unchecked")
    private static void analyzeCertPolicy(String key, String value) {

        // For example, "CertPolicy.p1.CACerts" gives group "CertPolicy.p1" and attribute
        // "CACerts". A key with more dots keeps everything before the last dot as the group.
        String groupId = key.substring(0, key.lastIndexOf("."));
        String attribute = key.substring(key.lastIndexOf(".") + 1,
                                         key.length());

        HashMap tmp;

        if(tmpGroupAtt.containsKey(groupId)) {
            tmp = (HashMap)tmpGroupAtt.get(groupId);
        } else {
            tmp = new HashMap();
        }

        // A later duplicate attribute in the same group overwrites the earlier one.
        tmp.put(attribute, value);

        tmpGroupAtt.remove(groupId);
        tmpGroupAtt.put(groupId, tmp);

    }


    /**
     * CertPolicy. 를 포함하는 키는 그룹 속성으로, 나머지는 단일 속성으로 임시 영역에 담는다.
     */
    public static void analyzeAttributes(String key, String value) {

        // Any key that contains "CertPolicy." anywhere, whatever its number of parts, goes to the
        // group area. All other keys become single attributes.
        if ( (key.indexOf(CertPolicy) > -1) &&
             key.split("\\.").length == 3) {
            analyzeCertPolicy(key, value);
        } else if (key.indexOf(CertPolicy) > -1) {
            analyzeCertPolicy(key, value);
        } else {
            tmpSingleAtt.put(key, value);
        }
    }

    public static String getSingleAttribute(String key) {
    	return (String) singleAtt.get(key);
    }

    public static HashMap getGroupAttribute(String key) {
        return (HashMap) groupAtt.get(key);
    }

    public static String getRequestEncording() {
            return requestEncording;
    }

    public static String getResponseEncording() {
            return responseEncording;
    }
}
