package app.prinodor;

/**
 * A provider of routes; DefaultRouteProvider is its default implementation.
 */
public interface RouteProvider {
}
