/*
 * Stores up to a fixed number of float samples and reads values between them by linear
 * interpolation over a position from 0 to 1.
 */
package unnamed;

/**
 *  Tabella di interpolazione con mapping lineare.
 */

public final class InterpolationTable {
    // Numero di slot sulla tabella;
    private int capacity = 0;
    // Numero di valori inseriti sulla tabella;
    private int size = 0;
    // Valori della tabella;
    private float[] values;
    
    public InterpolationTable(final int capacity) {
        this.capacity = capacity;
        this.values = new float[this.capacity];
    }
    
    public final boolean add(final float value) {
        if (this.size >= this.capacity) {
            return false;
        }
        this.values[this.size] = value;
        ++this.size;
        return true;
    }
    
    /**
     * Spreads position over capacity rather than size, so unfilled slots read as 0. Capacity 3
     * holding 0, 10, 20 at position 0.75 gives mapped 1.5, slot 1 and result 15. Position 1 is
     * handled first because slot plus one would run past the end.
     */
    public final float interpolate(final float position) {
        if (this.capacity == 0) {
            return 0.0f;
        }
        if (this.capacity == 1) {
            return this.values[0];
        }
        if (position == 1.0f) {
            return this.values[this.capacity - 1];
        }
        final float mapped = (this.capacity - 1) * position;
        final int slot = (int)mapped;
        return this.values[slot] + (mapped - slot) * (this.values[slot + 1] - this.values[slot]);
    }
}
