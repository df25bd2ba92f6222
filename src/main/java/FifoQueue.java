import java.util.Vector;

public final class FifoQueue extends Vector
{
    /**
     * Dequeue the element at the front of the queue
     * @return
     */
    public synchronized Object dequeue()
    {
        // Throws QueueEmptyException when empty, and nothing is removed then.
        Object obj = peek();

        removeElementAt(0);

        return obj;
    }

    /**
     * Inspect the element at the front of the queue
     * @return
     */
    private synchronized Object peek()
    {
        if (size() == 0)
            throw new QueueEmptyException();

        return elementAt(0);
    }
}
