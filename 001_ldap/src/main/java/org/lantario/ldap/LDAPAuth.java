/*
 * Authenticates portal logins against an LDAP directory by binding as the user's entry with the
 * given password. Both entry points get server settings and a DirContext from UserServiceUtil,
 * find the user's entry, try a bind through bindUser, and close the context in a finally block.
 * Login by e-mail also reads the entry's name and uid attributes and, when the portal has no
 * account for that address, creates one from them. Any exception in either path is wrapped in an
 * AuthException; a missing entry or refused bind yields -1, and success yields 1.
 */
package org.lantario.ldap;

import com.liferay.portal.NoSuchUserException;
import com.liferay.portal.model.User;
import com.liferay.portal.security.auth.AuthException;
import com.liferay.portal.security.auth.Authenticator;
import com.liferay.portal.security.pwd.PwdEncryptor;
import com.liferay.portal.service.spring.UserLocalServiceUtil;

import java.util.Date;
import java.util.Locale;

import javax.naming.AuthenticationException;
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
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lantario.ldap.bean.LDAPServerBean;
import org.lantario.ldap.bean.UserBean;

/**
 * LDAP Authentication
 */
public class LDAPAuth implements Authenticator {
		/**
		 * Logger used only to record failed binds at info level.
		 */
		private static final Log log  = LogFactory.getLog(LDAPAuth.class);	
	
		public LDAPAuth() {

		}
		
		public int authenticateByEmailAddress(String companyId, String emailAddress, String password)
				throws AuthException {
			
			// Starts at 1 because the only path to -1 below is getAuthenticatedUserBean returning
			// null, which means no matching entry or a refused bind.
			int isSuccess = 1;
			DirContext context = null;
			try {
				LDAPServerBean serverInfo = UserServiceUtil.getLDAPServerBean();
				context = UserServiceUtil.getDirContext(serverInfo);
				// The password goes through PwdEncryptor.encrypt first, so the bind sends the
				// encrypted value rather than the typed one.
				UserBean userInfo = getAuthenticatedUserBean(context,serverInfo.getUserBase() , emailAddress, PwdEncryptor.encrypt(password));
				
				if (userInfo != null) {
					User user = null;
					try {

						// An existing portal account for this address is left unchanged; only
						// NoSuchUserException leads to the account creation below.
						user = UserLocalServiceUtil.getUserByEmailAddress(
								companyId, emailAddress);

					} catch (NoSuchUserException nsue) {

						// Builds a new portal account from the directory entry: the uid is passed
						// twice as the user id, the typed password (not the encrypted one) fills
						// both password fields, and the other profile fields get fixed defaults
						// such as Locale.US, male and zero birthday parts.
						boolean autoUserId = false;
						String userId = userInfo.getUserID();
						boolean autoPassword = false;
						String password1 = password;
						String password2 = password;
						boolean passwordReset = false;
						String firstName = userInfo.getGivenname();
						String middleName = "";
						String lastName = userInfo.getSurname();
						String nickName = "";
						boolean male = true;
						Date birthday = new Date();
						Locale locale = Locale.US;
						String prefixId = "";
						String suffixId = "";
						int birthdayMonth = 0;
						int birthdayDay = 0;
						int birthdayYear = 0;
						String jobTitle = "";
						String organizationalId = "";
						String locationId = "";

						user = UserLocalServiceUtil.addUser(userId, companyId,
								autoUserId, userId, autoPassword, password1,
								password2, passwordReset, emailAddress, locale,
								firstName, middleName, lastName, nickName,
								prefixId, suffixId, male, birthdayMonth,
								birthdayDay, birthdayYear, jobTitle,
								organizationalId, locationId);

					}
				} else {
					isSuccess = -1;
				}
			
				
			} catch(Exception e) {
				// Wraps every failure, including naming errors from search or bind and errors from
				// account creation, so callers see only AuthException.
				throw new AuthException(e);
			}
			finally {
				// Runs on both success and failure; context is still null here if getDirContext
				// threw.
				UserServiceUtil.closeDirContext(context);
			}
			return isSuccess;
		}
		
		public int authenticateByUserId(String companyId, String userId, String password)
			throws AuthException {
			
			// Starts at -1, the reverse of the e-mail path: success needs both a found DN and an
			// accepted bind.
			int isSuccess = -1;
			DirContext context = null;
			try {
				LDAPServerBean serverInfo = UserServiceUtil.getLDAPServerBean();
				context = UserServiceUtil.getDirContext(serverInfo);
				// Finds the entry with the configured user search filter rather than the mail
				// attribute; a null DN skips the bind and leaves the result at -1.
				Name dn = UserServiceUtil.getDistinguishedName(context, userId, serverInfo.getUserBase(), serverInfo.getUserSearchFilter());
				if (dn != null && bindUser(context, dn.toString(), PwdEncryptor.encrypt(password))) {
					isSuccess = 1;
				}
			} catch(Exception e) {
				throw new AuthException(e);
			}
			finally {
				UserServiceUtil.closeDirContext(context);
			}
			return isSuccess;
		}
		
		
		/**
		 * Searches userBase for entries whose objectClass is person and whose mail equals email,
		 * uses only the first match, builds its full DN and binds with password. It returns the
		 * filled UserBean after a successful bind, and null when nothing matched or the bind was
		 * refused.
		 */
		protected UserBean getAuthenticatedUserBean(DirContext context, String userBase, String email, String password) throws NamingException {
	         String searchContext = userBase;
	         Attribute objclass = new BasicAttribute("objectClass");
	         Attribute mail = new BasicAttribute("mail");
	         objclass.add("person");
	         mail.add(email);
	         Attributes attrs =new BasicAttributes();
	         attrs.put(objclass);
	         attrs.put(mail);
	         NamingEnumeration results = context.search(searchContext, attrs);
	         if(results!=null && results.hasMore()){

	             SearchResult result = (SearchResult) results.next();
	       
	             //                  even if there is more than 1 user returned we will use the first one
	             if (results.hasMore()) {
	                
	             }
	             // The search result name is relative to userBase, which is relative to the
	             // context, so the full DN joins all three. For example, context
	             // dc=example,dc=com, base ou=people and entry uid=jdoe combine into one DN
	             // holding all of these parts.
	             NameParser parser = context.getNameParser("");
	             Name contextName = parser.parse(context.getNameInNamespace());
	             Name baseName = parser.parse(userBase);

	             // Get relative name
	           
	             Name entryName = parser.parse(result.getName());

	             // Construct full name
	             
	             Name name = contextName.addAll(baseName);
	             name = name.addAll(entryName);
	             String dn  =name.toString();
	           
	             if (bindUser(context, dn,password )) {
	            	
	                return populateUserBean(result);
	                
	             }
	             else {

	            	return null; 
	            	 
	             }
	            
	         }else{

	        	 return null;
	           
	         }


	    }
		
		/**
		 * Uses the same search, DN construction and bind as getAuthenticatedUserBean, but returns
		 * the entry's name instead of a UserBean; it returns null when nothing matched or the bind
		 * was refused.
		 */
		protected String getAuthenticatedUserId(DirContext context, String userBase, String email, String password) throws NamingException {
	         String searchContext = userBase;
	         Attribute objclass = new BasicAttribute("objectClass");
	         Attribute mail = new BasicAttribute("mail");
	         objclass.add("person");
	         mail.add(email);
	         Attributes attrs =new BasicAttributes();
	         attrs.put(objclass);
	         attrs.put(mail);
	         NamingEnumeration results = context.search(searchContext, attrs);
	         if(results!=null && results.hasMore()){

	             SearchResult result = (SearchResult) results.next();
	       
	             //                  even if there is more than 1 user returned we will use the first one
	             if (results.hasMore()) {
	                
	             }
	             NameParser parser = context.getNameParser("");
	             Name contextName = parser.parse(context.getNameInNamespace());
	             Name baseName = parser.parse(userBase);

	             // Get relative name
	           
	             Name entryName = parser.parse(result.getName());

	             // Construct full name
	             
	             Name name = contextName.addAll(baseName);
	             name = name.addAll(entryName);
	             String dn  =name.toString();
	           
	             if (bindUser(context, dn,password )) {
	            	
	                // This is the name relative to userBase, such as uid=jdoe, not the full DN
	                // built above.
	                return result.getName();
	                
	             }
	             else {

	            	return null; 
	            	 
	             }
	            
	         }else{

	        	 return null;
	           
	         }


	    }
		
		/**
		 * Copies the first value of sn, givenname, mail and uid into a UserBean, casting each
		 * value to String; when the result carries no attributes, the bean is returned empty.
		 */
		protected UserBean populateUserBean(SearchResult results) throws NamingException {
			UserBean userBean = new UserBean();
			Attributes resultsAttr = results.getAttributes();
			if(resultsAttr!=null){
				//pull out the values to set on the UserBean (ex: email, name, etc.)
				Attribute attr = resultsAttr.get("sn");
				String value = (String)attr.getAll().nextElement();
				
				userBean.setSurname(value);
				
				attr = resultsAttr.get("givenname");
				value = (String)attr.getAll().nextElement();
				userBean.setGivenname(value);
				attr = resultsAttr.get("mail");
				value = (String)attr.getAll().nextElement();
				userBean.setEmailAddress(value);
				attr = resultsAttr.get("uid");
				value = (String)attr.getAll().nextElement();
				userBean.setUserID(value);
			}
			return userBean;
			
		}
		

		/**
		 * Tests credentials by setting the principal and credentials on the shared context and
		 * issuing a read, which makes the provider authenticate with them. Only
		 * AuthenticationException counts as a refused password; other NamingExceptions propagate.
		 * The credentials remain on the context afterward.
		 */
		protected boolean bindUser(DirContext context, String dn, String password) throws NamingException {
	        boolean isValid = false;
	        context.addToEnvironment(Context.SECURITY_PRINCIPAL,dn);
	        context.addToEnvironment(Context.SECURITY_CREDENTIALS,password);
	        try{
	            //forces a bind with the new credentials
	            context.getAttributes("", null);
	            isValid = true;
	        }
	        catch(AuthenticationException e){
	            isValid = false;
	            log.info("Authentication failed: " + dn);
	        }

	        return isValid;
	    }	
		
}
