/*
 * Holds the state of one remote function call: its name, request number, parameter count and
 * parameter string set at construction, plus the return value, nonce, verification and referer
 * flags, client address, and platform and in-progress flags filled in later through setters. It is
 * Serializable, and toString dumps every field as text.
 */
package com.lordara.moasign.server;

import java.io.Serializable;

public class MOASignData implements Serializable
{
  private static final long serialVersionUID = -8002237341910423662L;
  
  private String funcName = null;
  /**
   * Stays -1 when the no-argument constructor is used.
   */
  private int reqID = -1;
  private int paramCount = 0;
  private String params = null;
  private String returnValue = null;
  private String nonce = null;
  /**
   * Both checks start false and become true only through their setters.
   */
  private boolean verifyResult = false;
  private boolean refererResult = false;
  private String remoteAddr = null;
  private boolean isWin = false;
  private boolean isIng = false;

  public MOASignData()
  {
  }
  
  /**
   * funcName, reqID and paramCount have no setters, so they are fixed here; params alone can be
   * replaced later.
   */
  public MOASignData(String funcName, int reqID, int paramCount, String params) {
    this.funcName = funcName;
    this.reqID = reqID;
    this.paramCount = paramCount;
    this.params = params;
  }
  
  public void setParams(String params) {
    this.params = params;
  }
  
  public void setReturnValue(String returnValue) {
    this.returnValue = returnValue;
  }
  
  public void setNonce(String nonce) {
    this.nonce = nonce;
  }
  
  public String getFuncName() {
    return funcName;
  }
  
  public int getReqID() {
    return reqID;
  }
  
  public int getParamCount() {
    return paramCount;
  }
  
  public String getParams() {
    return params;
  }
  
  public String getReturnValue() {
    return returnValue;
  }
  
  public String getNonce() {
    return nonce;
  }

  public boolean getVerifyResult() {
    return verifyResult;
  }

  public void setVerifyResult(boolean verifyResult) {
    this.verifyResult = verifyResult;
  }
  
  public boolean getIsWin() {
	  return isWin;
  }
  
  public void setIsWin(boolean isWin) {
	  this.isWin = isWin;
  }

  public boolean getRefererResult() {
    return refererResult;
  }

  public void setRefererResult(boolean refererResult) {
    this.refererResult = refererResult;
  }

  public String getRemoteAddr() {
    return remoteAddr;
  }

  public void setRemoteAddr(String remoteAddr) {
    this.remoteAddr = remoteAddr;
  }

  public boolean getIsIng() {
    return isIng;
  }

  public void setIsIng(boolean isIng) {
    this.isIng = isIng;
  }

  /**
   * Writes one name=value line per field, each ending in '\n', with unset strings shown as "null".
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    
    buf.append("funcName="); buf.append(funcName); buf.append("\n");
    buf.append("reqID="); buf.append(reqID); buf.append("\n");
    buf.append("paramCount="); buf.append(paramCount); buf.append("\n");
    buf.append("params="); buf.append(params); buf.append("\n");
    buf.append("returnValue="); buf.append(returnValue); buf.append("\n");
    buf.append("nonce="); buf.append(nonce); buf.append("\n");
    buf.append("verifyResult="); buf.append(verifyResult); buf.append("\n");
    buf.append("refererResult="); buf.append(refererResult); buf.append("\n");
    buf.append("remoteAddr="); buf.append(remoteAddr); buf.append("\n");
    buf.append("isWin="); buf.append(isWin); buf.append("\n");
    buf.append("isIng="); buf.append(isIng); buf.append("\n");
    
    return buf.toString();
  }
}
