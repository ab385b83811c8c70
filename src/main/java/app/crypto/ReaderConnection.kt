package app.crypto

/**
 * The connection an HCE event reports on: card emulation has no reader to name.
 */
class ReaderConnection
