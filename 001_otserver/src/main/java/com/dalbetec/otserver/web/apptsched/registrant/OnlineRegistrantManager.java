/*
 * Tracks online registrants through two stages. After AddRegistrant a registrant is found by ID;
 * after ConfirmRegistrant it is found by contact email instead. A list keeps every added
 * registrant so CheckOnlineRegistrations can drop expired ones from whichever table holds them.
 * Every method locks the manager.
 */
package com.dalbetec.otserver.web.apptsched.registrant;

import com.dalbetec.otserver.OTPServer;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

public class OnlineRegistrantManager
{
	protected Hashtable<String,OnlineRegistrant> awaitingRegTable = null;
	protected Hashtable<String,OnlineRegistrant> awaitingLoginTable = null;
	protected LinkedList<OnlineRegistrant> registrantList = null;
	
	public OnlineRegistrantManager ()
	{
		awaitingRegTable = new Hashtable<String,OnlineRegistrant>(1000);
		awaitingLoginTable = new Hashtable<String,OnlineRegistrant>(1000);
		registrantList = new LinkedList<OnlineRegistrant>();
	}
	
	public synchronized void AddRegistrant(OnlineRegistrant registrant)
	{
		awaitingRegTable.put(registrant.GetID(), registrant);
		registrantList.add(registrant);
	}
	public synchronized void ConfirmRegistrant(OnlineRegistrant registrant)
	{
		// Removing by ID first means GetRegistrant no longer finds this registrant. A later
		// registrant with the same email replaces an earlier one in the login table.
		awaitingRegTable.remove(registrant.GetID());
		registrant.Confirm();
		// put this contact in a table indexed by email address for later login
		awaitingLoginTable.put(registrant.GetContact().GetEmail(), registrant);
	}
	public synchronized void RemoveRegistrant(OnlineRegistrant registrant)
	{
		// The two-argument remove deletes the email entry only if it still maps to this
		// registrant, so a newer registrant under the same email stays.
		awaitingLoginTable.remove(registrant.GetContact().GetEmail(), registrant);
		registrantList.remove(registrant);
	}
	
	// this will go thru the active registrant list and remove any that have expired
	public synchronized void CheckOnlineRegistrations()
	{
		ListIterator<OnlineRegistrant> iterator = registrantList.listIterator(0);
		// The loop also stops once the server reports it is done, leaving the rest of the list for
		// a later pass.
		while (iterator.hasNext() && !OTPServer.GetServer().Done())
		{
			OnlineRegistrant currentReg = iterator.next();
			if (currentReg.IsExpired())
			{
				if (currentReg.Confirmed())
				{
					// remove from confirmed table
					String email = currentReg.GetContact().GetEmail();
					awaitingLoginTable.remove(email, currentReg);
				}
				else
				{
					String ID = currentReg.GetID();
					awaitingRegTable.remove(ID);
				}
				iterator.remove();
			}
		}
	}

	public synchronized OnlineRegistrant GetRegistrant(String ID)
	{
		OnlineRegistrant registrant = awaitingRegTable.get(ID);
		return registrant;
	}
	
	public synchronized OnlineRegistrant GetConfirmedRegistrant(String email)
	{
		OnlineRegistrant registrant = awaitingLoginTable.get(email);
		return registrant;
	}

}
