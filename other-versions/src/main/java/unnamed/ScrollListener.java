/*
 * Single-method callback that takes two int values; implementers give them meaning.
 */
package unnamed;

public interface ScrollListener
{
    void onPositionChanged(final int p0, final int p1);
}
