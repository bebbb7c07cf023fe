/*
 * Holds one spoken item: text played after delayInMs, or an audio URL. The URL constructor sets
 * empty text, no delay and skipOnRepeat true; toString shows the URL, else the text with any
 * positive delay appended.
 */
package com.ixvolor.gpslogger.tts;

public class TTSMsg
{
	public int delayInMs;
	public String msg;
	public boolean skipOnRepeat;
	public String audioUrl;
	
	public TTSMsg(int delayInMs, String msg)
	{
		this.delayInMs=delayInMs;
		this.msg=msg;
		skipOnRepeat=false;
	}

	public TTSMsg(int delayInMs, String msg, boolean skipOnRepeat)
	{
		this.delayInMs=delayInMs;
		this.msg=msg;
		this.skipOnRepeat=skipOnRepeat;
	}
	
	public TTSMsg(String mp3Url)
	{
		this.delayInMs=0;
		this.msg="";
		this.skipOnRepeat=true;
		this.audioUrl=mp3Url;
	}
	
	@Override
	public String toString() {
		if (audioUrl!=null)
			return audioUrl;
		else if (delayInMs>0)
			return msg+" {"+delayInMs+"]}";
		else
			return msg;
	}
}
