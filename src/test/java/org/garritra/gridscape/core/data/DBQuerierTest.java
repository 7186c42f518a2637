/*
 * Exercises DBQuerier against a live database: creating, reading, updating, searching and deleting
 * resources with their location and info rows, listing countries, and saving the app config and
 * reading it back. setUp inserts one country row through plain JDBC and keeps it in a static
 * field, which resource() attaches to every location it builds. create() records each returned id,
 * so tearDown deletes those resources, then the country row, and then disconnects. read() looks a
 * resource up in the map from getResources(), keyed by the id as a decimal string.
 */
package org.garritra.gridscape.core.data;

import static org.junit.Assert.*;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.garritra.gridscape.core.AppConfig;
import org.garritra.gridscape.core.Country;
import org.garritra.gridscape.core.Location;
import org.garritra.gridscape.core.Resource;
import org.garritra.gridscape.core.ResourceInfo;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** DBQuerier against the shipped schema in the database GridscapeDB.properties names (stubs/services). */
public class DBQuerierTest {
	static DBQuerier q;
	static Country country = new Country();
	/**
	 * Holds every id returned by create, including -1 from a failed create and ids a test has
	 * already deleted.
	 */
	static List<Integer> created = new ArrayList<>();

	@BeforeClass
	public static void setUp() throws Exception {
		q = new DBQuerier();
		country = addCountry("Testland", "tl");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		for (int id : created)
			q.deleteResource(id);
		// The country row is removed through its own connection, using the key the insert
		// generated.
		PreparedStatement ps = new DBConnection().getConnection().prepareStatement("DELETE FROM country WHERE id=?");
		ps.setInt(1, country.getID());
		ps.execute();
		q.disconnect();
	}

	static Country addCountry(String name, String code) throws Exception {
		// RETURN_GENERATED_KEYS lets the auto-assigned id be read back, and rs.next() moves onto
		// that single key row.
		PreparedStatement ps = new DBConnection().getConnection().prepareStatement(
				"INSERT INTO country(name,code) VALUES(?,?)", Statement.RETURN_GENERATED_KEYS);
		ps.setString(1, name);
		ps.setString(2, code);
		ps.execute();
		ResultSet rs = ps.getGeneratedKeys();
		rs.next();
		Country c = new Country();
		c.setID(rs.getInt(1));
		c.setName(name);
		c.setCode(code);
		return c;
	}

	/**
	 * Builds an unsaved resource whose location has fixed coordinates and the shared test country.
	 */
	static Resource resource(String host, String description, String type) {
		Resource r = new Resource();
		r.setHostname(host);
		r.setDescription(description);
		r.setType(type);
		Location l = new Location();
		l.setLatitude("-37.80");
		l.setLongitude("144.96");
		l.setCountry(country);
		r.setLocation(l);
		return r;
	}

	static int create(Resource r) {
		int id = q.createResource(r);
		created.add(id);
		return id;
	}

	/**
	 * Returns null when no resource has that id, because Map.get returns null for an absent key.
	 */
	static Resource read(int id) {
		return (Resource) q.getResources().get(Integer.toString(id));
	}

	@Test
	public void createStoresResourceWithLocationAndInfoRow() {
		int id = create(resource("grid1.test", "a cluster", "GT2"));
		int id2 = create(resource("grid2.test", "another", "SSH"));
		// Ids are positive and a later create gets a larger id.
		assertTrue(id > 0 && id2 > id);

		Resource r = read(id);
		assertEquals("grid1.test", r.getHostname());
		assertEquals("a cluster", r.getDescription());
		assertEquals("GT2", r.getType());
		// A newly created resource starts offline.
		assertFalse(r.isOnline());
		assertEquals("-37.80", r.getLocation().getLatitude());
		assertEquals("144.96", r.getLocation().getLongitude());
		assertEquals("tl", r.getLocation().getCountry().getCode());
		assertNotNull("an info row is created with the resource", r.getInfo());
	}

	@Test
	public void createWithoutLocationFailsAndLeavesNoRow() {
		Resource r = resource("noloc.test", "no location", "GT2");
		r.setLocation(null);
		// Without a location, createResource returns -1 and no resource with that hostname may be
		// left in the table.
		assertEquals(-1, create(r));
		for (Object o : q.getResources().values())
			assertNotEquals("noloc.test", ((Resource) o).getHostname());
	}

	@Test
	public void updateChangesResourceLocationInfoAndOnline() {
		int id = create(resource("old.test", "old", "GT2"));
		Resource r = resource("new.test", "new", "GT4");
		r.getLocation().setLatitude("1.5");
		// updateResource replaces the hostname, type and location, while the info text and the
		// online flag each need their own call.
		q.updateResource(id, r);
		ResourceInfo info = new ResourceInfo();
		info.setInfo("<info>x</info>");
		q.updateResourceInfo(id, info);
		q.setOnline(id, true);

		Resource back = read(id);
		assertEquals("new.test", back.getHostname());
		assertEquals("GT4", back.getType());
		assertEquals("1.5", back.getLocation().getLatitude());
		assertEquals("<info>x</info>", back.getInfo().getInfo());
		assertTrue(back.isOnline());
		q.setOnline(id, false);
		assertFalse(read(id).isOnline());
	}

	@Test
	public void searchMatchesHostnameDescriptionTypeAndInfo() {
		int id = create(resource("srch.test", "has needle9 inside", "GT2"));
		int other = create(resource("plain.test", "plain", "SSH"));
		ResourceInfo info = new ResourceInfo();
		info.setInfo("<info><value>Opteron77</value></info>");
		q.updateResourceInfo(other, info);

		// Each search term appears in just one place. needle9 is only in a description and
		// Opteron77 only in another resource's info row, so each must return exactly that one key.
		// srch.te shows that a partial hostname also matches.
		assertEquals(List.of(Integer.toString(id)), List.copyOf(q.getResources("needle9").keySet()));
		assertEquals(List.of(Integer.toString(other)), List.copyOf(q.getResources("Opteron77").keySet()));
		assertTrue(q.getResources("srch.te").containsKey(Integer.toString(id)));
		assertTrue(q.getResources("no-such-text-anywhere").isEmpty());
	}

	@Test
	public void deleteRemovesResourceLocationAndInfo() {
		int id = create(resource("gone.test", "gone", "GT2"));
		q.deleteResource(id);
		assertNull(read(id));
		assertNull(q.getLocation(id));
		assertNull(q.getResourceInfo(id));
	}

	@Test
	public void countriesAreListed() {
		boolean found = false;
		for (Object o : q.getCountries()) {
			Country c = (Country) o;
			// The table may hold other countries, so the loop ORs a match over all of them.
			found |= c.getID() == country.getID() && "Testland".equals(c.getName()) && "tl".equals(c.getCode());
		}
		assertTrue(found);
		assertEquals("tl", q.getCountry(country.getID()).getCode());
		// An id with no row gives null rather than an exception.
		assertNull(q.getCountry(-5));
	}

	@Test
	public void appConfigRoundTrips() {
		// The stored config is saved first and written back in finally, so the shared row is left
		// as it was found even if an assertion fails.
		AppConfig saved = q.getAppConfig();
		AppConfig c = new AppConfig();
		c.setMapKey("key");
		c.setBaseURL("http://localhost/gridscape");
		c.setDimH("400");
		c.setDimW("600");
		c.setLat("-37.8");
		c.setLng("144.9");
		c.setZoomLevel(4);
		c.setMapType("G_HYBRID_MAP");
		c.setAllowZoom(true);
		c.setShowToolbar(false);
		c.setShowList(true);
		try {
			q.updateAppConfig(c);
			AppConfig b = q.getAppConfig();
			// List.equals compares element by element, so the autoboxed 4 and the booleans must
			// match the getters' boxed results.
			assertEquals(List.of("key", "http://localhost/gridscape", "400", "600", "-37.8", "144.9", 4, "G_HYBRID_MAP", true, false, true),
					List.of(b.getMapKey(), b.getBaseURL(), b.getDimH(), b.getDimW(), b.getLat(), b.getLng(), b.getZoomLevel(),
							b.getMapType(), b.isAllowZoom(), b.isShowToolbar(), b.isShowList()));
		} finally {
			q.updateAppConfig(saved);
		}
	}

	@Test
	public void resourceToXMLShowsFlagAndFields() {
		// The description holds & and <, which toXML must escape as &amp; and &lt;. The flag image
		// path is built from the country code tl.
		Resource r = read(create(resource("xml.test", "R&D <lab>", "GT4")));
		String xml = r.toXML();
		assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><resource>"));
		assertTrue(xml.contains("<image-flag src=\"/gridscape/flags/tl.png\""));
		assertTrue(xml.contains("<hostname><value>xml.test</value></hostname>"));
		assertTrue(xml, xml.contains("<description><value>R&amp;D &lt;lab&gt;</value></description>"));
		assertTrue(xml.contains("<type><value>GT4</value></type>"));
	}
}
