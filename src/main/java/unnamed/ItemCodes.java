/*
 * Constant id tables for any class that implements this interface, such as ResourceLoader, which
 * can then use the names unqualified. Interface fields are implicitly public, static and final,
 * but final fixes only each array reference, so the elements can still be written and should be
 * treated as read-only.
 */
package unnamed;

/**
 * Item and resource id tables.
 */
public interface ItemCodes
{
	/**
	 * Item ids in a fixed order; inserting or reordering entries shifts the position of every
	 * later id.
	 */
	public static final short[] itemIds = 
	{
					(short)9, (short)8, (short)367, (short)322, (short)323, (short)364, (short)349,
					(short)294, (short)394, (short)254, (short)302, (short)398, (short)319, (short)318, (short)7,
					(short)19, (short)32, (short)82, (short)295, (short)395, (short)303, (short)399, (short)366,
					(short)365, (short)232, (short)287, (short)337, (short)306, (short)402, (short)299, (short)407, (short)300,
					(short)408, (short)298, (short)406, (short)304, (short)400, (short)311, (short)74, (short)53,
					(short)310, (short)229, (short)57, (short)231, (short)73, (short)317, (short)411, (short)301,
					(short)409, (short)320, (short)2, (short)309, (short)80, (short)60, (short)110, (short)93,
					(short)396, (short)397, (short)314, (short)118, (short)127, (short)339, (short)6, (short)348
	};
	/**
	 * Shared zero-length array that stands for an empty id list without a new allocation; having
	 * no elements, it cannot be altered.
	 */
	public static final short[] emptyIds = new short[0];
	/**
	 * Skill ids; entry 0 holds a plain zero rather than a cast value.
	 */
	public static final short[] skillIds = 
	{
					0,
					(short)90,
					(short)130,
					(short)131, (short)132, (short)133, (short)128, (short)134, (short)135, (short)136,
					(short)137, (short)138, (short)81, (short)82, (short)83, (short)84, (short)79,
					(short)80, (short)85, (short)86, (short)91, (short)92, (short)93, (short)87, (short)88, (short)89, (short)139,
					(short)140, (short)141, (short)142,
					(short)145, (short)146,
					(short)143,
					(short)144,
					(short)147, (short)148, (short)149, (short)150, (short)151, (short)152,
					(short)154, (short)155, (short)156, (short)157, (short)158, (short)159, (short)160,
					(short)161, (short)162, (short)163, (short)177, (short)178, (short)176, (short)181,
					(short)182, (short)183, (short)184, (short)185, (short)186, (short)187, (short)188
	};
	/**
	 * Icon ids, a table separate from the item ids.
	 */
	public static final short[] iconIds = 
	{
					(short)29, (short)4, (short)39, (short)46, (short)48, (short)2, (short)38,
					(short)49, (short)35, (short)47, (short)14, (short)25, (short)23, (short)3,
					(short)37, (short)6, (short)40, (short)44, (short)32, (short)36, (short)34,
					(short)43, (short)11, (short)30, (short)54, (short)42, (short)52, (short)51,
					(short)50, (short)72, (short)8, (short)16, (short)7, (short)5, (short)12,
					(short)33, (short)26, (short)41, (short)45, (short)57, (short)64, (short)19,
					(short)22, (short)31, (short)65, (short)60, (short)61, (short)66, (short)67
	};
}
