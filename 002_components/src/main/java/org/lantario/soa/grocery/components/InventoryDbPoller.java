/*
 * Periodically sends an InOnly exchange holding an SQL SELECT, wrapped in an sql element, for
 * items updated after the last successful send. Each poll builds the query from lastUpdate and
 * advances it only after send returns, while onMessageExchange closes exchanges that are not yet
 * finished.
 */
package org.lantario.soa.grocery.components;

import java.sql.Timestamp;

import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.InOnly;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.transform.Source;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.servicemix.MessageExchangeListener;
import org.apache.servicemix.components.util.PollingComponentSupport;
import org.apache.servicemix.jbi.jaxp.StringSource;

public class InventoryDbPoller extends PollingComponentSupport implements MessageExchangeListener {

    private static final Log log = LogFactory.getLog(InventoryDbPoller.class);
    /**
     * Starts at the epoch, so the first query asks for every update after it.
     */
    private Timestamp lastUpdate = new Timestamp(0);
    // set after a failed poll so repeated failures are logged only once
    private boolean error = false;
    
    public void poll() {
        log.debug("InventoryDbPoller performing poll.");
        // Captured before sending, so rows updated while the exchange is in flight fall inside the
        // next poll's window.
        Timestamp currTime = new Timestamp(System.currentTimeMillis());
        try {
            InOnly exchange = getExchangeFactory().createInOnlyExchange();
            NormalizedMessage message = exchange.createMessage();
            message.setContent(createSqlQuerySource("SELECT item_name, curr_stock, item_price FROM items WHERE last_update > '"+lastUpdate.toString()+"'"));
            exchange.setInMessage(message);
            send(exchange);
            // Reached only if send succeeds, so a failure keeps the old window for the next poll
            // to retry.
            lastUpdate = currTime;
            error = false;
        }
        catch (Exception e) {
            if (!error) {
                log.error(e.getMessage(), e);
                error = true;
            }
        }
    }
    
    /**
     * For example, "SELECT 1" becomes "<sql>SELECT 1</sql>".
     */
    public Source createSqlQuerySource(String query) {
        return new StringSource("<sql>"+query+"</sql>");
    }
    
    public void onMessageExchange(MessageExchange exchange) throws MessagingException {
        // DONE and ERROR exchanges are already finished and need no answer, and any other status
        // is completed with done.
        if (exchange.getStatus() == ExchangeStatus.DONE) {
            return;
        } else if ( exchange.getStatus() == ExchangeStatus.ERROR ) {
            return;
        } else {
            done( exchange );
        }
    }
}
