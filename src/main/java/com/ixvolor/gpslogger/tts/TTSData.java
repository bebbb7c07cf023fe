/*
 * Describes one speech request: either a plain string or a list of TTSMsg items, plus a priority
 * and a flag saying whether it is repeated when interrupted. Outside code builds one through the
 * static factories or copies one with the copy constructor. Each factory picks a priority of 0, 1
 * or 2 and a repeat setting, and any field a constructor leaves unset keeps its default below. A
 * static instance built by the no-argument constructor carries priority -1 and no list.
 */
package com.ixvolor.gpslogger.tts;

import java.util.ArrayList;
import java.util.List;

public class TTSData
{
        	public static TTSData lowPrioWithRepeat(String s)
        	{
        		return new TTSData(s);
        	}
        	
        	/**
        	 * Leaves prio at 0 and repeatIfInterrupted at true through the field defaults.
        	 */
        	public static TTSData lowPrioWithRepeat(ArrayList<TTSMsg> msgList)
        	{
        		return new TTSData(msgList);
        	}
        	
        	public static TTSData lowPrioNoRepeat(String s)
        	{
        		return new TTSData(s,false);
        	}
        	
        	/**
        	 * Only prio changes here, so a high-priority string is still repeated if interrupted.
        	 */
        	public static TTSData highPrio(String s)
        	{
        		TTSData ttsd=new TTSData(s);
        		ttsd.prio=2;
        		return ttsd;
        	}

        	public static TTSData medPrio(String s)
        	{
        		TTSData ttsd=new TTSData(s);
        		ttsd.prio=1;
        		ttsd.repeatIfInterrupted=true;
        		return ttsd;
        	}
        	
        	/**
        	 * Create a medium prio no-repeat object for the prepare-turn
        	 */
        	public static TTSData turnByTurnPre(List<TTSMsg> msgList)
        	{
        		TTSData ttsd=new TTSData(msgList,1);
        		ttsd.repeatIfInterrupted=false;
        		return ttsd;
        	}

        	/**
        	 * Create a high prio no-repeat object for turn-by-turn navigation
        	 */
        	public static TTSData turnByTurn(List<TTSMsg> msgList)
        	{
        		TTSData ttsd=new TTSData(msgList,2);
        		ttsd.repeatIfInterrupted=false;
        		return ttsd;
        	}

        	/**
        	 * Create a medium prio repeat object for climb infos
        	 */
        	public static TTSData climbInfo(List<TTSMsg> msgList)
        	{
        		TTSData ttsd=new TTSData(msgList,1);
        		ttsd.repeatIfInterrupted=true;
        		return ttsd;
        	}
        	
        	
        	/**
        	 * Create a medium prio repeat object for climb infos
        	 */
        	public static TTSData climbInfoPre(List<TTSMsg> msgList)
        	{
        		TTSData ttsd=new TTSData(msgList,1);
        		ttsd.repeatIfInterrupted=true;
        		return ttsd;
        	}
        	
        	/**
        	 * The list reference is shared, not cloned, so both objects see any later change to
        	 * it.
        	 */
        	public TTSData(TTSData t)
        	{
        		prio=t.prio;
        		repeatIfInterrupted=t.repeatIfInterrupted;
        		plainString=t.plainString;
        		list=t.list;                
        	};
        	
        	private TTSData(String s)
        	{
        		plainString=s;
        	}
        	
        	private TTSData(String s, boolean repeat)
        	{
        		plainString=s;
        		repeatIfInterrupted=repeat;
        	}
        	
        	private TTSData(ArrayList<TTSMsg> msgList)
        	{
        		list=msgList;
        	}
        	
        	private TTSData(List<TTSMsg> msgList,int prio)
        	{
        		list=msgList;
        		this.prio=prio;
        	}
        	
        	private TTSData() 
        	{
        		prio=-1;
        		repeatIfInterrupted=false;
        		plainString="SEMAPHORE";
        		list=null;
        	}

        	/**
        	 * Built once from the no-argument constructor; its prio of -1 is below what any
        	 * factory assigns.
        	 */
        	protected static TTSData syncTTSObject=new TTSData();
        	
    		/**
    		 * These defaults reach every constructor that does not set them, e.g. new TTSData(s)
    		 * ends with prio 0 and repeat true.
    		 */
    		int prio=0;
    		boolean repeatIfInterrupted = true;
    		String plainString;
    		List<TTSMsg> list;
    		
    		@Override
    		public String toString() {
    			// A plain string is preferred; list-based objects print their TTSMsg items via
    			// List.toString.
    			if (plainString!=null)
    				return plainString;
    			else if (list!=null)
    				return list.toString();
    			else
    				return super.toString();
    		};
    }
