/*
 * A growable int stack that pushPair fills two values at a time and pop empties one value at a
 * time, so the second value of a pair comes out first.
 */
package unnamed;

public final class MoveLog
{
    private int[] stack;
    private int capacity;
    private int size;
    
    public MoveLog() {
        super();
        this.capacity = 8;
        this.stack = new int[this.capacity];
    }
    
    private void push(final int n) {
        // The array grows by eight slots and the old contents are copied over. For example, the
        // ninth push turns capacity 8 into 16.
        if (this.size >= this.capacity) {
            final int capacity;
            final int[] stack = new int[capacity = 8 + this.capacity];
            System.arraycopy(this.stack, 0, stack, 0, this.capacity);
            this.stack = stack;
            this.capacity = capacity;
        }
        this.stack[this.size++] = n;
    }
    
    public final void pushPair(final int first, final int second) {
        this.push(first);
        this.push(second);
    }
    
    public final int pop() {
        if (this.size == 0) {
            throw new NullPointerException("The Stack is empty!");
        }
        return this.stack[--this.size];
    }
    
    public final int size() {
        return this.size;
    }
}
