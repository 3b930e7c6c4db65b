/*
 * Starts the directory server inside the test JVM once per class, after waiting for its port to
 * come free, and opens one DirContext that every test shares and that is closed at the end. Each
 * test builds its own entries with names that end in RUN. It drives ApacheDSUserManagement and
 * LDAPAuth, then reads the entries back through the shared context to check attributes, group
 * members and the 1 or -1 results. No test depends on another's entries, so tests may run in any
 * order.
 */
package org.lantario.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.liferay.portal.model.User;
import com.liferay.portal.security.pwd.PwdEncryptor;
import com.liferay.portal.service.spring.UserLocalServiceUtil;

import java.net.BindException;
import java.net.ServerSocket;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

/**
 * The portal plug-ins against the directory server, started in this JVM from apacheds.xml.
 */
public class LDAPPluginsTest {

	/**
	 * Base DNs of the entries the plug-ins write; the tests build DNs as uid=<id>,USERS and
	 * cn=<role>,GROUPS to read them back.
	 */
	private static final String USERS = "ou=users,ou=system";
	private static final String GROUPS = "ou=groups,ou=system";

	// the directory outlives a run: names are new each run
	private static final String RUN = Long.toString(System.currentTimeMillis());

	private static DirContext context;

	/**
	 * Instance fields, so JUnit gives each test method its own plug-in objects.
	 */
	private final ApacheDSUserManagement users = new ApacheDSUserManagement();
	private final LDAPAuth auth = new LDAPAuth();

	@BeforeClass
	public static void startDirectory() throws Exception {
		// the connections that a directory of an earlier run closed hold its port for up to a minute
		for (long end = System.currentTimeMillis() + 90000;; Thread.sleep(1000)) {
			// Binding a throwaway ServerSocket to 10389 and closing it shows that the port is
			// free. A BindException means the port is still held, so the loop sleeps a second and
			// retries; once 90 s have passed it rethrows the exception and the class fails.
			try {
				new ServerSocket(10389).close();
				break;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
		// afterPropertiesSet is called by hand because the bean is built outside a Spring
		// container, and it runs before the context is opened below.
		StartDirectoryService service = new StartDirectoryService();
		service.setXmlConfigResource(new ClassPathResource("apacheds.xml"));
		service.afterPropertiesSet();
		context = UserServiceUtil.getDirContext(UserServiceUtil.getLDAPServerBean());
	}

	@AfterClass
	public static void close() {
		UserServiceUtil.closeDirContext(context);
	}

	/**
	 * Returns the first value of attribute id. Values such as userPassword may come back as
	 * byte[], and these are turned into a String with the platform charset so that both forms
	 * compare against expected strings. A missing attribute makes attrs.get return null, and the
	 * call then throws NullPointerException.
	 */
	private static String value(Attributes attrs, String id) throws NamingException {
		Object value = attrs.get(id).get();
		return value instanceof byte[] ? new String((byte[]) value) : (String) value;
	}

	private int addUser(String uid, String password) {
		return users.addUser(uid, PwdEncryptor.encrypt(password), uid + "@example.com", "Ann", "Lee");
	}

	@Test
	public void usersAreAddedUpdatedAndDeleted() throws Exception {
		String uid = "ann" + RUN;
		String dn = "uid=" + uid + "," + USERS;
		assertEquals(1, addUser(uid, "first"));
		Attributes entry = context.getAttributes(dn);
		assertEquals(uid, value(entry, "uid"));
		assertEquals(uid + "@example.com", value(entry, "mail"));
		assertEquals("Ann", value(entry, "givenname"));
		assertEquals("Lee", value(entry, "sn"));
		// The stored userPassword equals the encrypted string exactly as it was given to addUser.
		assertEquals(PwdEncryptor.encrypt("first"), value(entry, "userPassword"));

		assertEquals(1, users.updateUser(uid, "ann.lee" + RUN + "@example.com", "Anne", "Leigh"));
		entry = context.getAttributes(dn);
		assertEquals("ann.lee" + RUN + "@example.com", value(entry, "mail"));
		assertEquals("Anne", value(entry, "givenname"));
		assertEquals("Leigh", value(entry, "sn"));

		// Logging in at the updated mail address with "second" gives 1 and with "first" gives -1,
		// so login finds the user by the new address and checks the new password.
		assertEquals(1, users.updatePassword(uid, PwdEncryptor.encrypt("second")));
		assertEquals(1, auth.authenticateByEmailAddress("c1", "ann.lee" + RUN + "@example.com", "second"));
		assertEquals(-1, auth.authenticateByEmailAddress("c1", "ann.lee" + RUN + "@example.com", "first"));

		assertEquals(1, users.deleteUser(uid));
		// Only NameNotFoundException counts as a pass; any other NamingException fails the test.
		try {
			context.getAttributes(dn);
			fail("the deleted entry is still there");
		} catch (NameNotFoundException expected) {
		}
	}

	@Test
	public void userErrorsReturnMinusOne() {
		String uid = "bob" + RUN;
		assertEquals(1, addUser(uid, "pw"));
		// A second add with the same uid returns -1 instead of throwing, and so do an update or
		// delete of an absent uid.
		assertEquals(-1, addUser(uid, "pw"));
		assertEquals(-1, users.updateUser("nobody" + RUN, "x@example.com", "X", "Y"));
		assertEquals(-1, users.deleteUser("nobody" + RUN));
	}

	@Test
	public void roleMembersAreAddedOnceAndRemoved() throws Exception {
		String role = "grocers" + RUN;
		String cal = "cal" + RUN;
		String dee = "dee" + RUN;
		addUser(cal, "pw");
		addUser(dee, "pw");
		assertEquals(1, users.addRole(role));
		assertTrue(context.getAttributes("cn=" + role + "," + GROUPS).get("objectClass").contains("groupOfUniqueNames"));

		// Adding cal again still returns 1, and the size check below shows that no second value
		// for cal is stored.
		assertEquals(1, users.addRoleUsers(role, new String[] { cal, dee }));
		assertEquals(1, users.addRoleUsers(role, new String[] { cal }));
		Attribute members = context.getAttributes("cn=" + role + "," + GROUPS).get("uniqueMember");
		assertTrue(members.contains("uid=" + cal + "," + USERS));
		assertTrue(members.contains("uid=" + dee + "," + USERS));
		assertEquals(3, members.size()); // with the empty value the role was made with

		assertEquals(1, users.unsetRoleUsers(role, new String[] { cal }));
		members = context.getAttributes("cn=" + role + "," + GROUPS).get("uniqueMember");
		assertFalse(members.contains("uid=" + cal + "," + USERS));
		assertTrue(members.contains("uid=" + dee + "," + USERS));

		// Once every user is removed, the entry keeps only the empty uniqueMember value it was
		// created with.
		assertEquals(1, users.unsetRoleUsers(role, new String[] { dee }));
		members = context.getAttributes("cn=" + role + "," + GROUPS).get("uniqueMember");
		assertEquals(1, members.size());
		assertEquals("", members.get());
	}

	@Test
	public void roleErrorsReturnMinusOne() {
		String role = "bakers" + RUN;
		assertEquals(1, users.addRole(role));
		// A duplicate role name returns -1, and so does adding users to a role that does not
		// exist.
		assertEquals(-1, users.addRole(role));
		assertEquals(-1, users.addRoleUsers("norole" + RUN, new String[] { "cal" + RUN }));
	}

	@Test
	public void loginByEmailAddressAddsThePortalUserOnce() throws Exception {
		String uid = "eve" + RUN;
		addUser(uid, "pw");
		assertEquals(1, auth.authenticateByEmailAddress("c2", uid + "@example.com", "pw"));
		User user = UserLocalServiceUtil.getUserByEmailAddress("c2", uid + "@example.com");
		assertEquals(uid, user.getUserId());
		assertEquals("Ann", user.getFirstName());
		assertEquals("Lee", user.getLastName());

		assertEquals(1, auth.authenticateByEmailAddress("c2", uid + "@example.com", "pw"));
		assertSame(user, UserLocalServiceUtil.getUserByEmailAddress("c2", uid + "@example.com"));
	}

	@Test
	public void loginFailsForAWrongPasswordOrAnUnknownAddress() throws Exception {
		String uid = "fay" + RUN;
		addUser(uid, "pw");
		// A wrong password and an unknown address both give -1 rather than an exception.
		assertEquals(-1, auth.authenticateByEmailAddress("c3", uid + "@example.com", "wrong"));
		assertEquals(-1, auth.authenticateByEmailAddress("c3", "nobody" + RUN + "@example.com", "pw"));
	}

	@Test
	public void loginByUserIdChecksThePasswordInTheDirectory() throws Exception {
		String uid = "gus" + RUN;
		addUser(uid, "pw");
		assertEquals(1, auth.authenticateByUserId("c4", uid, "pw"));
		assertEquals(-1, auth.authenticateByUserId("c4", uid, "wrong"));
		assertEquals(-1, auth.authenticateByUserId("c4", "nobody" + RUN, "pw"));
	}
}
