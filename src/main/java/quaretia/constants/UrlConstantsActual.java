/*
 * Declares an empty interface with no constants or methods.
 */
package quaretia.constants;

public interface UrlConstantsActual {
}
