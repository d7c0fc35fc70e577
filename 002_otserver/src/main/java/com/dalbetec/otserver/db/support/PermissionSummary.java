/*
 * Public-field holder pairing an integer id with a long last-modified value.
 */
package com.dalbetec.otserver.db.support;

public class PermissionSummary {
	public int m_id;
	public long m_lastmod;
}
