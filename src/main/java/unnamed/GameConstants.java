package unnamed;

/** Constant table that ResourceLoader implements; none of its members is read. */
public interface GameConstants
{
}
