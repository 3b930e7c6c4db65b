/*
 * Turns an XML item request into an SQL SELECT over the items table, wrapped in an sql element,
 * and writes it to the out message. transform checks that both property stores are set, passes
 * upstream exception documents through, and checks the auth user and password against auth. It
 * then picks the user's role and builds the query from the requested fields and conditions.
 * clientName and clientRole are set per request in transform and read by getQueryStatement, so
 * that method depends on transform having run first.
 */
package org.lantario.soa.grocery.components;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.management.Attribute;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.servicemix.components.util.TransformComponentSupport;
import org.apache.servicemix.jbi.jaxp.SourceTransformer;
import org.apache.servicemix.jbi.jaxp.StringSource;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InventoryViewTransformComponent extends TransformComponentSupport {
	
    private static final Log log = LogFactory.getLog(InventoryViewTransformComponent.class);
	
    /** a field names a column; a condition compares a column with a number or a quoted string */
    private static final Pattern COLUMN = Pattern.compile("\\s*[A-Za-z_][A-Za-z0-9_]*\\s*");
    /**
     * A condition is a column, an operator and a number or single-quoted string, with embedded
     * quotes doubled: "qty >= -3" and "name like 'O''Neil'" match, while "qty = 1 OR 1 = 1" does
     * not.
     */
    private static final Pattern COMPARISON = Pattern.compile(COLUMN.pattern()
        + "(=|<>|!=|<=|>=|<|>|(?i:like))\\s*(-?[0-9]+(\\.[0-9]+)?|'([^'\\\\]|'')*')\\s*");
	
    /** a mapping between user names and their passwords */
    protected Properties auth = null;
    /**
     * Maps a user name to "limited" or "full"; a missing or other value is treated as limited.
     */
    protected Properties role = null;
	
    /**
     * Holds the current request's state; transform is synchronized, so these are not overwritten
     * by another request on this instance while it runs.
     */
    protected String clientName ;
    protected String clientRole ;
	
    /*
     * (non-Javadoc)
     * 
     * @see org.apache.servicemix.components.util.TransformComponentSupport#transform(javax.jbi.messaging.MessageExchange,
     *      javax.jbi.messaging.NormalizedMessage,
     *      javax.jbi.messaging.NormalizedMessage)
     */
    public synchronized boolean transform(MessageExchange exchange, NormalizedMessage in,
        NormalizedMessage out) throws MessagingException {
        try {
            log.debug("Performing service-request to sql-query transformation.");
			
            // setAuth and setRole must be called before the first exchange; this exception is
            // caught below and returned as exception XML.
            if (auth == null) {
                throw new IllegalArgumentException(
                    "Authentication store has not been initialized. Found: " + auth);
            } else {
                log.debug("Server Authentication Map: " + auth);
            }
			
            if (role == null) {
                throw new IllegalArgumentException(
                    "Role store has not been initialized. Found: " + role);
            } else {
                log.debug("Server Role Map: " + role);
            }
			
            // Converts the message to DOM so the XPath helpers can query it.
            Node document = ((DOMSource) new SourceTransformer().toDOMSource(in)).getNode();
			
            // check for exceptions
            if (isExceptionXml(document)) {
                log.debug("Found an exception message: " + document);
                // An exception from an earlier component is passed on unchanged instead of being
                // treated as a request.
                out.setContent(in.getContent());
                return true;
            }
			
            // authenticate
            Attribute authEntry = getAuthenticationEntry(document);
            clientName = authEntry.getName();
			
            String passEntry = (String) this.auth.get(clientName);
            // An unknown user (null entry) and a wrong password get the same error.
            if (passEntry == null || !passEntry.equals(authEntry.getValue())) {
                throw new SecurityException(
                    "Cannot access InventoryViewService. Caused by: Invalid username and/or password.");
            }
			
            // role
            clientRole = (String) this.role.get(clientName);
            // The role match ignores case, so "FULL" gives full access.
            if ((clientRole == null)
                || (!clientRole.equalsIgnoreCase("limited") && !clientRole
                    .equalsIgnoreCase("full"))) {
                // defaults to limited access
                clientRole = "limited";
            }
			
            Set fields = getFieldsToView(document);
            String condition = getSqlCondition(document);
			
            Source query = new StringSource("<sql>" + getQueryStatement(fields, condition)
                    + "</sql>");
			
            out.setContent(query);
			
            return true;
        } catch (Exception e) {
            // Every failure ends here: the error goes into the out message as an exception
            // element, and true is still returned so the exchange gets a reply.
            log.error(e.getMessage(), e);
            out.setContent(createExceptionXml(e));
            return true;
        }
    }
    
    public Attribute getAuthenticationEntry(Node node)
        throws TransformerException {
        CachedXPathAPI xpath = new CachedXPathAPI();
        // The path is relative to the document node, so the root element must be item_request.
        Node authNode = xpath.selectSingleNode(node, "item_request/auth");
        if (authNode == null) {
            throw new IllegalArgumentException(
                "No authentication element found in item request. Expected: <auth> element.");
        }
        Node username = xpath.selectSingleNode(authNode, "@username");
        Node password = xpath.selectSingleNode(authNode, "@password");
        if (username == null || password == null) {
            throw new IllegalArgumentException(
                "No username and/or password entry. Expected <auth username='user' password='pass'/>.");
        }
		
        log.debug("Client Authentication Entry: username=" + username.getNodeValue());
		
        // Attribute carries the user name as its name and the password as its value.
        return new Attribute(username.getNodeValue(), password.getNodeValue());
    }
	
    public Set getFieldsToView(Node node) throws TransformerException {
        CachedXPathAPI xpath = new CachedXPathAPI();
		
        NodeList nodeList = xpath.selectNodeList(node, "item_request/fields/field/child::text()");
		
        // Duplicate field names collapse, and the set keeps no order, so column order in the
        // SELECT is not fixed.
        Set fields = new HashSet(nodeList.getLength());
        for (int i = 0; i < nodeList.getLength(); i++) {
            // Each field must be one identifier; the raw text, surrounding whitespace included, is
            // what gets added.
            if (!COLUMN.matcher(nodeList.item(i).getNodeValue()).matches()) {
                throw new IllegalArgumentException(
                    "Invalid field entry. Expected: <field> elements that each name a column.");
            }
            fields.add(nodeList.item(i).getNodeValue());
        }
		
        log.debug("Client Fields Entry: " + fields);
		
        return fields;
    }
	
    public String getSqlCondition(Node node) throws TransformerException {
        CachedXPathAPI xpath = new CachedXPathAPI();
		
        NodeList nodeList = xpath.selectNodeList(node,
            "item_request/condition/child::text()");
		
        // Without a condition the result is an empty string, which getQueryStatement reads as no
        // filter.
        if (nodeList == null || nodeList.getLength() < 1) {
            return "";
        }
        for (int i = 0; i < nodeList.getLength(); i++) {
            if (!COMPARISON.matcher(nodeList.item(i).getNodeValue()).matches()) {
                throw new IllegalArgumentException(
                    "Invalid condition entry. Expected: <condition> elements that each compare a column with a number or a quoted string.");
            }
        }
		
		
        // join conditions
        StringBuffer cond = new StringBuffer("(" + nodeList.item(0).getNodeValue() + ")");
        for (int i = 1; i < nodeList.getLength(); i++) {
            cond.append(" AND (" + nodeList.item(i).getNodeValue() + ")");
        }
		
        log.debug("Client Condition Entry: " + cond.toString());
		
        return cond.toString();
    }
	
    public String getQueryStatement(Set fields, String condition) {
        StringBuffer query = new StringBuffer();
        query.append("SELECT ");
		
        // An empty field set selects all columns with *.
        if (fields.size() > 0) {
            Iterator i = fields.iterator();
            query.append(i.next());
            while (i.hasNext()) {
                query.append("," + i.next());
            }
        } else {
            query.append("*");
        }
		
        query.append(" FROM items");
		
        // depending on role, return where clause
        if (clientRole.equalsIgnoreCase("limited")) {
            // user sees only items he supplied; quotes in the name are escaped for the SQL literal
            query.append(" WHERE (supplied_by = '" + String.valueOf(clientName).replace("'", "''") + "')");
            if (condition != null && condition.length() > 0) {
                query.append(" AND (" + condition + ")");
            }
        } else {
            // Full users get only their own condition, or no WHERE clause at all.
            if (condition != null && condition.length() > 0) {
                query.append(" WHERE " + condition);
            }
        }
		
		
        log.debug("SQL Entry: " + query.toString());
		
        return query.toString();
    }
	
    public Properties getAuth() {
        return auth;
    }
	
    public void setAuth(Properties p) {
        this.auth = p;
    }
	
    public Properties getRole() {
        return role;
    }	

	public void setRole(Properties p) {
        this.role = p;
    }
	
	public boolean isExceptionXml(Node document) {
		// Checks only the name of the document's first child, ignoring case, so a root named
		// Exception also matches.
		return document.getFirstChild().getNodeName().equalsIgnoreCase("exception");
	}
	
	public Source createExceptionXml(Throwable e) {
		// The message has & and < escaped so it can sit inside the element; a null message is
		// written as the text "null", and the class attribute holds Class.toString, such as "class
		// java.lang.SecurityException".
		return new StringSource("<exception class='" + e.getClass() + "'>'"
		+ String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;")
		+ "'</exception>");
	}
}
