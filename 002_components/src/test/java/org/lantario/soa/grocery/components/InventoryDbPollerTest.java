/*
 * Builds the container from servicemix.xml without starting it, adds a bean post-processor that
 * attaches an exchange listener to the JBIContainer, then refreshes the context so the inventory
 * poller runs. The listener records every exchange sent with a status other than ACTIVE and wakes
 * the test thread. The test waits up to 20 s for two such exchanges, closes the context, and then
 * reads the SQL each one carried. The first poll must ask for changes since time 0, and the second
 * for changes since the first poll's time.
 */
package org.lantario.soa.grocery.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.InOnly;
import javax.jbi.messaging.MessageExchange;

import org.apache.servicemix.jbi.container.JBIContainer;
import org.apache.servicemix.jbi.event.ExchangeEvent;
import org.apache.servicemix.jbi.event.ExchangeListener;
import org.apache.servicemix.jbi.jaxp.SourceTransformer;
import org.apache.xbean.spring.context.ClassPathXmlApplicationContext;
import org.junit.Test;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * The inventory poll, in the container of servicemix.xml.
 */
public class InventoryDbPollerTest {

    /**
     * Matches the SQL as it appears in the XML text, with > escaped as &gt;, and captures the
     * literal that Timestamp.valueOf then parses.
     */
    private static final Pattern QUERY = Pattern.compile(
        "<sql>SELECT item_name, curr_stock, item_price FROM items WHERE last_update &gt; '(.*)'</sql>");

    /** the exchanges of the poller, seen as they end */
    private final List ended = new ArrayList();

    /**
     * Runs on container threads, so the list is changed and signalled under its own lock, which
     * the waiting test thread also holds.
     */
    private final ExchangeListener listener = new ExchangeListener() {
        public void exchangeSent(ExchangeEvent event) {
            MessageExchange exchange = event.getExchange();
            if (exchange.getStatus() != ExchangeStatus.ACTIVE) {
                synchronized (ended) {
                    ended.add(exchange);
                    ended.notifyAll();
                }
            }
        }

        // Accepted events are ignored; only a send with a status other than ACTIVE marks an
        // exchange as ended.
        public void exchangeAccepted(ExchangeEvent event) {
        }
    };

    @Test
    public void eachPollAsksForTheItemsChangedSinceThePreviousPoll() throws Exception {
        // false delays the refresh, so the post-processor is registered before any bean is
        // created.
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
            new String[] { "servicemix.xml" }, false);
        // listen from the container's start, so that the first poll is seen too
        context.addBeanFactoryPostProcessor(factory -> factory.addBeanPostProcessor(new BeanPostProcessor() {
            public Object postProcessBeforeInitialization(Object bean, String name) {
                if (bean instanceof JBIContainer) {
                    ((JBIContainer) bean).addListener(listener);
                }
                return bean;
            }

            public Object postProcessAfterInitialization(Object bean, String name) {
                return bean;
            }
        }));
        // Taken before refresh, so any poll timestamp must be at or after it.
        long start = System.currentTimeMillis();
        context.refresh();
        try {
            synchronized (ended) {
                // wait releases the lock so the listener can add, and the loop re-checks both the
                // count and the deadline after each notify or after one second.
                while (ended.size() < 2 && System.currentTimeMillis() < start + 20000) {
                    ended.wait(1000);
                }
            }
        } finally {
            context.close();
        }

        assertTrue("two polls in 20 s", ended.size() >= 2);
        List since = new ArrayList();
        for (int i = 0; i < 2; i++) {
            MessageExchange exchange = (MessageExchange) ended.get(i);
            assertTrue(exchange instanceof InOnly);
            assertEquals(ExchangeStatus.DONE, exchange.getStatus());
            String sql = new SourceTransformer().toString(exchange.getMessage("in").getContent());
            Matcher matcher = QUERY.matcher(sql);
            assertTrue(sql, matcher.find());
            since.add(Timestamp.valueOf(matcher.group(1)));
        }
        // The first poll's since-literal must equal time 0.
        assertEquals(new Timestamp(0), since.get(0));
        long previousPoll = ((Timestamp) since.get(1)).getTime();
        // The upper bound needs the first poll to lie at least 4 s before this check: polls at
        // start+0.1 s and start+5.1 s pass, while two polls within 4 s fail.
        assertTrue(previousPoll >= start && previousPoll <= System.currentTimeMillis() - 4000);
    }
}
