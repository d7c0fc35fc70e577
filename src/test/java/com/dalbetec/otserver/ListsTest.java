/*
 * Tests the category, label, keyword and custom-field admin pages with the HTTP, SQL and wait
 * helpers of NamesGroupsTest. Each test posts forms, reads item ids from the edit links on the
 * list pages, and checks the stored rows by SQL. A delete marks the row with deleted = 1 and hides
 * the item from its list page. Replacing labels or keywords runs in the background, so those tests
 * wait with Await until the old item is marked deleted.
 */
package com.dalbetec.otserver;

import static com.dalbetec.otserver.NamesGroupsTest.Await;
import static com.dalbetec.otserver.NamesGroupsTest.Contains;
import static com.dalbetec.otserver.NamesGroupsTest.E;
import static com.dalbetec.otserver.NamesGroupsTest.Get;
import static com.dalbetec.otserver.NamesGroupsTest.Post;
import static com.dalbetec.otserver.NamesGroupsTest.Sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dalbetec.otserver.db.objects.OTPEvent;
import com.dalbetec.otserver.db.objects.OTPKeyword;
import com.dalbetec.otserver.db.objects.OTPLabel;
import com.dalbetec.otserver.db.objects.OTPUser;

/** The admin pages for contact categories, labels, keywords and custom fields. */
public class ListsTest {
	/**
	 * For example, 123456 in base 36 is "2n9c"; the suffix keeps this run's items apart from
	 * earlier ones.
	 */
	static final String U = Long.toString(System.nanoTime() % 1000000, 36);

	@BeforeClass
	public static void Start() throws Exception {
		ServerFixture.Start();
	}

	/** The id the list page links to for the item shown as name. */
	static int Id(String list, String editPage, String name) {
		// Matches a link such as OTPEditLabel?id=12">Name</a>. The name may be wrapped in <B> when
		// it is the default, and the id may be negative. The name is quoted so its spaces and
		// symbols match as literal text.
		Matcher m = Pattern.compile(editPage + "\\?id=(-?\\d+)\">(<B>)?" + Pattern.quote(name) + "(</B>)?</a>").matcher(list);
		assertTrue(name + " not listed:\n" + list, m.find());
		return Integer.parseInt(m.group(1));
	}

	/** A stored event by a new name, with the given label and keyword. */
	static String Event(OTPLabel label, OTPKeyword keyword) throws Exception {
		String name = "Maker " + U;
		// One maker name serves every event this class creates, and it is added only on first use.
		if (OTPServer.GetServer().GetUser(name) == null)
			NamesGroupsTest.AddName(name, "Person", "None");
		OTPUser maker = OTPServer.GetServer().GetUser(name);
		OTPEvent event = new OTPEvent();
		event.InitID();
		event.SetEventName("Listed " + U);
		event.SetEventCreator(maker);
		event.SetEventModifiedBy(maker);
		event.SetEventLabel(label);
		event.SetEventKeyword(keyword);
		event.CommitToDB();
		// The returned id is used directly as the id parameter in the SQL checks.
		return event.GetEventID();
	}

	@Test
	public void CategoriesAreAddedEditedAndDeleted() throws Exception {
		String a = "Clients " + U, b = "Vendors " + U, c = "Buyers " + U;
		Contains(Post("OTPAddCategory", "name=" + E(a)), "Category added");
		Contains(Post("OTPAddCategory", "name=" + E(b)), "Category added");
		String list = Get("OTPCategories");
		int ida = Id(list, "OTPEditCategory", a), idb = Id(list, "OTPEditCategory", b);
		assertEquals(a, Sql("select catName from otpcategories where id = ?", ida));

		Contains(Get("OTPEditCategory?id=" + ida), "value=\"" + a + "\"");
		Contains(Post("OTPEditCategory", "id=" + ida + "&name=" + E(c)), "Category updated.");
		// Renaming to a category that already exists, b, is refused, and the name stays c.
		Contains(Post("OTPEditCategory", "id=" + ida + "&name=" + E(b)), "that category already exists.");
		Contains(Post("OTPSetDefaultCategory", "category=" + E(c)), "<OPTION SELECTED>" + c + "</OPTION>");
		list = Get("OTPCategories");
		// The list page shows the default category in bold.
		Contains(list, "<B>" + c + "</B>");
		assertEquals(c, Sql("select catName from otpcategories where id = ? and defaultCat = 1", ida));

		Contains(Get("OTPDeleteCategory?id=" + idb), "The category " + b + " has been deleted");
		assertFalse(Get("OTPCategories").contains(">" + b + "</a>"));
		assertEquals("1", Sql("select deleted from otpcategories where id = ?", idb));
		// The default goes back to None before c, the current default, is deleted.
		Contains(Post("OTPSetDefaultCategory", "category=None"), "<OPTION SELECTED>None</OPTION>");
		Contains(Get("OTPDeleteCategory?id=" + ida), "The category " + c + " has been deleted");
		assertEquals("1", Sql("select deleted from otpcategories where id = ?", ida));
	}

	@Test
	public void LabelsAreAddedEditedReplacedInEventsAndDeleted() throws Exception {
		String hot = "Hot " + U, warm = "Warm " + U, cold = "Cold " + U;
		Contains(Post("OTPAddLabel", "labelname=" + E(hot) + "&colorvalue=ff0000"), "Label added");
		Contains(Post("OTPAddLabel", "labelname=" + E(cold) + "&colorvalue=0000ff"), "Label added");
		String list = Get("OTPLabels");
		int idHot = Id(list, "OTPEditLabel", hot), idCold = Id(list, "OTPEditLabel", cold);
		// The hex value 0000ff is shown in the list as rgb(0,0,255).
		Contains(list, ">" + cold + "</a></td><td style=\"background-color:rgb(0,0,255)\">0000ff</td>");
		// The red part ff is stored as 255 in its own column; aa later becomes 170.
		assertEquals("255", Sql("select colorRed from otplabels where id = ?", idHot));

		Contains(Get("OTPEditLabel?id=" + idHot), "value=\"ff0000\"");
		Contains(Post("OTPEditLabel", "id=" + idHot + "&labelname=" + E(warm) + "&colorvalue=aa0000"), "Label updated.");
		Contains(Get("OTPLabels"), ">" + warm + "</a></td><td style=\"background-color:rgb(170,0,0)\">aa0000</td>");
		assertEquals(warm, Sql("select labelName from otplabels where id = ? and colorRed = 170", idHot));

		// every event with the cold label gets the warm one, and the cold label goes
		String e1 = Event(OTPServer.GetServer().GetLabel(idCold), null), e2 = Event(OTPServer.GetServer().GetLabel(idCold), null);
		Contains(Post("OTPReplaceLabels", "idlist=" + idCold + "&newid=" + idHot), "Replacing Labels");
		// Marking the cold label deleted is what Await checks; the label on the events is checked
		// after it.
		Await(() -> "1".equals(Sql("select deleted from otplabels where id = ?", idCold)));
		assertEquals(Integer.toString(idHot), Sql("select label from otpevents where id = ?", e1));
		assertEquals(Integer.toString(idHot), Sql("select label from otpevents where id = ?", e2));
		assertFalse(Get("OTPLabels").contains(">" + cold + "</a>"));

		Contains(Get("OTPDeleteLabel?id=" + idHot), "The label " + warm + " has been deleted");
		assertFalse(Get("OTPLabels").contains(">" + warm + "</a>"));
		assertEquals("1", Sql("select deleted from otplabels where id = ?", idHot));
	}

	@Test
	public void KeywordsAreAddedEditedReplacedAndDeleted() throws Exception {
		String a = "Alpha " + U, b = "Beta " + U, c = "Gamma " + U;
		Contains(Post("OTPAddKeyword", "keywordname=" + E(a)), "Keyword added");
		Contains(Post("OTPAddKeyword", "keywordname=" + E(b)), "Keyword added");
		String list = Get("OTPKeywords");
		int ida = Id(list, "OTPEditKeyword", a), idb = Id(list, "OTPEditKeyword", b);
		assertEquals(b, Sql("select keywordName from otpkeywords where id = ?", idb));

		Contains(Get("OTPEditKeyword?id=" + ida), "value=\"" + a + "\"");
		Contains(Post("OTPEditKeyword", "id=" + ida + "&keywordname=" + E(c)), "Keyword updated.");
		Contains(Get("OTPKeywords"), ">" + c + "</a>");
		assertEquals(c, Sql("select keywordName from otpkeywords where id = ?", ida));

		Contains(Get("OTPDeleteKeyword?id=" + idb), "The keyword " + b + " has been deleted");
		assertFalse(Get("OTPKeywords").contains(">" + b + "</a>"));
		assertEquals("1", Sql("select deleted from otpkeywords where id = ?", idb));

		// replacing with None clears the keyword from its events
		String event = Event(null, OTPServer.GetServer().GetKeyword(ida));
		Contains(Post("OTPReplaceKeywords", "idlist=" + ida + "&newid=0"), "Replacing Keywords");
		Await(() -> "1".equals(Sql("select deleted from otpkeywords where id = ?", ida)));
		// New id 0 leaves the event's keyword column at 0.
		assertEquals("0", Sql("select keyword from otpevents where id = ?", event));
		assertFalse(Get("OTPKeywords").contains(">" + c + "</a>"));
	}

	@Test
	public void CustomFieldsAreRenamed() throws Exception {
		String contactField = "Bday " + U, eventField = "Setup " + U;
		// All ten custom-field parameters are sent, and only the first has a value.
		StringBuilder form = new StringBuilder("customfield1=" + E(contactField));
		for (int i = 2; i <= 10; i++)
			form.append("&customfield").append(i).append("=");
		Contains(Post("OTPCustomFields", form.toString()), "Custom Fields updated.");
		String page = Get("OTPCustomFields");
		Contains(page, "name=\"customfield1\" value=\"" + contactField + "\"");
		// A blank field shows its default name, "Field 2", after the save.
		Contains(page, "name=\"customfield2\" value=\"Field 2\"");
		// Contact custom fields are stored with type 0 and event fields with type 1, each with id
		// from 1.
		assertEquals(contactField, Sql("select name from otpcustomfields where id = 1 and type = 0"));

		Contains(Post("OTPEventCustomFields", "customfield1=" + E(eventField) + "&customfield2="), "Event Custom fields updated.");
		page = Get("OTPEventCustomFields");
		Contains(page, "name=\"customfield1\" value=\"" + eventField + "\"");
		// A blank event field shows "Enter Name".
		Contains(page, "name=\"customfield2\" value=\"Enter Name\"");
		assertEquals(eventField, Sql("select name from otpcustomfields where id = 1 and type = 1"));
	}

	@Test
	public void EmptyListNamesAreRefused() throws Exception {
		// "+" decodes to a space, so a name made only of whitespace is refused.
		Contains(Post("OTPAddCategory", "name=+"), "You must enter a name for this category.");
		Contains(Post("OTPAddLabel", "labelname=&colorvalue=000000"), "You must enter a name for this label.");
		// None is reserved as a label name.
		Contains(Post("OTPAddLabel", "labelname=None&colorvalue=000000"), "None is used to denote no label selected by default");
		Contains(Post("OTPAddKeyword", "keywordname="), "You must enter a name for this keyword.");
		String kept = "Kept " + U;
		Post("OTPAddLabel", "labelname=" + E(kept) + "&colorvalue=000000");
		int id = Id(Get("OTPLabels"), "OTPEditLabel", kept);
		// Clearing the name of an existing label is refused, and the next check shows the stored
		// name unchanged.
		Contains(Post("OTPEditLabel", "id=" + id + "&labelname=+&colorvalue=000000"), "You cannot remove the name of a label.");
		assertEquals(kept, Sql("select labelName from otplabels where id = ?", id));
	}
}
