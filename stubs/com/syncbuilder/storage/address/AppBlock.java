// Stand-in for the Palm HotSync library (com.syncbuilder), not the real one: see the README.
package com.syncbuilder.storage.address;

/** The address book's field labels and category names. */
public class AppBlock
{
	public String[] label = { "Last name", "First name", "Company", "Work", "Home", "Fax", "Other", "E-mail",
		"Address", "City", "State", "Zip Code", "Country", "Title", "Custom 1", "Custom 2", "Custom 3", "Custom 4",
		"Note", "Main", "Pager", "Mobile" };
	public String[] categoryName = { "Unfiled", "Business", "Personal", "QuickList", "", "", "", "", "", "", "", "", "", "", "", "" };
}
