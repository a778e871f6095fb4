/*
 * Concrete RouteProvider declaring nothing; all behaviour comes from the interface.
 */
package app.prinodor;

public class DefaultRouteProvider implements RouteProvider {
}
