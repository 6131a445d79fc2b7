/*
 * Reads name=value lines from an OID file into a store cached per file name, and exposes the names
 * in file order through toString. loadCertOIDs checks the file on every call, then parses it only
 * the first time that exact name string is seen.
 */
package com.lordara.moasign.server;

import com.lordara.inibase.logger.Logger;
import com.lordara.moasign.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

public class CertOIDStore implements Serializable {
	private static final long serialVersionUID = 6127500173753212064L;

	private static HashMap storeMap = new HashMap();
	private static Logger logger = Logger.getLogger(CACertStore.class);

	private Vector names = new Vector();
	private TreeMap values = new TreeMap();

	public static CertOIDStore loadCertOIDs(String fileName) {

		try {
			// 미리 생성되어진 객체인지 확인한다.
			CertOIDStore oid = (CertOIDStore) storeMap.get(fileName);

			// 파일이 실제로 존재하는지 확인
			File f = new File(fileName);
			// Checked even when a cached store exists, so once the file is removed later calls
			// return null.
			if (!f.exists() || f.isFile() == false) {
				logger.error("CertOID 파일이 존재하지 않습니다. (" + fileName+ ")");
				return null;
			}

			if (oid == null) {
				oid = new CertOIDStore();
				// OID를 로드한다.
				FileInputStream fis = new FileInputStream(f);
				oid.load(fis);
				fis.close();

				// 해당 객체를 맵에 등록한다.
				storeMap.put(fileName, oid);
			}

			return oid;
		} catch (Exception ex) {
			logger
					.error("CertOIDStore 를 로드하는 도중 오류가 발생했습니다. 상세정보 : "
							+ Util.getTraceString(ex));
			return null;
		}
	}

	/**
	 * 
	 * @param fis FileInputStream
	 */
	private void load(FileInputStream fis) {
		try {
			BufferedReader bi;
			String strTmp;

			bi = new BufferedReader(new InputStreamReader(fis));
			while ((strTmp = bi.readLine()) != null) {
				strTmp = strTmp.trim();

				// Blank lines and lines starting with '#' are skipped, as is a line with no '=' or
				// with '=' as its first character.
				if (!strTmp.equals("")) {
					if (strTmp.charAt(0) != '#') {
						int pos = strTmp.indexOf("=");

						if (pos > 0) {
							// Split at the first '=': "1.2.3=A=B" gives name "1.2.3" and value
							// "A=B", while "a = b" keeps the name "a " with its space. A repeated
							// name is added to names twice while values keeps only the last value.
							String name = strTmp.substring(0, pos);
							String value = strTmp.substring(pos + 1);
							names.addElement(name);
							values.put(name, value);
						}
					}
				}
			}
			bi.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String toString() {
		int size;
		try {
			// Returns null, not "", when no names were read.
			if (names != null && (size = names.size()) > 0) {
				StringBuffer buf = new StringBuffer();

				for (int i = 0; i < size; i++) {
					buf.append(names.get(i));
					if (i < size - 1) buf.append('\n');
				}
				return buf.toString();
			}
		} catch (Exception ex) {
		}
		return null;
	}

}
