/**
 * Unchecked index error that adds nothing to IllegalArgumentException.
 */
public final class InvalidIndexException extends IllegalArgumentException {}
