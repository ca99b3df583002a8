/*
 * Holds a vector of Long times and renders its count, integer average and total. lap alternates:
 * with no lap pending it replaces the last stored timestamp by the time elapsed since it; the next
 * call appends its timestamp as a new start.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer;

import java.util.Vector;

class LapTimer {

	public Vector times = new Vector();
	
	private boolean lapPending;
	
	public LapTimer(Long startTime) {
		this.times.add(startTime);
		this.lapPending = false;
	}
	
	/**
	 * endLap is a count, so indices startLap to startLap+endLap-1 are listed, while total and
	 * average still cover every entry.
	 */
	public String summarizeRange(int startLap, int endLap) {
		Long totalTime = 0L;
		String lapList = "";
		
		for (int i = 0; i < times.size(); i++) {
			totalTime += (Long) times.elementAt(i);
			
			if (i >= startLap && i < (startLap + endLap)) {
				lapList += "\t" + times.elementAt(i) + "\n";
			}	
		}
		return (times.size() > 1 ? "("+times.size()+") <Average: "+(totalTime/times.size()) + "> " : "")
								 + "<Total Time: "+totalTime+"> [" + startLap + ":" + (startLap+endLap) + "]"
								 + "\n" + lapList;
	}
	
	public String summarize(boolean detailed) {
		Long totalTime = 0L;
		String lapList = "";
		
		for (int i = 0; i < times.size(); i++) {
			totalTime += (Long) times.elementAt(i);
			
			if (detailed) {
				lapList += "\t" + times.elementAt(i) + "\n";
			}	
		}
		return (times.size() > 1 ? "("+times.size()+") <Average: "+(totalTime/times.size()) + "> " : "")
								 + "<Total Time: "+totalTime+">" 
								 + "\n" + lapList;
	}
	
	public void reset() {
		times.clear();
	}
	
	/**
	 * Needs a non-empty vector; e.g. start 100, lap(150) gives [50], lap(200) gives [50, 200],
	 * lap(260) gives [50, 60].
	 */
	public void lap(Long timeStamp) {
		if (!lapPending) {
			/* time elapsed from last lap */
			timeStamp -= (Long) times.lastElement();
			
			times.remove(times.size() - 1);
			lapPending = true;
		} else {
			lapPending = false;
		}
		times.add(timeStamp);
	}
}
