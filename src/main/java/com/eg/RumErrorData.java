/*
 * Holds the details of one reported script error, keyed to its page load by the parent and base
 * GUID fields. Every field is a String, including line and column numbers, so nothing is parsed or
 * checked when a value is set.
 */
package com.eg;

public class RumErrorData {

	
	/**
	 * All fields start null and stay null until their setter is called.
	 */
	private String serviceName =  null;
	private String rumParentGUID = null;
	private String rumBaseGUID = null;
	private String errGUID = null;
	private String errMessage = null;
	private String errFileName = null;
	/**
	 * Kept as text; a caller needing a number must parse it and handle a non-numeric value itself.
	 */
	private String errLineNumber = null;
	private String errColumnNumber = null;
	private String errStack = null;
	private String errMetaData = null;
	
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getRumParentGUID() {
		return rumParentGUID;
	}
	public void setRumParentGUID(String rumParentGUID) {
		this.rumParentGUID = rumParentGUID;
	}
	public String getRumBaseGUID() {
		return rumBaseGUID;
	}
	public void setRumBaseGUID(String rumBaseGUID) {
		this.rumBaseGUID = rumBaseGUID;
	}
	public String getErrGUID() {
		return errGUID;
	}
	public void setErrGUID(String errGUID) {
		this.errGUID = errGUID;
	}
	public String getErrMessage() {
		return errMessage;
	}
	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}
	public String getErrFileName() {
		return errFileName;
	}
	public void setErrFileName(String errFileName) {
		this.errFileName = errFileName;
	}
	public String getErrLineNumber() {
		return errLineNumber;
	}
	public void setErrLineNumber(String errLineNumber) {
		this.errLineNumber = errLineNumber;
	}
	public String getErrColumnNumber() {
		return errColumnNumber;
	}
	public void setErrColumnNumber(String errColumnNumber) {
		this.errColumnNumber = errColumnNumber;
	}
	public String getErrStack() {
		return errStack;
	}
	public void setErrStack(String errStack) {
		this.errStack = errStack;
	}
	public String getErrMetaData() {
		return errMetaData;
	}
	public void setErrMetaData(String errMetaData) {
		this.errMetaData = errMetaData;
	}
	
	@Override
	public String toString() {
		// serviceName is not included in this text, so two records differing only by service print
		// the same.
		return "RumErrorData [rumParentGUID=" + rumParentGUID + ", rumBaseGUID=" + rumBaseGUID + ", errGUID=" + errGUID
				+ ", errMessage=" + errMessage + ", errFileName=" + errFileName + ", errLineNumber=" + errLineNumber
				+ ", errColumnNumber=" + errColumnNumber + ", errStack=" + errStack + ", errMetaData=" + errMetaData
				+ "]";
	}
}
