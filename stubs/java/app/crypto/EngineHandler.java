package app.crypto;

/**
 * Stand-in for the card runtime's marker of objects that one applet shares with another, which the app's sources do
 * not hold.
 */
public interface EngineHandler {
}
