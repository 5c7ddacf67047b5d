package nlk.base;

/**
 * An entity that has a location of its own on the map (a concept or linking phrase).
 */
public interface PositionalEntity
{
    /** The left edge. */
    int getX();

    /** The top edge. */
    int getY();

    void setLocation(int x, int y);
}
