/*
 * Holds a time-driven script in four fixed-capacity packed int arrays. Segments move a point
 * through X/Y targets, triggers start an animation and move between two points, ramps give a
 * rise-hold-fall value, and markers notify a ChargeMeter. Each init method must run before its add
 * method, because add writes into the array that init allocates and silently drops records once
 * capacity is reached. Positions are blended in 16.16 through FixedMath and returned as whole
 * numbers. Fired flags on triggers and markers stay set until resetFlags.
 */
package unnamed;

public final class Timeline
{
    public int offsetX;
    
    public int endTime;
    
    // Packed records: segments use 4 ints each, triggers 10, ramps 6, markers 3.
    private int[] segments;
    
    private int[] triggers;
    
    private int[] ramps;
    
    private int[] markers;
    
    private int segmentCount = 0;
    
    public int triggerCount = 0;
    
    private int rampCount = 0;
    
    private int markerCount = 0;
    
    public int baseX = -1;
    
    public int baseY = -1;
    
    public int limitX = -1;
    
    public int limitY = -1;
    
    public boolean finished;
    
    public boolean looping;
    
    /**
     * Reads the trigger's tenth slot, which holds -1 until fireTrigger stores 1. The index is not
     * range-checked here.
     */
    public final boolean isTriggerFired(int index)
    {
        return triggers[(index * 10) + 9] > 0;
    }

    /**
     * Returns every trigger and marker to unfired, so canTrigger and fireMarkers treat them as
     * new. Segments and ramps carry no flags.
     */
    public final void resetFlags()
    {
        int index;
        for (index = 0; index < this.triggerCount; ++index)
        {
            this.triggers[(index * 10) + 9] = -1;
        }
        for (index = 0; index < this.markerCount; ++index)
        {
            this.markers[(index * 3) + 2] = -1;
        }
    }
    
    /**
     * Discards any existing segments and allocates capacity records, each filled with -1.
     */
    public final void initSegments(int capacity)
    {
        this.segmentCount = 0;
        this.segments = new int[capacity * 4];
        for (capacity = 0; capacity < this.segments.length; ++capacity)
        {
            this.segments[capacity] = -1;
        }
    }

    
    /**
     * Works like initSegments, but for 10-int trigger records.
     */
    public final void initTriggers(int capacity)
    {
        this.triggerCount = 0;
        this.triggers = new int[capacity * 10];
        for (capacity = 0; capacity < this.triggers.length; ++capacity)
        {
            this.triggers[capacity] = -1;
        }
    }
    
    /**
     * Works like initSegments, but for 6-int ramp records.
     */
    public final void initRamps(int capacity)
    {
        this.rampCount = 0;
        this.ramps = new int[capacity * 6];
        for (capacity = 0; capacity < this.ramps.length; ++capacity)
        {
            this.ramps[capacity] = -1;
        }
    }
    
    /**
     * Works like initSegments, but for 3-int marker records.
     */
    public final void initMarkers(int capacity)
    {
        this.markerCount = 0;
        this.markers = new int[capacity * 3];
        for (capacity = 0; capacity < this.markers.length; ++capacity)
        {
            this.markers[capacity] = -1;
        }
    }

    
    /**
     * Record layout is target X, target Y, move duration, then hold time.
     */
    public final void addSegment(int targetX, int targetY, int duration, int hold)
    {
        int capacity;
        if (this.segmentCount < (capacity = this.segments.length / 4))
        {
            this.segments[this.segmentCount * 4 + 0] = targetX;
            this.segments[this.segmentCount * 4 + 1] = targetY;
            this.segments[this.segmentCount * 4 + 2] = duration;
            this.segments[this.segmentCount * 4 + 3] = hold;
            ++this.segmentCount;
        }
    }

    
    /**
     * The stored order differs from the parameter order: animation, loop, start X/Y, end X/Y,
     * start time, duration, tail, then the fired flag cleared to -1.
     */
    public final void addTrigger(int animation, int startX, int startY, int endX, int endY, int startTime, int duration, int tail, int loop)
    {
        int capacity;
        if (this.triggerCount < (capacity = this.triggers.length / 10))
        {
            this.triggers[this.triggerCount * 10 + 0] = animation;
            this.triggers[this.triggerCount * 10 + 1] = loop;
            this.triggers[this.triggerCount * 10 + 2] = startX;
            this.triggers[this.triggerCount * 10 + 3] = startY;
            this.triggers[this.triggerCount * 10 + 4] = endX;
            this.triggers[this.triggerCount * 10 + 5] = endY;
            this.triggers[this.triggerCount * 10 + 6] = startTime;
            this.triggers[this.triggerCount * 10 + 7] = duration;
            this.triggers[this.triggerCount * 10 + 8] = tail;
            this.triggers[this.triggerCount * 10 + 9] = -1;
            ++this.triggerCount;
        }
    }

    
    /**
     * Record layout is peak, start, rise, hold, fall, then disabled; calls beyond capacity are
     * ignored.
     */
    public final void addRamp(int peak, int start, int rise, int hold, int fall, int disabled)
    {
        int capacity;
        if (this.rampCount < (capacity = this.ramps.length / 6))
        {
            this.ramps[this.rampCount * 6 + 0] = peak;
            this.ramps[this.rampCount * 6 + 1] = start;
            this.ramps[this.rampCount * 6 + 2] = rise;
            this.ramps[this.rampCount * 6 + 3] = hold;
            this.ramps[this.rampCount * 6 + 4] = fall;
            this.ramps[this.rampCount * 6 + 5] = disabled;
            ++this.rampCount;
        }
    }
    
    /**
     * Record layout is value, time, then a fired flag that stays -1 until fireMarkers sets it.
     */
    public final void addMarker(int value, int time)
    {
        int capacity;
        if (this.markerCount < (capacity = this.markers.length / 3))
        {
            this.markers[this.markerCount * 3 + 0] = value;
            this.markers[this.markerCount * 3 + 1] = time;
            this.markers[this.markerCount * 3 + 2] = -1;
            ++this.markerCount;
        }
    }
    
    
    /**
     * Used where a segment target is -2.
     */
    public final void setBase(int x, int y)
    {
        this.baseX = x;
        this.baseY = y;
    }
    
    /**
     * Used where a segment target is -1.
     */
    public final void setLimits(int x, int y)
    {
        this.limitX = x;
        this.limitY = y;
    }

    
    // Target -1 means the limit value, -2 the base value; interpolation is 16.16 fixed point.
    public final int sampleX(int time)
    {
        int index = 0;
        int end = 0;
        int start = 0;
        int target;
        int from = target = this.segments[0];
        // Each segment spans its duration plus its hold. The loop stops at the first segment whose
        // end is at or after time, leaving from as the previous target and start as that segment's
        // start. With segments of 200+50 and 100+0, time 300 passes the first end (250) and stops
        // on the second, which blends from the first target to the second over 250 to 350.
        for (; index < this.segmentCount; ++index)
        {
            int duration = this.segments[(index * 4) + 2];
            int hold = this.segments[(index * 4) + 3];
            start = end;
            end += duration + hold;
            from = target;
            target = this.segments[(index * 4) + 0];
            if (target == -1)
            {
                target = this.limitX;
            }
            else if (target == -2)
            {
                target = this.baseX;
            }
            if (time <= end)
            {
                break;
            }
        }
        // On the first segment, from is still the raw first target, so a first segment with a
        // positive duration moves out from baseX instead. At least one segment must have been
        // added.
        if (index == 0 && this.segments[2] > 0)
        {
            from = this.baseX;
        }
        // When time is past the last end, the index is clamped so the last segment's duration is
        // used with the last pair of targets.
        if (index >= this.segmentCount)
        {
            index = this.segmentCount - 1;
        }
        // The blend spans only the move duration, not the hold.
        int blend = FixedMath.linearStep(start << 16, start + this.segments[(index * 4) + 2] << 16, time << 16);
        // Mixes the two targets in 16.16, then drops the fraction.
        int value = FixedMath.mul(from << 16, 65536 - blend) + FixedMath.mul(target << 16, blend);
        return value >> 16;
    }
    

    /**
     * Mirrors sampleX for Y, using limitY and baseY for target codes -1 and -2. It still checks
     * the first segment's duration in slot 2.
     */
    public final int sampleY(int time)
    {
        int index = 0;
        int end = 0;
        int start = 0;
        int target;
        int from = target = this.segments[1];
        for (; index < this.segmentCount; ++index)
        {
            int duration = this.segments[(index * 4) + 2];
            int hold = this.segments[(index * 4) + 3];
            start = end;
            end += duration + hold;
            from = target;
            target = this.segments[(index * 4) + 1];
            if (target == -1)
            {
                target = this.limitY;
            }
            else if (target == -2)
            {
                target = this.baseY;
            }
            if (time <= end)
            {
                break;
            }
        }
        if (index == 0 && this.segments[2] > 0)
        {
            from = this.baseY;
        }
        if (index >= this.segmentCount)
        {
            index = this.segmentCount - 1;
        }
        int blend = FixedMath.linearStep(start << 16, start + this.segments[(index * 4) + 2] << 16, time << 16);
        int value = FixedMath.mul(from << 16, 65536 - blend) + FixedMath.mul(target << 16, blend);
        return value >> 16;
    }

    /**
     * Once time reaches the trigger's start time, plays its animation through playFrame with the
     * loop flag from slot 1 and marks it fired. It does not check the fired flag, so each such
     * call plays the animation again. An out-of-range index or an early time returns false.
     */
    public final boolean fireTrigger(Animator animator, int index, int time)
    {
        if (index >= 0 && index < this.triggerCount)
        {
            int base = index * 10;
            if ((index = this.triggers[base + 6]) <= time)
            {
                animator.playFrame(this.triggers[base + 0], true, this.triggers[base + 1] > 0);
                this.triggers[base + 9] = 1;
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Stays true from firing until duration plus tail after the start time: with start 1000,
     * duration 400 and tail 100, it is true up to time 1500. A time before start also passes,
     * because elapsed is then negative.
     */
    public final boolean canTrigger(int index, int time)
    {
        if (this.isTriggerFired(index))
        {
            int base = index * 10;
            int start = this.triggers[base + 6];
            int duration = this.triggers[base + 7];
            int tail = this.triggers[base + 8];
            int elapsed = time - start;
            return elapsed <= duration + tail;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Blends start X toward end X over the trigger's duration from its start time, and returns -1
     * for an out-of-range index.
     */
    public final int sampleTriggerX(int index, int time)
    {
        if (index >= 0 && index < this.triggerCount)
        {
            int base = index * 10;
            int from = this.triggers[base + 2];
            int to = this.triggers[base + 4];
            int start = this.triggers[base + 6];
            int end = start + this.triggers[base + 7];
            int blend = FixedMath.linearStep(start << 16, end << 16, time << 16);
            int value = FixedMath.mul(from << 16, 65536 - blend) + FixedMath.mul(to << 16, blend);
            return value >> 16;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Same as sampleTriggerX, using Y from slots 3 and 5.
     */
    public final int sampleTriggerY(int index, int time)
    {
        if (index >= 0 && index < this.triggerCount)
        {
            int base = index * 10;
            int from = this.triggers[base + 3];
            int to = this.triggers[base + 5];
            int start = this.triggers[base + 6];
            int end = start + this.triggers[base + 7];
            int blend = FixedMath.linearStep(start << 16, end << 16, time << 16);
            int value = FixedMath.mul(from << 16, 65536 - blend) + FixedMath.mul(to << 16, blend);
            return value >> 16;
        }
        else
        {
            return -1;
        }
    }
    
    /**
     * Uses the first ramp whose window, from start to start+rise+hold+fall, contains time, so a
     * disabled ramp gives 0 even if a later ramp overlaps it. With peak 100, start 0, rise 200,
     * hold 100 and fall 50, time 50 gives 25, time 250 gives 100, and time 325 gives 100 -
     * 25*100/50 = 50. A zero rise or fall never divides, because its branch is then unreachable.
     */
    public final int rampValueAt(int time)
    {
        if (this.rampCount > 0)
        {
            for (int index = 0; index < this.rampCount; ++index)
            {
                int base = index * 6;
                int start = this.ramps[base + 1];
                int rise = this.ramps[base + 2];
                int hold = this.ramps[base + 3];
                int fall = this.ramps[base + 4];
                if (time >= start && time < start + rise + hold + fall)
                {
                    return this.ramps[base + 5] != 0 ? 0 : (time >= start + rise + hold ? this.ramps[base + 0] - ((time - start - rise - hold) * this.ramps[base + 0]) / fall : (time >= start + rise ? this.ramps[base + 0] : ((time - start) * this.ramps[base + 0]) / rise));
                }
            }
        }
        // Also 0 when no ramp window contains time.
        return 0;
    }
    
    /**
     * Notifies the meter once for each marker whose time falls in the window just before time.
     * With time 1000 and window 50, markers at 950 to 999 fire, and a marker at exactly 1000 waits
     * for a later call. A null meter leaves every flag untouched.
     */
    public final void fireMarkers(int time, int window, ChargeMeter meter)
    {
        if (meter == null)
        {
            return;
        }
        else
        {
            for (int index = 0; index < this.markerCount; ++index)
            {
                int base = index * 3;
                // Flags start at -1, so unfired markers pass this test; storing 1 keeps them from
                // firing again.
                if (this.markers[base + 2] <= 0)
                {
                    int markerTime = this.markers[base + 1];
                    if (markerTime >= time - window && markerTime < time)
                    {
                        meter.handleMarker(this.markers[base + 0]);
                        this.markers[base + 2] = 1;
                    }
                }
            }
            return;
        }
    }
}
