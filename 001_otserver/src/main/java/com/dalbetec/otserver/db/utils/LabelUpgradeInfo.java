/*
 * Counts how often each color string occurs for one label, starting with that label's own color,
 * and picks the most frequent color.
 */
package com.dalbetec.otserver.db.utils;

import com.dalbetec.otserver.db.objects.OTPLabel;

import java.util.Enumeration;
import java.util.Hashtable;

public class LabelUpgradeInfo {
	public Hashtable<String, Integer> m_colorMap = null;
	public OTPLabel	m_label = null;
	
	public LabelUpgradeInfo(OTPLabel label) {
		m_label = label;
		m_colorMap = new Hashtable<String, Integer>();
		AddColor(m_label.GetColorString());
	}
	
	public void AddColor(String colorString) {
		// A repeated color has its count raised by one, and a new color starts at one.
		if (m_colorMap.containsKey(colorString)) {
			IncrementColorCount(colorString);
		}
		else {
			m_colorMap.put(colorString, new Integer(1));
		}
	}
		
	public boolean IncrementColorCount(String colorString) {
		boolean bRet = false;
		// Returns false and changes nothing when the color has no entry yet.
		Integer count = (Integer) (m_colorMap.get(colorString));
		if (count != null) {
			int colorCount = count.intValue();
			m_colorMap.put(colorString, new Integer(++colorCount));
			bRet = true;
		}
		return bRet;
	}
	
	public String PickLabelColor() {
		int count = 0;
		String finalColor = "";
		Enumeration colorkeys = m_colorMap.keys();
		while (colorkeys.hasMoreElements()) {
			String color = (String) colorkeys.nextElement();
			Integer countObject = (Integer) m_colorMap.get(color);
			// Strict greater-than keeps the first color met on a tie, in the Hashtable's
			// enumeration order, which is not fixed.
			if (countObject.intValue() > count) {
				finalColor = color;
				count = countObject.intValue();
			}
		}
		return finalColor;
	}
}
