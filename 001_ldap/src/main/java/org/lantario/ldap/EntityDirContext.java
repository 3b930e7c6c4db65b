/*
 * Holds one directory entry as a distinguished name plus a case-insensitive attribute set, filled
 * by one of four constructors: a complete inetOrgPerson user, the mail and name attributes of a
 * user update, a password-only update, or a groupOfUniqueNames role. Nothing is read from or
 * written to a server here; the object only answers calls. getAttributes with the empty name
 * returns the live attribute set, getNameInNamespace returns the name, and close does nothing.
 * Every other DirContext method throws OperationNotSupportedException whatever its arguments.
 */
package org.lantario.ldap;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * A directory entry (user or role) held as its attributes. Bound with context.bind(dn, entity), the entry is
 * stored with the attributes returned by getAttributes(""). Only those are served: the other operations are not
 * supported.
 */
public class EntityDirContext implements DirContext {

	/**
	 * Set by every constructor and never changed afterwards; it is returned by getNameInNamespace
	 * and quoted in the getAttributes error, but it is never put into the attribute set itself.
	 */
	private String dn;
	/**
	 * Created with ignoreCase true, so ids such as givenname and givenName name the same
	 * attribute, and a second put with an existing id replaces the earlier attribute rather than
	 * adding a value to it.
	 */
	private Attributes attributes = new BasicAttributes(true);

	/**
	 * A new user (inetOrgPerson)
	 */
	public EntityDirContext(String dn, String uid, String password, String mail, String givenname, String surname) {
		this.dn = dn;
		// The four object classes go into one multi-valued attribute, because putting them one by
		// one with attributes.put(id, value) would keep only the last, each put replacing the
		// attribute of that id.
		Attribute objectClass = new BasicAttribute("objectClass");
		objectClass.add("top");
		objectClass.add("person");
		objectClass.add("organizationalPerson");
		objectClass.add("inetOrgPerson");
		attributes.put(objectClass);
		attributes.put("uid", uid);
		attributes.put("userPassword", password);
		attributes.put("mail", mail);
		attributes.put("givenname", givenname);
		attributes.put("sn", surname);
		// cn is derived from the two names joined by one space: givenname John and surname Doe
		// give John Doe, and a null surname would give John null, since string concatenation
		// writes null as text.
		attributes.put("cn", givenname + " " + surname);
	}

	/**
	 * The attributes of a user that are replaced on update
	 */
	public EntityDirContext(String dn, String userName, String mail, String givenname, String sn) {
		// Only mail, givenname and sn are set, with no objectClass, uid or cn, and nothing derives
		// a cn from the new names as the full user constructor does.
		this.dn = dn;
		attributes.put("mail", mail);
		attributes.put("givenname", givenname);
		attributes.put("sn", sn);
	}

	/**
	 * The password of a user, replaced on update
	 */
	public EntityDirContext(String dn, String userName, String password) {
		this.dn = dn;
		// The password is the only attribute, stored exactly as passed, in whatever form the
		// caller gives it.
		attributes.put("userPassword", password);
	}

	/**
	 * A new role (groupOfUniqueNames), whose uniqueMember is empty until users are added
	 */
	public EntityDirContext(String dn, String roleName) {
		this.dn = dn;
		Attribute objectClass = new BasicAttribute("objectClass");
		objectClass.add("top");
		objectClass.add("groupOfUniqueNames");
		attributes.put(objectClass);
		attributes.put("cn", roleName);
		// The standard groupOfUniqueNames schema requires at least one uniqueMember, so a role
		// without members still carries one value, the empty string.
		attributes.put("uniqueMember", "");
	}

	/**
	 * The empty name stands for this entry itself, the only one it holds, and a null name fails
	 * with a NullPointerException at name.length(). The returned object is the field itself, so a
	 * caller's changes to it change this entity.
	 */
	public Attributes getAttributes(String name) throws NamingException {
		if (name.length() > 0) {
			throw new OperationNotSupportedException("No entries below " + dn);
		}
		return attributes;
	}

	/**
	 * Unlike the String form, even an empty Name is refused, so only getAttributes("") reaches the
	 * attributes.
	 */
	public Attributes getAttributes(Name name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	/**
	 * Choosing attribute ids is not served either; a caller wanting a subset must take the whole
	 * set from getAttributes("") and pick from it.
	 */
	public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
		throw new OperationNotSupportedException();
	}

	/**
	 * Returns the dn exactly as given to the constructor, with no parsing or normalizing.
	 */
	public String getNameInNamespace() throws NamingException {
		return dn;
	}

	/**
	 * No connection or other resource is held, so closing does nothing and the object stays usable
	 * afterwards.
	 */
	public void close() throws NamingException {
	}

	/**
	 * All four modify forms throw, so the attribute set can change only through the object
	 * returned by getAttributes("").
	 */
	public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void bind(String name, Object obj, Attributes attrs) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public DirContext getSchema(Name name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public DirContext getSchema(String name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public DirContext getSchemaClassDefinition(Name name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public DirContext getSchemaClassDefinition(String name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	/**
	 * None of the eight search forms is served, as this object holds no entries below itself to
	 * search.
	 */
	public NamingEnumeration search(Name name, Attributes matchingAttributes, String[] attributesToReturn)
			throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration search(String name, Attributes matchingAttributes, String[] attributesToReturn)
			throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration search(Name name, Attributes matchingAttributes) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration search(String name, Attributes matchingAttributes) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration search(Name name, String filter, SearchControls cons) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration search(String name, String filter, SearchControls cons) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons)
			throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration search(String name, String filterExpr, Object[] filterArgs, SearchControls cons)
			throws NamingException {
		throw new OperationNotSupportedException();
	}

	/**
	 * Lookup, bind, rename, list and subcontext operations all throw regardless of the name, so
	 * this entity cannot be used to reach or add any other entry.
	 */
	public Object lookup(Name name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public Object lookup(String name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void bind(Name name, Object obj) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void bind(String name, Object obj) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void rebind(Name name, Object obj) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void rebind(String name, Object obj) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void unbind(Name name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void unbind(String name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void rename(String oldName, String newName) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration list(Name name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration list(String name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration listBindings(Name name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration listBindings(String name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void destroySubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public void destroySubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public javax.naming.Context createSubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public javax.naming.Context createSubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public Object lookupLink(Name name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public Object lookupLink(String name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NameParser getNameParser(Name name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NameParser getNameParser(String name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public String composeName(String name, String prefix) throws NamingException {
		throw new OperationNotSupportedException();
	}

	/**
	 * No environment is kept, so even reading it with getEnvironment throws instead of returning
	 * an empty table.
	 */
	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public Hashtable getEnvironment() throws NamingException {
		throw new OperationNotSupportedException();
	}
}
