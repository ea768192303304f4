package stubs;

/**
 * Stand-in for the market server (placeholder until the [server] issue writes it).
 */
public class MarketServer {
    public static synchronized void start() {
    }
}
