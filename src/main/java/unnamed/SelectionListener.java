/*
 * Callback receiving the new selection together with the first visible position.
 */
package unnamed;

public interface SelectionListener
{
    void onSelectionChanged(int newSelection, int firstVisible);
}
