/*
 * Starts the container from servicemix.xml once for all tests and wraps its "jbi" bean in a
 * client. Each item request goes as a synchronous InOut exchange to the inventoryView service, and
 * its reply comes back as text. The tests check the SQL built for a limited user (acme, kept to
 * its own supplier rows) and for a full user (manager). They also check the exception element
 * returned for bad credentials or input, quoting, replies under concurrent load, and that an
 * incoming exception passes through unchanged.
 */
package org.lantario.soa.grocery.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.jbi.messaging.InOut;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.namespace.QName;

import org.apache.servicemix.client.DefaultServiceMixClient;
import org.apache.servicemix.jbi.container.JBIContainer;
import org.apache.servicemix.jbi.jaxp.SourceTransformer;
import org.apache.servicemix.jbi.jaxp.StringSource;
import org.apache.xbean.spring.context.ClassPathXmlApplicationContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Item requests to the inventory view, in the container of servicemix.xml.
 */
public class InventoryViewTransformComponentTest {

    /**
     * Interface and endpoint are passed as null when the exchange is created, so exchanges are
     * addressed by this service name alone.
     */
    private static final QName SERVICE = new QName("http://lantario.org/soa/grocery", "inventoryView");

    private static ClassPathXmlApplicationContext context;
    private static DefaultServiceMixClient client;

    @BeforeClass
    public static void startContainer() throws Exception {
        // One container is shared by every test method and closed after the last one.
        context = new ClassPathXmlApplicationContext("servicemix.xml");
        client = new DefaultServiceMixClient((JBIContainer) context.getBean("jbi"));
    }

    @AfterClass
    public static void stopContainer() {
        context.close();
    }

    /**
     * sendSync blocks until the reply arrives. The out content is read before done is sent, and
     * done ends the exchange.
     */
    private static String request(String body) throws Exception {
        InOut exchange = client.createInOutExchange(SERVICE, null, null);
        NormalizedMessage in = exchange.createMessage();
        in.setContent(new StringSource(body));
        exchange.setInMessage(in);
        client.sendSync(exchange);
        String out = new SourceTransformer().toString(exchange.getOutMessage().getContent());
        client.done(exchange);
        return out;
    }

    /**
     * Joins raw XML with no escaping, so callers pass text already escaped, such as &gt;. For
     * example, ("", "", "") gives <item_request><fields></fields></item_request>.
     */
    private static String itemRequest(String auth, String fields, String conditions) {
        return "<item_request>" + auth + "<fields>" + fields + "</fields>" + conditions + "</item_request>";
    }

    @Test
    public void limitedUserSeesTheNamedFieldsOfItsOwnItems() throws Exception {
        String sql = request(itemRequest("<auth username='acme' password='acme-pw'/>",
            "<field>item_name</field><field>curr_stock</field>",
            "<condition>curr_stock &gt; 10</condition><condition>item_price = 5</condition>"));
        // The supplier restriction comes first and the user's conditions are grouped after it,
        // each in parentheses. Either field order is accepted.
        String where = " FROM items WHERE (supplied_by = 'acme') AND ((curr_stock > 10) AND (item_price = 5))</sql>";
        assertTrue(sql, sql.equals("<sql>SELECT item_name,curr_stock" + where)
            || sql.equals("<sql>SELECT curr_stock,item_name" + where));
    }

    @Test
    public void fullUserSeesAllItemsAndEveryFieldWhenNoneIsNamed() throws Exception {
        // With no fields named the service selects *, and with no conditions it leaves out the
        // WHERE clause.
        assertEquals("<sql>SELECT * FROM items WHERE (curr_stock > 10)</sql>",
            request(itemRequest("<auth username='manager' password='manager-pw'/>", "",
                "<condition>curr_stock &gt; 10</condition>")));
        assertEquals("<sql>SELECT * FROM items</sql>",
            request(itemRequest("<auth username='manager' password='manager-pw'/>", "", "")));
    }

    @Test
    public void refusedRequestsGetTheExceptionBack() throws Exception {
        // A wrong password and an unknown user give the same message.
        String security = "<exception class='class java.lang.SecurityException'>'Cannot access InventoryViewService."
            + " Caused by: Invalid username and/or password.'</exception>";
        assertEquals(security, request(itemRequest("<auth username='acme' password='wrong'/>", "", "")));
        assertEquals(security, request(itemRequest("<auth username='nobody' password='acme-pw'/>", "", "")));
        // With no auth element the reply is an IllegalArgumentException, and the < in its message
        // comes back escaped as &lt;.
        assertEquals("<exception class='class java.lang.IllegalArgumentException'>'No authentication element"
            + " found in item request. Expected: &lt;auth> element.'</exception>",
            request(itemRequest("", "", "")));
    }

    @Test
    public void fieldsAndConditionsMustBeColumnsAndComparisons() throws Exception {
        String auth = "<auth username='acme' password='acme-pw'/>";
        String refused = "<exception class='class java.lang.IllegalArgumentException'>";
        // A comma list inside one field is refused, and so is a condition that tries to close and
        // reopen the parentheses. A doubled quote inside a string literal is accepted and passed
        // on unchanged.
        assertTrue(request(itemRequest(auth, "<field>item_name, supplied_by</field>", "")).startsWith(refused));
        assertTrue(request(itemRequest(auth, "",
            "<condition>curr_stock &gt; 10)) OR ((curr_stock &lt;= 10</condition>")).startsWith(refused));
        assertEquals("<sql>SELECT * FROM items WHERE (supplied_by = 'acme') AND ((item_name LIKE 'O''Hara%'))</sql>",
            request(itemRequest(auth, "", "<condition>item_name LIKE 'O''Hara%'</condition>")));
    }

    @Test
    public void concurrentRequestsKeepTheirOwnUser() throws Exception {
        // 200 requests alternate between acme and manager on 4 threads. Replies are collected in
        // submit order and compared index by index, so a reply built for the other user shows as a
        // mismatch.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<String> expected = new ArrayList<String>();
            List<Future<String>> replies = new ArrayList<Future<String>>();
            for (int i = 0; i < 200; i++) {
                final String user = i % 2 == 0 ? "acme" : "manager";
                expected.add(i % 2 == 0 ? "<sql>SELECT * FROM items WHERE (supplied_by = 'acme')</sql>"
                    : "<sql>SELECT * FROM items</sql>");
                replies.add(pool.submit(() -> request(itemRequest(
                    "<auth username='" + user + "' password='" + user + "-pw'/>", "", ""))));
            }
            List<String> sql = new ArrayList<String>();
            for (Future<String> reply : replies) {
                sql.add(reply.get());
            }
            assertEquals(expected, sql);
        } finally {
            pool.shutdown();
        }
    }

    @Test
    public void exceptionMessagePassesUnchanged() throws Exception {
        // The class attribute here has no "class " prefix, unlike the exception elements the
        // service builds itself, so an unchanged echo can be told apart from them.
        String exception = "<exception class='java.lang.IllegalStateException'>'upstream'</exception>";
        assertEquals(exception, request(exception));
    }
}
