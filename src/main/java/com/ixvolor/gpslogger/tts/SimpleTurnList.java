package com.ixvolor.gpslogger.tts;

import com.ixvolor.gpslogger.data.NormalizedLocation;
import com.ixvolor.gpslogger.data.Record;

import java.util.Vector;

public class SimpleTurnList extends Vector<TurnListEntry>
{	
    /**
     * Position of the current entry. Accessors move it, and getCurrentTurnInfoOrResetToFirst wraps
     * it back to 0.
     */
    int curIndex=0;
	
	public SimpleTurnList()
	{
		super();
	}
	
	public TurnListEntry getFirst()
	{
		curIndex=0;
		return getCurrentTurnInfoOrResetToFirst();
	}
	
	public TurnListEntry checkNext()
	{
		int count=size();
		if (count>(1+curIndex))
			return get(curIndex+1);
		else
			return null;
	}	

	/**
	 * Looks n entries past the current one without moving it. n=0 gives the current entry, and
	 * null is returned when that position is past the end.
	 */
	public TurnListEntry checkNext(int n)
	{
		int count=size();
		if (count>(curIndex+n))
			return get(curIndex+n);
		else
			return null;
	}

	public void skipNext()
	{
		curIndex++;
	}
	
	public TurnListEntry getNext()
	{
		curIndex++;
		return getCurrentTurnInfoOrResetToFirst();
	}
	
	/**
	 * Past the end wraps to the first entry rather than returning null. This needs at least one
	 * entry; on an empty list get(0) throws.
	 */
	private TurnListEntry getCurrentTurnInfoOrResetToFirst() {
		int count=size();
		if (count>curIndex)
			return get(curIndex);
		else
		{
			curIndex=0;
			return get(0);
		}
	}
	
	/**
	 * Finds the turn list entry closest to the given record and makes it the current entry.
	 * @param loc
	 * @return the closest turn list entry (the first entry if none is closer)
	 */
	public TurnListEntry findClosestToRecord(Record loc)
	{
		double closest = Double.MAX_VALUE;
		int cur=0;
		// Needs a non-empty list because get(0) throws otherwise. On equal distances the later
		// entry wins, since closest==dist holds again.
		TurnListEntry closestEntry=get(0);
		for (TurnListEntry te : this) {
			double dist = te.rec.getFastDistance(loc, false);
			closest=Math.min(dist, closest);
			if (closest==dist)
			{
				curIndex=cur;
				closestEntry=te;
			}
			++cur;
		}
		return closestEntry;
	}
	
	public TurnListEntry findNextAheadToRecord(Record recLoc, NormalizedLocation normLoc)
	{
		int normLocIddx = normLoc.orgPathIdx;
		// This also sets curIndex to the closest entry, so getNext() walks forward from there.
		TurnListEntry closest = findClosestToRecord(recLoc);
		// Check if we are still ahead of this turn
		while (closest!=null && normLocIddx>closest.indexInNavPath) 
		{
			if (checkNext()!=null)				
				closest = getNext();
			else
			{
				closest=null;
				break;
			}
		}
		// now the closest-entry is still ahead of the normLoc
		return closest;
	}	
}
