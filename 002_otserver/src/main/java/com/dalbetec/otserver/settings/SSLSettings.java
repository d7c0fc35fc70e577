/*
 * Bundles SSL-related values: two flags, six identity strings (site, company, organization, city,
 * state, country) and a password. All are set once in the constructor and read back through
 * getters, with no setters.
 */
package com.dalbetec.otserver.settings;

public class SSLSettings {
	/**
	 * Read back through Keystore() and Active() rather than Get-prefixed getters.
	 */
	boolean m_bKeystore;
	boolean m_bActive;
	String m_siteName;
	String m_companyName;
	String m_orgName;
	String m_city;
	String m_state;
	String m_country;
	/**
	 * Kept and returned as a plain String.
	 */
	String m_password;
	
	public SSLSettings(boolean bKeystore, boolean bActive, String siteName, String companyName, String orgName, String city, String state, String country, String password) {
		m_bKeystore = bKeystore;
		m_bActive = bActive;
		m_siteName = siteName;
		m_companyName = companyName;
		m_orgName = orgName;
		m_city = city;
		m_state = state;
		m_country = country;
		m_password = password;
	}

	public boolean Keystore() {
		return m_bKeystore;
	}
	
	public boolean Active() {
		return m_bActive;
	}

	public String GetSiteName() {
		return m_siteName;
	}
	
	public String GetCompany() {
		return m_companyName;
	}
	
	public String GetOrg() {
		return m_orgName;
	}
	
	public String GetCity() {
		return m_city;
	}
	
	public String GetState() {
		return m_state;
	}
	
	public String GetCountry() {
		return m_country;
	}
	
	public String GetPassword() {
		return m_password;
	}
}
