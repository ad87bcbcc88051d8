/*
 * Provides 16.16 fixed-point arithmetic in which FIXED_ONE stands for 1.0, built on mul and div,
 * which widen to long before shifting. The trigonometric functions reduce or mirror their input
 * and then sum short power series, and sqrt combines a small lookup table, range scaling and
 * bisection. acos and asin call each other outside their series range. atan2 builds on magnitude,
 * div and acos.
 */
package unnamed;

public final class FixedMath 
{
	public static final int FIXED_SHIFT = 16;
	public static final int FIXED_ONE = 1 << FIXED_SHIFT;
	public static final int FIXED_HALF_PI = (int)((Math.PI / 2.0) * FIXED_ONE);
	
	private static final int[] sqrtTable = new int[]
	{
		0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116,
		1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448
	};
	
	/**
	 * Widening to long keeps the 32-bit product from overflowing before the shift, e.g. mul(2<<16,
	 * 3<<16) gives 6<<16.
	 */
	public static final int mul(int a, int b)
	{
		return (int)(((long)a * b) >> FIXED_SHIFT);
	}
	
	/**
	 * Reads only the first two elements, so both arrays need a length of at least two.
	 */
	public static final int dot(int[] pos, int[] delta)
	{
		return (int)(((long)pos[0] * delta[0] + (long)pos[1] * delta[1]) >> FIXED_SHIFT);
	}
	
	public static final int length(int[] v)
	{
		return sqrt(dot(v, v));
	}
	
	public static final int lengthSquared(int x, int y)
	{
		return (int)(((long)x * x + (long)y * y) >> FIXED_SHIFT);
	}
	
	public static final int magnitude(int x, int y)
	{
		return sqrt((int)(((long)x * x + (long)y * y) >> FIXED_SHIFT));
	}
	
	public static final int div(int a, int b)
	{
		// A zero divisor yields Integer.MAX_VALUE whatever the sign of a.
		if(b == 0)
			return 0x7FFFFFFF;

	    long r = ((long)a << FIXED_SHIFT) / b;
	    
	    return (int)r;
	}
	
	public static final int sin(int rads)
	{
	    // the series below is a cosine: sin(x) = cos(x - pi/2)
	    rads -= FIXED_HALF_PI;
	    // Folding to the absolute value is enough because the cosine shape is even.
	    int sign = rads >= 0 ? 0x1 : -0x1;
	    rads *= sign;
	    rads <<= 0x1;

	    // scale to quarter turns
	    rads = mul(rads, 0x517D);
        
		final int FULL_TURN = 1 << (FIXED_SHIFT + 0x2);
		final int FULL_TURN_MASK = FULL_TURN - 0x1;
		
		// Wrapping with the mask leaves four quarter turns, FULL_TURN being 4 * FIXED_ONE.
		rads &= FULL_TURN_MASK;
		
		// The top two bits select the quadrant and the low 16 bits give the position inside it.
		int quad = rads >> FIXED_SHIFT;
		int wave = rads & (FIXED_ONE - 1);
		int scale = 1;			
		
		// Odd quadrants run the quarter wave backwards and negate it, and bit 2 flips the sign
		// again, so quadrants 0 to 3 get signs +, -, -, +.
		if((quad & 1) != 0)
		{
			scale = -scale;
			wave = FIXED_ONE - wave;
		}
		
		if((quad & 2) != 0)
			scale = -scale;
		
		int base = mul(wave >> 1, 0x3243F);
		int square = mul(base, base);
		int half = square >> 1;

		// cosine series
		int result = FIXED_ONE - half;
		int pow4 = mul(mul(square, half), 0x1555);
		result += pow4;
		int pow6 = mul(mul(square, pow4), 0x889);
		result -= pow6;
		int pow8 = mul(mul(square, pow6), 0x492);
		
		return scale * (result + pow8 - mul(mul(square, pow8), 0x2D8));
	}
	
	public static final int cos(int rads)
	{
		return sin(rads + FIXED_HALF_PI);
	}
	
	public static final int sqrt(int a)
	{
		// Negative input yields 0, and inputs below the table length are looked up directly.
		if(a < 0)
			return 0;
		
		if(a < sqrtTable.length)
			return sqrtTable[a];
		
		int value = a;
		
		// The scaling is chosen so that the root can undo it: multiplying the input by 16
		// multiplies the fixed-point root by 4, which the later >>2 removes, and >>4 is undone by
		// <<2.
		if(a < 0x4000)		
			value <<= 4;
		else if(a > 0x20000000)
			value >>= 4;
		
		int x;
			
		// Close to FIXED_ONE, the root is taken as the mean of value and one.
		if(value > 0xFDE8 && value < 0x101D0)
		{
			x = (value + FIXED_ONE) >> 1;
		}
		else
		{
			int x0 = (value >> 3) + toFixed(2);
			if(x0 > toFixed(128))
				x0 = toFixed(128);
			
			int x1 = 0x4000;
			int i;
			
			x = (x0 + x1) >> 1;
			
			// Bisection between the upper bound x0 and the lower bound x1 keeps whichever half
			// still contains the root, for 11 steps.
			for(i = 0; i < 11; i++)
			{
				if(mul(x, x) > value)
					x0 = x;
				else
					x1 = x;
				
				x = (x0 + x1) >> 1;
			}
		}
			
		if(a < 0x4000)
			x >>= 2;
		else if(a > 0x20000000)
			x <<= 2;
		
		return x;
	}
	
	public static final int acos(int a)
	{
		// Inputs are clamped to the range -1 to 1, and each end returns its endpoint angle at
		// once.
		if(a <= -FIXED_ONE)
			return 205887;
		else if(a >= FIXED_ONE)
			return 0;
		
		// The recursion ends only if the argument passed to asin falls inside asin's own series
		// range.
		if(a < -52429)
		{
			return 205887 - asin(sqrt(FIXED_ONE - mul(a, a)));
		}
		else if(a > 52429)
		{
			return asin(sqrt(FIXED_ONE - mul(a, a)));
		}
		
		int result = FIXED_HALF_PI;
		int square = mul(a, a);
		
		result -= a;
		
		int power = mul(a, square);
		// Series pi/2 - a - a^3/6 - 3a^5/40 - 5a^7/112, with each coefficient built by div.
		result -= mul(div(FIXED_ONE, FIXED_ONE * 6), power);
		
		power = mul(power, square);
		result -= mul(div(FIXED_ONE * 3, FIXED_ONE * 40), power);
		
		power = mul(power, square);
		result -= mul(div(FIXED_ONE * 5, FIXED_ONE * 112), power);
		
		return result;
	}

	public static final int asin(int a)
	{
		if(a <= -FIXED_ONE)
			return -FIXED_HALF_PI;
		else if(a >= FIXED_ONE)
			return FIXED_HALF_PI;
		
		if(a > 52429)
		{
			return acos(sqrt(FIXED_ONE - mul(a, a)));
		}
		else if(a < -52429)
		{
			return -acos(sqrt(FIXED_ONE - mul(a, a)));
		}
		
		int result = 0;
		int square = mul(a, a);
				
		result += a;
		
		int power = mul(a, square);
		result += mul(10923, power);
		
		power = mul(power, square);
		result += mul(4915, power);
		
		result += mul(2926, mul(power, square));
		
		return result;
	}
	
	/**
	 * The angle is measured from the +y axis, positive toward +x: atan2(1<<16, 0) returns
	 * FIXED_HALF_PI.
	 */
	public static final int atan2(int x, int y)
	{
		int z = 0;
		
		if(x == 0)
		{
			if(y < 0)
				return 205887;
			else
				return 0;

		}
		else if(y == 0)
		{
			if(x < 0)
				return -FIXED_HALF_PI;
			else
				return FIXED_HALF_PI;
		}
		
		if(Math.abs(x) > (127 << FIXED_SHIFT) || Math.abs(y) > (127 << FIXED_SHIFT))
		{
			// reduce the inputs to keep the magnitude in range
			z = magnitude(x >> 8, y >> 8);
			// Shifting the inputs right by 8 keeps the squares inside magnitude from overflowing.
			// Dividing the full |y| by that reduced magnitude gives a result 256 times too large,
			// which the final >>8 removes.
			z = ((z > 0) ? FixedMath.div(y < 0 ? -y : y, z) : (y < 0 ? -y : y)) >> 8;
		}
		else
		{
			z = magnitude(x, y);
			z = (z > 0) ? FixedMath.div(y < 0 ? -y : y, z) : (y < 0 ? -y : y);
		}
		
		z = acos(z);
		
		if(x < 0 && y < 0)
			z = z - 205887;
		else if(x < 0 && y > 0)
			z = -z;
		else if(x > 0 && y < 0)
			z = 205887 - z;
		
		return z;
	}
	
	private static final int toFixed(int a)
	{
		return a << FIXED_SHIFT;
	}
	
	/**
	 * When edge0 equals edge1, every x is caught by one of the two edge checks, so div never sees
	 * a zero divisor. In between, the input is normalized to 0..1 and the result is 3x^2 - 2x^3.
	 */
	public static final int smoothStep(int edge0, int edge1, int x)
	{
		if(x < edge0)
			return 0;
		else if(x >= edge1)
			return FIXED_ONE;
		
		x = div(x - edge0, edge1 - edge0);
		int square = mul(x, x);
		return -2 * mul(square, x) + 3 * square;
	}
	
	public static final int linearStep(int edge0, int edge1, int x)
	{
		if(x < edge0)
			return 0;
		else if(x >= edge1)
			return FIXED_ONE;
		
		x = div(x - edge0, edge1 - edge0);
		return x;
	}
	
}
