/*
 * Declares a final class with no members, state or behaviour.
 */
package app.crypto;

public final class EmptyMarker {
}
