package org.lantario.ldap;

import com.liferay.portal.util.PrefsPropsUtil;

import java.text.MessageFormat;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.lantario.ldap.bean.LDAPServerBean;

/**
 * Utility methods to manage LDAP users and roles. The LDAP configuration is read from the portal preferences.
 */
public class UserServiceUtil {

    public final static String KEY_LDAPSERVERINFO = "java:comp/env/ldap/apacheDS";

    /**
     * Method to add a User.
     * 
     * @param uid
     *            Used to create the DistinguishedName
     * @param password
     *            Used within Entity as UserPassword
     * @param mail
     *            Used within Entity as Mail
     * @param givenname
     *            Used within Entity
     * @param surname
     *            Used within Entity as SN
     * @throws NamingException
     */
    public static void addUser(String uid, String password, String mail, String givenname, String surname)
            throws NamingException {

        // A null or empty uid returns without contacting the server or throwing.
        if (uid == null || uid.length() < 1) {
            return;
        }

        LDAPServerBean server = null;
        DirContext context = null;

        try {
            server = getLDAPServerBean();
            context = getDirContext(server);

            // The DN is built directly under the user base, not searched for. bind fails with a
            // NamingException if an entry with this DN already exists.
            String dn = "uid=" + Rdn.escapeValue(uid) + "," + server.getUserBase();

            EntityDirContext user = new EntityDirContext(dn, uid, password, mail, givenname, surname);

            context.bind(dn, user);
        } catch (NamingException ne) {
            throw new NamingException("Error Adding User: " + ne.getMessage());
        } catch (Exception e) {
            throw new NamingException("Error in LDAP configuration: " + e.getMessage());
        } finally {
            // Each call opens its own connection and closes it here on every path.
            closeDirContext(context);
        }
    }

    /**
     * Method to modify User attributes.
     * 
     * @param userName
     *            Used to find the user entry
     * @param mail
     *            Used within Entity as Mail
     * @param givenname
     *            Used within Entity
     * @param sn
     *            Used within Entity as SN
     * @throws NamingException
     */
    public static void updateUser(String userName, String mail, String givenname, String sn) throws NamingException {

        if (userName == null || userName.length() < 1) {
            return;
        }

        LDAPServerBean server = null;
        DirContext context = null;

        try {
            server = getLDAPServerBean();
            context = getDirContext(server);

            Name dn = getDistinguishedName(context, userName, server.getUserBase(), server.getUserSearchFilter());

            EntityDirContext user = new EntityDirContext(dn.toString(), userName, mail, givenname, sn);

            // REPLACE overwrites only the attributes present in the entity's attribute set.
            // Attributes it does not carry keep their values on the server.
            context.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, user.getAttributes(""));

        } catch (NamingException ne) {
            throw new NamingException("Error Updating User: " + ne.getMessage());
        } catch (Exception e) {
            throw new NamingException("Error in LDAP configuration: " + e.getMessage());
        } finally {
            closeDirContext(context);
        }

    }

    /**
     * Method to modify Password (replace) attribute
     * 
     * @param userName
     * @param password
     * @throws NamingException
     */
    public static void updatePassword(String userName, String password) throws NamingException {

        if (userName == null || userName.length() < 1) {
            return;
        }

        LDAPServerBean server = null;
        DirContext context = null;

        try {
            server = getLDAPServerBean();
            context = getDirContext(server);

            Name dn = getDistinguishedName(context, userName, server.getUserBase(), server.getUserSearchFilter());

            EntityDirContext user = new EntityDirContext(dn.toString(), userName, password);

            context.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, user.getAttributes(""));

        } catch (NamingException ne) {
            throw new NamingException("Error Updating Password: " + ne.getMessage());
        } catch (Exception e) {
            throw new NamingException("Error in LDAP configuration: " + e.getMessage());
        } finally {
            closeDirContext(context);
        }

    }

    /**
     * Method to delete User Entity by userName
     */
    public static void deleteUser(String userName) throws NamingException {

        if (userName == null || userName.length() < 1) {
            return;
        }

        LDAPServerBean server = null;
        DirContext context = null;

        try {
            server = getLDAPServerBean();
            context = getDirContext(server);

            Name dn = getDistinguishedName(context, userName, server.getUserBase(), server.getUserSearchFilter());

            // Only the user entry is deleted. uniquemember values that point to it in role entries
            // are left as they are.
            context.destroySubcontext(dn);

        } catch (NamingException ne) {
            throw new NamingException("Error Deleting User: " + ne.getMessage());
        } catch (Exception e) {
            throw new NamingException("Error in LDAP configuration: " + e.getMessage());
        } finally {
            closeDirContext(context);
        }
    }

    /**
     * Add a Role by roleName. The "cn" value is set from the roleName.
     */
    public static void addRole(String roleName) throws NamingException {

        if (roleName == null || roleName.length() < 1) {
            return;
        }

        LDAPServerBean server = null;
        DirContext context = null;

        try {
            server = getLDAPServerBean();
            context = getDirContext(server);

            // Rdn escaping guards the DN, for characters such as ',' or '+', and differs from the
            // filter escaping used for searches.
            String dn = "cn=" + Rdn.escapeValue(roleName) + "," + server.getRoleBase();

            EntityDirContext role = new EntityDirContext(dn, roleName);

            context.bind(dn, role);
        } catch (NamingException ne) {
            throw new NamingException("Error Adding Role: " + ne.getMessage());
        } catch (Exception e) {
            throw new NamingException("Error in LDAP configuration: " + e.getMessage());
        } finally {
            closeDirContext(context);
        }

    }

    /**
     * Method to add uniqueMember DN to a Role entity
     */
    public static void addRoleUsers(String roleName, String[] userNames) throws NamingException {

        if (roleName == null || roleName.length() < 1) {
            return;
        }

        if (userNames == null || userNames.length < 1) {
            return;
        }

        LDAPServerBean server = null;
        DirContext context = null;

        try {
            server = getLDAPServerBean();
            context = getDirContext(server);

            Name role = getDistinguishedName(context, roleName, server.getRoleBase(), server.getRoleSearchFilter());

            ModificationItem[] mods = new ModificationItem[1];

            // member DNs to add, only for users not yet in the role
            Attribute members = new BasicAttribute("uniquemember");

            int ctr = 0;
            for (int i = 0; i < userNames.length; i++) {
                // Already-present values are skipped because adding an existing value to an
                // attribute makes the server reject the whole modification. Membership is checked
                // against the server before the change, so a name repeated in userNames is counted
                // twice. BasicAttribute keeps it as one value, and ctr only serves as a non-empty
                // flag.
                boolean isMember = isMember(context, server, roleName, userNames[i]);
                if (!isMember) {
                    // Member values use the same "uid=...,userBase" form as addUser, and isMember
                    // compares against exactly this form.
                    members.add("uid=" + Rdn.escapeValue(userNames[i]) + "," + server.getUserBase());
                    ctr++;
                }
            }
            // No request is sent when every user is already a member.
            if (ctr > 0) {
                mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, members);
                context.modifyAttributes(role, mods);
            }
        } catch (NamingException ne) {
            throw new NamingException("Error Adding Users to Role: " + ne.getMessage());
        } catch (Exception e) {
            throw new NamingException("Error in LDAP configuration: " + e.getMessage());
        } finally {
            closeDirContext(context);
        }
    }

    /**
     * Method to delete an attribute (uniqueMember) DN based on userName. If uniqueMember is referencing a single user
     * DN, then the uniqueMember attribute is replaced with empty string. Otherwise, if the role references multiple
     * members, each matching DN is removed.
     */
    public static void unsetRoleUsers(String roleName, String[] userNames) throws NamingException {

        if (roleName == null || roleName.length() < 1) {
            return;
        }

        if (userNames == null || userNames.length < 1) {
            return;
        }

        LDAPServerBean server = null;
        DirContext context = null;

        try {
            server = getLDAPServerBean();
            context = getDirContext(server);

            Name role = getDistinguishedName(context, roleName, server.getRoleBase(), server.getRoleSearchFilter());

            ModificationItem[] mods = new ModificationItem[1];

            // member DNs to remove from the role
            Attribute members = new BasicAttribute("uniquemember");

            // if Role references only 1 member, then simply set Role with empty
            // string value. Otherwise, remove each matching member below.
            boolean hasMultipleMembers = hasMultipleMembers(context, server, roleName);
            // With one member left, a matching user is removed by replacing the attribute with a
            // single empty value rather than removing its last value, so the attribute stays on
            // the entry. If none of the names is that member, the loop below finds none either and
            // nothing is sent.
            if (!hasMultipleMembers) {
                for (int i = 0; i < userNames.length; i++) {
                    boolean isMember = isMember(context, server, roleName, userNames[i]);
                    if (isMember) {
                        members.add("");
                        mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, members);
                        context.modifyAttributes(role, mods);
                        // The context is still closed by the finally block on this early return.
                        return; // if we delete, then exit
                    }
                }
            }

            // if references multiple members, delete each.
            for (int i = 0; i < userNames.length; i++) {
                boolean isMember = isMember(context, server, roleName, userNames[i]);
                if (isMember) {
                    members.add("uid=" + Rdn.escapeValue(userNames[i]) + "," + server.getUserBase());
                }
            }
            // No request is sent when none of the names is currently a member.
            if (members.size() > 0) {
                mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, members);
                context.modifyAttributes(role, mods);
            }

        } catch (NamingException ne) {
            throw new NamingException("Error Removing Users from Role: " + ne.getMessage());
        } catch (Exception e) {
            throw new NamingException("Error in LDAP configuration: " + e.getMessage());
        } finally {
            closeDirContext(context);
        }
    }

    /**
     * Helper method to get Distinguished Name
     * 
     * @param context
     * @param base
     * @param filter
     * @param searchSubtree
     * @return the full name of the first matching entry, or null if none is found
     * @throws NamingException
     */
    protected static Name getDistinguishedName(DirContext context, String base, String filter, boolean searchSubtree)
            throws NamingException {

        Name name = null;
        SearchControls constraints = new SearchControls();
        // Subtree scope finds entries at any depth below the base; one-level scope finds only
        // direct children.
        if (searchSubtree) {
            constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        } else {
            constraints.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        }

        NamingEnumeration results = context.search(base, filter, constraints);
        // No match gives null rather than an exception, and callers pass that result on as the
        // entry name.
        if (results == null || !results.hasMore()) {
            return null;
        }

        // at this point only one entry should be returned (based on filter)
        SearchResult result = (SearchResult) results.next();
        Attributes attrs = result.getAttributes();
        if (attrs == null) {
            return null;
        }

        // Get the entry's distinguished name. The returned compound name contains namespace of
        // DirContext. Retrieve this string, parse to Name object, and add Name objects together.
        NameParser parser = context.getNameParser("");
        // The search result name is relative to the search base, so the full DN is rebuilt by
        // appending the base and then the entry name to the context's own namespace name. For
        // example, namespace "dc=example,dc=org", base "ou=users" and entry "uid=jdoe" combine to
        // "uid=jdoe,ou=users,dc=example,dc=org". If the provider URL carries no base DN, the
        // namespace name is empty and adds nothing.
        Name contextName = parser.parse(context.getNameInNamespace());
        Name baseName = parser.parse(base);
        name = contextName.addAll(baseName);
        Name entryName = parser.parse(result.getName());
        name = name.addAll(entryName);

        return name;
    }

    /**
     * Method to retrieve Distinguished Name (DN) of an entity by formatting the search filter with its id.
     * 
     * @param id
     * @param entityBase
     * @param searchFilter
     * @return the full name of the matching entry, or null if none is found
     * @throws NamingException
     */
    protected static Name getDistinguishedName(DirContext context, String id, String entityBase, String searchFilter)
            throws NamingException {
        MessageFormat searchMatchingFormat = new MessageFormat(searchFilter);
        // The id is filter-escaped before it is substituted, so '*' or parentheses in a name
        // cannot widen or break the filter. The configured filter is a MessageFormat pattern with
        // {0} as the id, so a pattern "(uid={0})" and id "a*b" give "(uid=a\2ab)". Single quotes
        // in the pattern are MessageFormat quoting and must be doubled to appear literally.
        String filter = searchMatchingFormat.format(new String[]{escapeFilterValue(id)});

        return getDistinguishedName(context, entityBase, filter, true);
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter value.
     */
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        // Each character is mapped once, so a backslash produced by one escape is never escaped
        // again. Null stays null, and an empty value gives an empty string.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Helper method to lookup and determine if User DN (uid={userName}) is member of entity (Role entity)
     * 
     * @param roleName
     * @param userName
     * @return true if the user is a member of the role
     * @throws NamingException
     */
    public static boolean isMember(DirContext context, LDAPServerBean server, String roleName, String userName)
            throws NamingException {
        boolean isMember = false;

        try {
            Attribute cn = new BasicAttribute("cn");
            cn.add(roleName);

            Attribute member = new BasicAttribute("uniquemember");
            member.add("uid=" + Rdn.escapeValue(userName) + "," + server.getUserBase());

            // Case-insensitive attribute IDs, so "uniquemember" and "uniqueMember" name the same
            // attribute. Both cn and the member value must be present on an entry for the search
            // to return it.
            Attributes myAttrs = new BasicAttributes(true);
            myAttrs.put(cn);
            myAttrs.put(member);

            /**
             * Step 1: locate role by it's cn value Step 2: verify entity does contain an uniquemember value to that
             * user
             */
            NamingEnumeration result = context.search(server.getRoleBase(), myAttrs);
            while (result.hasMore()) {
                SearchResult sr = (SearchResult) result.next();
                // Result names are relative to the role base, so only a role directly under it
                // with exactly this cn matches. The comparison ignores case, as LDAP cn matching
                // usually does.
                if (("cn=" + Rdn.escapeValue(roleName)).equalsIgnoreCase(sr.getName())) {
                    return true;
                }
            }
        } catch (NamingException ne) {
            throw new NamingException();
        }
        return isMember;
    }

    /**
     * Method check if an uniquemember refers to multiple member users
     * 
     * @param roleName
     * @return true if the role has more than one member value
     * @throws NamingException
     */
    public static boolean hasMultipleMembers(DirContext context, LDAPServerBean server, String roleName)
            throws NamingException {
        boolean ret = false;
        try {
            Attribute cn = new BasicAttribute("cn");
            cn.add(roleName);

            // An attribute with no values matches any entry that has the attribute at all,
            // whatever its values.
            Attribute member = new BasicAttribute("uniqueMember");

            Attributes myAttrs = new BasicAttributes(true);
            myAttrs.put(cn);
            myAttrs.put(member);

            NamingEnumeration result = context.search(server.getRoleBase(), myAttrs);
            if (result.hasMore()) {
                SearchResult sr = (SearchResult) result.next();

                Attributes attrs = sr.getAttributes();
                Attribute attr = attrs.get("uniquemember");
                NamingEnumeration e = attr.getAll();

                int ctr = 0;
                // Returns as soon as a second value is seen, so at most two values are read. Only
                // the first matching role entry is examined.
                while (e.hasMore()) {
                    e.nextElement();
                    if (ctr > 0) {
                        return true;
                    }
                    ctr++;
                }
            } else {
                return false;
            }
        } catch (NamingException ne) {
            throw new NamingException();
        }
        return ret;
    }

    /**
     * Method to retrieve DirContext
     * 
     * @param server
     * @throws NamingException
     */
    protected static DirContext getDirContext(LDAPServerBean server) throws NamingException {

        // Build the connection environment from the server settings
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, server.getInitialContextFactory());
        env.put(Context.SECURITY_PRINCIPAL, server.getSecurityPrincipal());
        env.put(Context.SECURITY_CREDENTIALS, server.getSecurityCredentials());
        env.put(Context.SECURITY_PROTOCOL, server.getSecurityProtocol());
        env.put(Context.PROVIDER_URL, server.getProviderUrl());
        env.put(Context.SECURITY_AUTHENTICATION, server.getSecurityAuthentication());

        // A new connection is opened on every call and is not pooled or reused here.
        return new InitialDirContext(env);
    }

    /**
     * Method to close DirContext
     * 
     * @param context
     */
    protected static void closeDirContext(DirContext context) {
        if (context == null) {
            return;
        }
        try {
            context.close();
            context = null;
        } catch (NamingException e) {
            // A failure to close is printed, not thrown, so it cannot replace an exception already
            // leaving the try block of the caller.
            e.printStackTrace();
        }
    }

    public static LDAPServerBean getLDAPServerBean() throws Exception {
        // Preferences are read again on every call, so configuration changes take effect on the
        // next operation.
        LDAPServerBean serverInfo = new LDAPServerBean();
        serverInfo.setInitialContextFactory(PrefsPropsUtil.getString("auth.impl.ldap.factory.initial"));
        serverInfo.setProviderUrl(PrefsPropsUtil.getString("auth.impl.ldap.provider.url"));
        serverInfo.setRoleBase(PrefsPropsUtil.getString("auth.impl.ldap.roleBase"));
        serverInfo.setRoleSearchFilter(PrefsPropsUtil.getString("auth.impl.ldap.roleSearchFilter"));
        serverInfo.setSecurityAuthentication(PrefsPropsUtil.getString("auth.impl.ldap.security.authentication"));
        serverInfo.setSecurityCredentials(PrefsPropsUtil.getString("auth.impl.ldap.security.credentials"));
        serverInfo.setSecurityPrincipal(PrefsPropsUtil.getString("auth.impl.ldap.security.principal"));
        serverInfo.setSecurityProtocol(PrefsPropsUtil.getString("auth.impl.ldap.security.protocol"));
        serverInfo.setUserBase(PrefsPropsUtil.getString("auth.impl.ldap.userBase"));
        serverInfo.setUserSearchFilter(PrefsPropsUtil.getString("auth.impl.ldap.userSearchFilter"));
        return serverInfo;
    }

}
