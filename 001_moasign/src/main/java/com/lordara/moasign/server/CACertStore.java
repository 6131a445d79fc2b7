/*
 * Loads X.509 CA certificates from directories or file patterns and keeps them in memory, keyed by
 * the upper-case hex SHA-1 digest of each certificate's DER encoding. loadCACerts builds one store
 * per distinct path list and caches it in the static storeMap, so later calls with the same list
 * return the same instance until clear() empties the cache. Each store keeps three parallel maps
 * filled by put, and the getters, the '|'-joined path list and the toString output are read from
 * them. The static remoteAddr and reqID are shared by every caller and only feed the log lines.
 */
package com.lordara.moasign.server;

import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.util.Base64Util;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.moasign.util.FileSelect;
import com.lordara.moasign.util.MoaSignServerLogger;
import com.lordara.moasign.util.Util;

import java.io.File;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * CA 인증서 저장소에서 인증서 리스트를 읽어온다.
 *
 */
public class CACertStore implements Serializable {
  private static final long serialVersionUID = -274044476982404708L;

  /**
   * Base64 of each certificate's DER bytes, without PEM header lines, as loadCACerts produces it.
   */
  private HashMap certPEMs = new HashMap();
  private HashMap certX509s = new HashMap();
  private HashMap certPaths = new HashMap();
  /**
   * Cache of loaded stores, keyed by the name makeStoreName derives from a path list.
   */
  private static HashMap storeMap = new HashMap();
  private static MoaSignServerLogger logger =
      new MoaSignServerLogger(CACertStore.class);

  /**
   * Set by callers before loading; written into every log line.
   */
  public static String remoteAddr = null;
  public static String reqID = null;

  public CACertStore() {
  }

  /**
   * If the Base64 text cannot be parsed as a certificate, the exception is dropped: the key is
   * then present in the PEM and path maps, but getX509Cert returns null for it and toX509Array
   * omits it.
   */
  public void put(String key, String certPath, String cert) {
    certPEMs.put(key, cert);
    try {
      certX509s.put(key, x509CertificateInfo.loadCertificate(Base64Util.decode(cert.getBytes())));
    } catch (Exception ex) {

    }
    certPaths.put(key, certPath);
  }

  public String getCert(String key) {
    return (String) certPEMs.get(key);
  }

  public X509Certificate getX509Cert(String key) {
    return (X509Certificate) certX509s.get(key);
  }

  public String getCertPath(String key) {
    return (String) certPaths.get(key);
  }

  /**
   * Joins the stored paths with '|' and no trailing separator, in HashMap key order; an empty
   * store gives "".
   */
  public String getCertPathList() {
    String[] keys = (String[]) certPaths.keySet().toArray(new String[0]);
    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < keys.length; i++) {
      buf.append(certPaths.get(keys[i]));
      if (i < keys.length - 1) buf.append("|");
    }
    return buf.toString();
  }

  public String toString() {
    return toString(null);
  }

  /**
   * For each stored key, writes the key itself when it matches a requested CA ID, otherwise its
   * Base64 certificate. IDs are upper-cased before comparing because keys are upper-case hex, so
   * stored keys "AB12" and "CD34" with caIDs {"ab12"} give "AB12" and the Base64 of the second
   * certificate, joined by '|'.
   */
  public String toString(String[] caIDs) {

    String[] keys;
    if (caIDs == null) {
      caIDs = new String[0];
      keys = new String[0];
    } else {
      // Copied because matched entries are blanked below, which must not alter the caller's array.
      keys = caIDs.clone();
    }

    StringBuffer buf = new StringBuffer();
    String[] ids = (String[]) certPEMs.keySet().toArray(new String[0]);
    for (int i = 0; i < ids.length; i++) {

      int mode = 0;
      for (int j = 0; j < keys.length; j++) {
        if (ids[i].equals(keys[j].toUpperCase())) {
          mode = 1;
          keys[j] = "";
          break;
        }
      }

      if (mode == 0) {
        buf.append(certPEMs.get(ids[i]));
      } else {
        buf.append(ids[i]);
      }
      if (i < ids.length - 1) buf.append('|');
    }


    return buf.toString();
  }

  public X509Certificate[] toX509Array() {
    return (X509Certificate[]) certX509s.values().toArray(new X509Certificate[0]);
  }

  /**
   * 저장되어 있는 CA 인증서 목록을 삭제한다.
   *
   */
  public static void clear() {
    // Only drops the cache; stores already handed out keep their contents, and the next
    // loadCACerts call rereads the disk.
    storeMap.clear();
  }

  /**
   * 인증서 프로파일에서 읽은 CA 인증서 저장소(디렉토리)의
   * 위치를 이용하여 CA 인증서 목록을 읽어온다.
   *
   * @param path CA 인증서 적재 경로 목록
   * @return CA 인증서 저장소, 경로 목록이 비어 있거나 스토어 이름을 만들 수 없으면 null
   */
  public static CACertStore loadCACerts(String[] path) {

    if (path == null || path.length == 0) return null;

    // The name depends on path order, so the same paths in another order load a new store.
    String storeName = makeStoreName(path);
    if (storeName == null) return null;

    CACertStore ca = (CACertStore) storeMap.get(storeName);
    if (ca != null) {
      return ca;
    }


    ca = new CACertStore();
    logger.info(remoteAddr, reqID, " * CA 인증서를 로드 합니다.");
    int cnt = 0;
    for (int i = 0; i < path.length; i++) {
      File f = new File(path[i]);
      logger.info(remoteAddr, reqID, "  CA 인증서 경로 : " + path[i]);

      String rootDir;
      String fileNames;
      if (f.isDirectory() && f.exists()) {
        rootDir = path[i];
        fileNames = "*.*";
      } else {
        int pos = path[i].lastIndexOf('/');
        if (pos < 0) {
          logger.error(remoteAddr, reqID, path[i] + " 은(는) 잘못된 CA 인증서 경로 입니다.");
          continue;
        }
        rootDir = path[i].substring(0, pos);
        fileNames = path[i].substring(pos + 1);
      }

      logger.debug(remoteAddr, reqID, "  > 경로 : " + rootDir + ", 검색조건 : " + fileNames);

      String[] files = FileSelect.dir(rootDir, fileNames, false);
      if (files != null) {
        for (int j = 0; j < files.length; j++) {
          String certPath = new File(rootDir, files[j]).getAbsolutePath();

          // Backslashes become '/' so stored paths use one separator on every platform.
          certPath = Util.replace(certPath, '\\', '/');

          logger.debug(remoteAddr, reqID, "  >> CA 인증서 경로 : " + certPath);
          byte[] der = null;
          X509Certificate x509 = null;
          try {
            x509 = x509CertificateInfo.loadCertificateFromFile(certPath);
            der = x509.getEncoded();
          } catch (Exception ex) {
            logger.error(remoteAddr, reqID, certPath + " 파일은 올바른 X.509 인증서 형식이 아닙니다.");
            ex.printStackTrace();
          }

          if (der != null) {
            try {
              String cert = new String(Base64Util.encode(der));

              // Identical certificates found under two paths get the same key, so the later path
              // overwrites the earlier one while cnt still counts both.
              String key = certDigest(der);
              ca.put(key, certPath, cert);

              cnt++;
            } catch (Exception ex1) {
            }
          }
        }
      }
    }

    logger.info(remoteAddr, reqID,
                "  로드된 CA 인증서를 메모리 저장소에 보관합니다. 로드된 CA 인증서 개수 : " + cnt);
    // Cached even when no certificate loaded, so a file added to the directory later is not seen
    // until clear().
    storeMap.put(storeName, ca);
    return ca;
  }

  /**
   * CA 인증서 경로를 이용해서 스토어 이름을 만든다.
   *
   * @param path CA 인증서 경로 목록
   * @return 스토어 이름
   */
  private static String makeStoreName(String[] path) {
    if (path == null || path.length == 0) return null;

    // Each path ends with '\n' so that {"ab","c"} and {"a","bc"} give different digests.
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < path.length; i++) {
      buf.append(path[i]);
      buf.append('\n');
    }

    try {
      return new String(Base64Util.encode(new INIMessageDigest().
                                         doDigest(buf.toString().getBytes(),
                                                  "MD5")));
    } catch (Exception ex) {
      return null;
    }
  }

  private static String certDigest(byte[] der) {
    if (der == null) return null;

    byte[] digest = null;
    try {
      digest = new INIMessageDigest().doDigest(der, "SHA1");
    } catch (Exception ex) {
      logger.error(remoteAddr, reqID, ex.toString());

    }

    return Hex.dumpHex(digest).toUpperCase();
  }

}
