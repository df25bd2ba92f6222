/**
 * Unchecked exception thrown when peeking or dequeuing an empty queue.
 */
public final class QueueEmptyException extends RuntimeException
{
}
