package provider;

/**
 * A route provider entry held by app.prinodor.RouteRegistry.
 */
public class ProviderEntry {
}
