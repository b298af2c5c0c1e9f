/*
 * Holds a login session code plus the device and company details that are set after login.
 * getStatus is true only when both the device flag and the company flag have been set true, and
 * both start false.
 */
package data;

import java.io.Serializable;

public class LoginInfo implements Serializable {
	private String sessionCode;
	
	private String deviceLocation;
	private boolean deviceStatus;
	private String companyName;
	private String companyImg;
	private boolean companyStatus;

	/**
	 * The session code is fixed here, and no setter changes it.
	 */
	public LoginInfo(String sessionCode) {
		this.sessionCode = sessionCode;
	}
	
	public boolean getStatus(){
		if(deviceStatus && companyStatus)
			return true;
	    return false;
	}

	public void setDeviceStatus(boolean deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public void setCompanyStatus(boolean companyStatus) {
		this.companyStatus = companyStatus;
	}

	public String getSessionCode() {
		return sessionCode;
	}
	
	public String getDeviceLocation() {
		return deviceLocation;
	}

	public void setDeviceLocation(String deviceLocation) {
		this.deviceLocation = deviceLocation;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyImg() {
		return companyImg;
	}

	public void setCompanyImg(String companyImg) {
		this.companyImg = companyImg;
	}

}
