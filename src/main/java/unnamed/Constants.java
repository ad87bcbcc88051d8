/*
 * Shared integer table holding one entry, eleven, readable wherever imported.
 */
package unnamed;

public interface Constants 
{
	public static final int[] values = new int[]
	{
		11
	};
}
