/*
 * Tallies how often each colour string occurs for one label, seeded with the label's own colour,
 * and picks the most frequent one. AddColor is the way in; IncrementColorCount only bumps colours
 * that are already present.
 */
package com.dalbetec.otserver.db.support;

import com.dalbetec.otserver.db.objects.OTPLabel;

import java.util.Enumeration;
import java.util.Hashtable;

public class LabelUpgradeInfo
{
	/////////////////////////////////////////////////////////////////////////////////
	// Initialization
	/////////////////////////////////////////////////////////////////////////////////
	public LabelUpgradeInfo(OTPLabel label)
	{
		m_label = label;
		m_colorMap = new Hashtable<String, Integer>();
		AddColor( m_label.GetColorString() );
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// Methods
	/////////////////////////////////////////////////////////////////////////////////
	public void AddColor( String colorString )
	{
		// A new colour starts at 1, so the label's own colour has a count of 1 right after
		// construction.
		if( m_colorMap.containsKey( colorString ) )
		{
			IncrementColorCount( colorString );
		}
		else
		{
			m_colorMap.put(colorString, new Integer(1));
		}
	}
	
	/**
	 * Returns false and changes nothing when the colour has not been added yet.
	 */
	public boolean IncrementColorCount( String colorString )
	{
		boolean bRet = false;
		
		Integer count = m_colorMap.get( colorString );
		
		if( count != null )
		{
			int colorCount = count.intValue();
			m_colorMap.put(colorString, new Integer(colorCount + 1) );
			bRet = true;
		}
		
		return bRet;
	}
	
	public String PickLabelColor()
	{
		int count = 0;
		String finalColor = "";
		
		Enumeration colorkeys = m_colorMap.keys();
		
		while (colorkeys.hasMoreElements())
		{
			String color = (String) colorkeys.nextElement();
			Integer countObject = m_colorMap.get(color);
			// The strict greater-than keeps the first colour found at the top count, and Hashtable
			// order is not defined, so ties fall to any of them. For example, counts ff0000=2 and
			// 00ff00=1 give ff0000.
			if( countObject.intValue() > count )
			{
				finalColor = color;
				count = countObject.intValue();
			}
		}
		
		return finalColor;
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// Properties
	/////////////////////////////////////////////////////////////////////////////////
	public Hashtable<String, Integer> m_colorMap = null;
	public OTPLabel m_label = null;

}
