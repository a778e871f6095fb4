package app.mapping;

/**
 * Superclass of RequestMapper; it adds nothing.
 */
abstract class BaseMapper {
}
