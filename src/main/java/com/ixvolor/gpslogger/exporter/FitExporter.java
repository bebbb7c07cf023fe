/*
 * Writes a recorded path to a file in the FIT activity format using the Garmin FIT SDK's
 * FileEncoder. The file starts with file id and user profile messages and a timer start event.
 * Then one pass over the path's events turns pause records into lap closes and timer restarts,
 * gear records into gear change events, and the rest into record messages. Lap state lives in
 * local variables that writeEndCurrent reads when a lap closes, and the running timer total it
 * returns feeds the closing session and activity messages. The encoder must be closed on every
 * exit so the file is finished.
 */
package com.ixvolor.gpslogger.exporter;

import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.PathManagerActivity;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.GearRatioHandler;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;
import com.ixvolor.gpslogger.data.RecordCAD;
import com.ixvolor.gpslogger.data.RecordGEAR;
import com.ixvolor.gpslogger.data.RecordHR;
import com.ixvolor.gpslogger.data.RecordLAPMARKER;
import com.ixvolor.gpslogger.data.RecordPAUSE;
import com.ixvolor.gpslogger.data.RecordPOW;
import com.ixvolor.gpslogger.data.concept2.RecordROWStatus;
import com.garmin.fit.Activity;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.GPSLoggerMsFieldExtention;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Mesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionTrigger;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.garmin.fit.TimerTrigger;
import com.garmin.fit.UserProfileMesg;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each instance is fixed to Strava or plain output by its constructor; isRowing is set again at
 * the start of every export call.
 */
public class FitExporter {
	/**
	 * Local message numbers, all within the FIT range 0 to 15, one for each message layout written
	 * below, so records with different field sets get their own definition.
	 */
	private static final int LOC_NUM_BASE=0;
	private static final int LOC_NUM_REC_GPS=1;
	private static final int LOC_NUM_REC_HR=2;
	private static final int LOC_NUM_REC_CADENCE=3;
	private static final int LOC_NUM_REC_POWER=4;
	private static final int LOC_NUM_REC_RESISTANCE=5;
	private static final int LOC_NUM_REC_PSI=6;
	private static final int LOC_NUM_TIMER=7;
	private static final int LOC_NUM_SHIFT=8;
	private static final int LOC_NUM_LAP=9;
	private static final int LOC_NUM_SESSION=10;
	private static final int LOC_NUM_ACTIVITY=11;
	
	/**
	 * Set from the path in export and read by checkStravaRowingAdditionalPowerFieldValueRequired.
	 */
	private boolean isRowing = false;
	/**
	 * In Strava mode sensor values are merged into the GPS record messages instead of being
	 * written as separate records, and the file id product fields differ.
	 */
	private boolean isStravaExport;
	
	public FitExporter(boolean isStrava){
		this.isStravaExport = isStrava;
	}
	
	/**
	 * exportWorker may be null; without it there is no progress reporting and no cancel check.
	 */
	public void export(Path path,PathManagerActivity.AbstractExportWorker exportWorker,File outFile){
		// Runs before any message below sets the millisecond field.
		GPSLoggerMsFieldExtention.init();
		// The maximum matches the loop below, which advances recCnt once per event of
		// getAllEvents.
		if( exportWorker!=null )
			exportWorker.setMax(path.getAllEventCount());
		
	    FileEncoder encoder = new FileEncoder(outFile, Fit.ProtocolVersion.V2_0);

	    FileIdMesg fileIdMesg = new FileIdMesg();
	    long now = GPSLoggerCore.getCurrentTimestamp();
	    fileIdMesg.setTimeCreated(new DateTime(new Date(now)));
	    setMillisecondsField(fileIdMesg, now);
	    
	    fileIdMesg.setSerialNumber(12345L);
	    fileIdMesg.setManufacturer(com.garmin.fit.Manufacturer.GARMIN);
	    isRowing = path.isRowingSimulation();
	    // Only Strava output varies the ids: Concept2 rowing sets manufacturer 40 and no product,
	    // other rowing sets product 12345, and non-rowing paths with PSI data or a generated last
	    // record get 2713 in both product fields; every other case gets 12345.
	    if(isStravaExport){
	    	if(isRowing){
	    		if(path.isConcept2())
	    			fileIdMesg.setManufacturer(40);//concept2
	    		else
	    			fileIdMesg.setProduct(12345);
	    	}else{
	    		if( path.hasPSICount() || (path.getLastRecord()!=null && path.getLastRecord().isGenerated()) ){
	    			fileIdMesg.setProduct(2713);
	    			fileIdMesg.setGarminProduct(2713);
	    		}else{
	    			fileIdMesg.setProduct(12345);
	    		}
	    	}
	    }else
	    	fileIdMesg.setProduct(12345);
	    fileIdMesg.setType(com.garmin.fit.File.ACTIVITY);
	    fileIdMesg.setLocalNum(LOC_NUM_BASE);
	    encoder.write(fileIdMesg);

	    UserProfileMesg userProfileMesg = new UserProfileMesg();
	    userProfileMesg.setFriendlyName("GPSLogger II for Android");
	    userProfileMesg.setLocalNum(LOC_NUM_BASE);
	    encoder.write(userProfileMesg);
	    
		// Holds the last gear pair written; it starts as the no-gear pattern so the first real
		// gear record always differs and is written.
		int[] nogearinfo= RecordGEAR.nogearinfo;
		GearRatioHandler.GearRatio gearRatio = path.getGearboxInfo();
		
	  // first event of the current lap
	  BaseRec lapStartRec=path.getFirstEvent();
	  
	  // An empty path still yields a valid file that holds only the file id and user profile
	  // messages.
	  if( lapStartRec==null ){
		  encoder.close();
		  return;
	  }
	  
	  Record firstRec = null;
	  if( lapStartRec instanceof Record )
		  firstRec = (Record)lapStartRec;
	  // The session start position comes from the first GPS record of the whole path, while
	  // firstRec is reset at every resume.
	  Record sessionFirstRec = firstRec;
	  
	  // write start
		EventMesg startTimerEvent = new EventMesg();
	    startTimerEvent.setLocalNum(LOC_NUM_TIMER);
	    startTimerEvent.setTimestamp(new DateTime(new Date(lapStartRec.tStamp)));
	    setMillisecondsField(startTimerEvent, lapStartRec.tStamp);
	    startTimerEvent.setTimerTrigger(TimerTrigger.MANUAL);	
	    startTimerEvent.setEvent(Event.TIMER);
	    startTimerEvent.setEventType(EventType.START);
	    startTimerEvent.setEventGroup((short)0);
	    encoder.write(startTimerEvent);
	
	  BaseRec prevRec=null;
	  Record lastRec = null;
	  // Counts only when a worker is present, since it serves progress reporting alone.
	  int recCnt=0;
	  // true while not paused, i.e. the current lap still has to be closed
	  boolean isRecording=true;
	  // Sum of lap durations from writeEndCurrent, so paused spans are left out.
	  float totTime=0; // sec
	  int totLap=0; // for summary
	  // The first lap is counted here because only resumes increment the count inside the loop.
	  totLap++;
	
	    for( BaseRec tmp : path.getAllEvents() ){
	    	// A cancel leaves the loop early, but the code after it still closes the lap and
	    	// writes the session and activity messages, so the partial file stays well formed.
	    	if( exportWorker!=null ){
	    		if( exportWorker.isCancled() )
	    			break;
		    	// Checked before the increment, so progress is sent at counts 0, 5, 10 and so on.
		    	if( recCnt%5==0 ){
		    		exportWorker.setProgress(recCnt);
		    	}		    	
		    	recCnt++;
	    	}
	    	
	    	// ポーズの場合
	    	if( tmp instanceof RecordPAUSE){
	    		RecordPAUSE prec = (RecordPAUSE)tmp;
	    		boolean isLapMarker = prec instanceof RecordLAPMARKER;
	    		DateTime calcTime = new DateTime(new Date(prec.tStamp));
	    		long pauseTimeStamp = prec.tStamp;
	    		// Closes the running lap with its time and distance and returns the updated timer
	    		// total.
	    		if( prec.isPauseON ){	// 計測しないよ
	    			totTime = writeEndCurrent(isLapMarker, lapStartRec, prevRec, firstRec, lastRec, calcTime,
	    					pauseTimeStamp, totTime, encoder);
	    			isRecording=false;
	    		}else{
	    			// Each resume or lap marker release opens a new lap, so totLap ends up as one
	    			// plus the number of resumes.
	    			totLap++;
    				if( ! isLapMarker){ // lapMarkerでは不要
	    			    // record start
	    				EventMesg pe = new EventMesg();
	    			    pe.setLocalNum(LOC_NUM_TIMER);
	    			    pe.setTimestamp(calcTime);
	    			    setMillisecondsField(pe, pauseTimeStamp);
	    			    pe.setTimerTrigger(TimerTrigger.MANUAL);	
	    			    pe.setEvent(Event.TIMER);
	    			    pe.setEventType(EventType.START);
	    			    pe.setEventGroup((short)0);
	    			    encoder.write(pe);
    				}
	    			// Clearing the lap state makes the next non-pause event become the new lap
	    			// start.
	    			lapStartRec=null;
	    			prevRec=null;
	    			firstRec=null;
	    			lastRec=null;
		    		isRecording=true;
	    		}
	    	}else{
	    		// Stores a clone with calculated values copied by copyCalcValsTo as the lap's
	    		// first event.
	    		if( lapStartRec==null ){
	    			lapStartRec = (BaseRec)tmp.clone();
	    			tmp.copyCalcValsTo(lapStartRec);
	    		}
	    		
	    		if( tmp instanceof RecordGEAR){
	    			RecordGEAR gear = (RecordGEAR)tmp;
	            	// A first gear of -1 means no gear information, and a pair equal to the last
	            	// one written is skipped.
	            	if(  gear!=null && gear.gears[0]!=-1 ){
	            		if( nogearinfo[0]!=gear.gears[0] || nogearinfo[1]!=gear.gears[1]){
	        				EventMesg setGear = new EventMesg();
	        				setGear.setLocalNum(LOC_NUM_SHIFT);
	        				setGear.setTimestamp(new DateTime(new Date(tmp.tStamp)));
	        				setMillisecondsField(setGear, tmp.tStamp);
							// Packs front teeth, front gear number, rear teeth and rear gear
							// number into one value, one byte each. Gear numbers are 1 based
							// indexes into the tooth arrays: front gear 2 with 34 teeth and rear
							// gear 5 with 17 teeth give 34<<24 + 2<<16 + 17<<8 + 5 = 570560773.
							setGear.setGearChangeData((long)(
								(gearRatio.frontGear.gears[gear.gears[0]-1]<<24) +
								(gear.gears[0]<<16)+
								(gearRatio.rearGear.gears[gear.gears[1]-1]<<8)+
								(gear.gears[1])
							));   		 		    		
					    	// When both gears change at once, the event is labelled a front
					    	// change.
					    	if( nogearinfo[0]!=gear.gears[0] )
					    		setGear.setEvent(Event.FRONT_GEAR_CHANGE);
					    	else
					    		setGear.setEvent(Event.REAR_GEAR_CHANGE );
	            			setGear.setEventType(EventType.MARKER);
	               			setGear.setRearGearNum((short)gear.gears[1]);
	            			setGear.setRearGear((short)gearRatio.rearGear.gears[gear.gears[1]-1]);
            		 		setGear.setFrontGearNum((short)gear.gears[0]);
            		 		setGear.setFrontGear((short)gearRatio.frontGear.gears[gear.gears[0]-1]);
            		 		encoder.write(setGear);
	            			// Keeps a reference to the record's gear array as the pair to compare
	            			// the next gear record against.
	            			nogearinfo=gear.gears;
	            		}
	    		    }
	    		}else{
	                // A fresh message per event; in plain mode the same message may be written
	                // more than once, under different local numbers.
	                RecordMesg rec = new RecordMesg();
	    			rec.setTimestamp(new DateTime(new Date(tmp.tStamp)));
	    			setMillisecondsField(rec, tmp.tStamp);
	    			
	    			// Plain mode writes each sensor sample as its own record message, stamped with
	    			// the sample's time.
	    			if( ! isStravaExport ){
						if( tmp instanceof RecordHR){
							RecordHR hr = (RecordHR)tmp;
							if( hr!=null && hr.hr!=-1 ){
								rec.setLocalNum(LOC_NUM_REC_HR);
								rec.setHeartRate((short)hr.hr);
	    						encoder.write(rec);
	    					}
	    				}
	    						        
	    				if( tmp instanceof RecordCAD){
	    					RecordCAD cad = (RecordCAD)tmp;
	    					if( cad!=null && cad.cad!=-1 ){
	    						rec.setLocalNum(LOC_NUM_REC_CADENCE);
	    						rec.setCadence((short)cad.cad);
	    						encoder.write(rec);
	        				}
	    				}
	    				
	    				if( tmp instanceof RecordPOW){
	    					RecordPOW pow = (RecordPOW)tmp;
	    					if( pow.pow>-1 ){
	    						rec.setLocalNum(LOC_NUM_REC_POWER);
	    						rec.setPower(pow.pow);
	    						// A balance of -51 leaves the left/right balance field unset.
	    						if( pow.bal!=-51 ){
	    							rec.setLeftRightBalance(new Integer(pow.bal).shortValue());
	    						}
	    						encoder.write(rec);
	        				}
	    				}
	    				
	    				if( tmp instanceof RecordROWStatus){
	    					RecordROWStatus rs = (RecordROWStatus)tmp;	
	    					rec.setLocalNum(LOC_NUM_REC_RESISTANCE);
	    					rec.setResistance(new Integer(rs.dragFactor).shortValue());
	    					encoder.write(rec);
	    				}
	        			
	    			}
	    			
					// Only GPS records carry a position, and only they update firstRec and
					// lastRec.
					if( tmp instanceof Record){
						rec.setLocalNum(LOC_NUM_REC_GPS);
						
						Record trec = (Record)tmp;
				        // The first GPS record after a lap start fixes the lap start position and
				        // distance base for writeEndCurrent.
				        if( firstRec==null ){
				      		  firstRec = (Record)trec.clone();
				      		  trec.copyCalcValsTo(firstRec);
				      		  if( sessionFirstRec==null )
				      			  sessionFirstRec = firstRec;
				     	 }
				        
						// FIT stores positions as signed 32-bit semicircles, not as degrees.
						rec.setPositionLat(toSemiCircles(trec.getLatitude()));
						rec.setPositionLong(toSemiCircles(trec.getLongitude()));
				        
						float a = trec.getAlt();
						if( ! Float.isNaN(a))
							rec.setAltitude(a);
						
						double s = trec.getSpeed();
						if( ! Double.isNaN(s) ){
							rec.setSpeed((float)s);
						}
						
						// Strava mode takes, for each GPS point, the sensor sample nearest in time
						// from the path's maps; samples of -1 or no sample leave the field unset.
						if( isStravaExport ){
							if( path.hasHRCount() ){
								RecordHR hr= (RecordHR)path.mapHR.getNearestValue(tmp.tStamp);
								if( hr!=null && hr.hr!=-1 )
									rec.setHeartRate((short)hr.hr);
							}
							if( path.hasCADCount() ){
								RecordCAD cad= (RecordCAD)path.mapCAD.getNearestValue(tmp.tStamp);
								if( cad!=null && cad.cad!=-1 )
									rec.setCadence((short)cad.cad);
							}
							if( path.hasPOWCount() ){
								RecordPOW pow= (RecordPOW)path.mapPOWs[0].getNearestValue(tmp.tStamp);
								if( pow!=null && pow.pow>-1 ){
									rec.setPower(pow.pow);
									if( pow.bal!=-51 ){
			   							rec.setLeftRightBalance(new Integer(pow.bal).shortValue());
		    						}									
									
								}
							}
							if( path.hasROWCount() ){
								RecordROWStatus rs= (RecordROWStatus)path.mapROWs[1].getNearestValue(tmp.tStamp);
								if( rs!=null ){
									rec.setResistance(new Integer(rs.dragFactor).shortValue());
								}
							}
						}
						
			    		encoder.write(rec);
			    		// A snapshot of the latest GPS point, used as the lap end position and for
			    		// distances.
			    		lastRec = (Record)trec.clone();
			    		trec.copyCalcValsTo(lastRec);
					}
			    		
	    		
	    		}
					
	    		// The last non-pause event of the lap; its time ends the lap's duration.
	    		prevRec=(BaseRec)tmp.clone();
	    		tmp.copyCalcValsTo(prevRec);
	      }    		
	    		
	    }
	    
	    // Applies only when the loop set no prevRec, for example when it was cancelled at once or
	    // ended on a pause, so the session still has an end time.
	    if( prevRec==null )
	    	prevRec = path.getLastRecord();
	    
	    DateTime calcTime = new DateTime(new Date(prevRec.tStamp));
	    long pauseTimeStamp = prevRec.tStamp;
	    
	    // A path that ends paused already closed its last lap at that pause, so only a running lap
	    // is closed here.
	    if(isRecording){
	    	totTime = writeEndCurrent(false, lapStartRec, prevRec, firstRec, lastRec, calcTime,
	    			pauseTimeStamp, totTime, encoder);
	    }
	      
	  // total summary
	  BaseRec firstEvent = path.getFirstEvent();
	  DateTime startTime = new DateTime(new Date(firstEvent.tStamp));
	  // Float division keeps fractions (2500 ms gives 2.5). The span runs from the first to
	  // the last event and includes pauses, unlike totTime.
	  float diffTime = (float)(prevRec.tStamp-firstEvent.tStamp)/1000.0f;
	    	
	  // summary summary
	  SessionMesg sessionMesg = new SessionMesg();
	  sessionMesg.setLocalNum(LOC_NUM_SESSION);
	  sessionMesg.setTimestamp(calcTime);
	  setMillisecondsField(sessionMesg, pauseTimeStamp);
	  sessionMesg.setStartTime(startTime);
	  // Left out when the path has no GPS record.
	  if( sessionFirstRec!=null ){
	  	  sessionMesg.setStartPositionLat(toSemiCircles(sessionFirstRec.getLatitude()));
	  	  sessionMesg.setStartPositionLong(toSemiCircles(sessionFirstRec.getLongitude()));
	  }
	  sessionMesg.setTotalElapsedTime(diffTime);
	  sessionMesg.setTotalMovingTime(totTime);
	  sessionMesg.setTotalTimerTime(totTime);
	  // lastRec only holds a point recorded since the latest resume, so the total distance is set
	  // only when that last lap had a GPS record.
	  if( lastRec!=null ){
	 	  sessionMesg.setTotalDistance((float)lastRec.getDeltaDistanceFromStart());
	  }
	  sessionMesg.setNumLaps(totLap);
	  sessionMesg.setFirstLapIndex(0);
	  // Rowing always overrides the Strava activity type; unlisted or null types leave the sport
	  // unset.
	  if( isRowing ){
		  sessionMesg.setSport(com.garmin.fit.Sport.FITNESS_EQUIPMENT);
		  sessionMesg.setSubSport(SubSport.INDOOR_ROWING);
	  }else{
		  String actType = path.getStravaActivityType();
		  if( actType!=null ){
			  switch( actType ){
			  case "Ride":
				  sessionMesg.setSport(Sport.CYCLING);
				  break;
			  case "VirtualRide":
				  sessionMesg.setSport(Sport.FITNESS_EQUIPMENT);
				  sessionMesg.setSubSport(SubSport.INDOOR_CYCLING);
			  break;
			  case "Run":
				  sessionMesg.setSport(Sport.RUNNING);
				  break;
			  case "Walk":
				  sessionMesg.setSport(Sport.HIKING);
			  break;  
			  case "VirtualRun":
				  sessionMesg.setSport(Sport.FITNESS_EQUIPMENT);
				  sessionMesg.setSubSport(SubSport.TREADMILL);
			  break;
			  case "EBikeRide":
				  sessionMesg.setSport(Sport.CYCLING);
				  sessionMesg.setSubSport(SubSport.E_BIKE_FITNESS);
			  break;
			  }
		  }	  
	  }
	  sessionMesg.setEventType(EventType.STOP);
	  sessionMesg.setTrigger(SessionTrigger.ACTIVITY_END);
	  encoder.write(sessionMesg);
	  
	  ActivityMesg actMesg = new ActivityMesg();
	  actMesg.setLocalNum(LOC_NUM_ACTIVITY);
	  actMesg.setTimestamp(calcTime);
	  setMillisecondsField(actMesg, pauseTimeStamp);
	  actMesg.setTotalTimerTime(totTime);
	  SimpleDateFormat df = new SimpleDateFormat("dd.MM HH:mm.ss");
	  // getOffset includes daylight saving at that time. The local timestamp is UTC seconds plus
	  // the offset, so a 3600000 ms offset adds 3600.
	  int offsp = df.getTimeZone().getOffset(pauseTimeStamp);
	  actMesg.setLocalTimestamp((calcTime.getTimestamp()+offsp/1000) );
	  actMesg.setNumSessions(1);
	  actMesg.setType(Activity.MANUAL );
	  actMesg.setEvent(Event.ACTIVITY);
	  actMesg.setEventType(EventType.STOP);
	  encoder.write(actMesg);
	  encoder.close();
			
	}
	
	/**
	 * Used only for Strava exports of rowing paths with power data: sets the power of the power
	 * sample nearest in time to the given event, and leaves the message unchanged when none is
	 * found.
	 */
	private void checkStravaRowingAdditionalPowerFieldValueRequired(Path path,BaseRec currentRec,RecordMesg recMsg){
		if( !isRowing )
			return;
		
		if( !isStravaExport )
			return;
		
		if( !path.hasPOWCount() )
			return;
		
		RecordPOW rp =(RecordPOW)path.mapPOWs[0].getNearestValue(currentRec.tStamp);
		if( rp!=null ){
			recMsg.setPower(rp.pow);
		}
	}
	
	/**
	 * The FIT DateTime keeps whole seconds, so the milliseconds go into the extension field; a
	 * timestamp ending in 1234 ms stores 234.
	 */
	private void setMillisecondsField(Mesg mesg,long timestamp) {
		mesg.setFieldValue(
				GPSLoggerMsFieldExtention.TimestampMsFieldNum,
				0,
				timestamp % 1000L,
				Fit.UINT16_INVALID);
		
	}
	
	private void clear(RecordMesg mesg){
		mesg.removeField(mesg.getField(LOC_NUM_TIMER));
		mesg.removeField(mesg.getField(LOC_NUM_REC_CADENCE));
		mesg.removeField(mesg.getField(LOC_NUM_REC_POWER));
		mesg.removeField(mesg.getField(LOC_NUM_REC_PSI));
		mesg.removeField(mesg.getField(LOC_NUM_REC_HR));
		mesg.removeField(mesg.getField(LOC_NUM_BASE));
		mesg.removeField(mesg.getField(LOC_NUM_REC_GPS));

	}
	
	/**
	 * Closes one lap: writes a lap message when the lap saw both a start and a later event, then a
	 * stop-all timer event unless a lap marker triggered it. It returns totTime plus this lap's
	 * duration, which the caller must store back.
	 */
	private float writeEndCurrent(boolean isLapMarkerPoint,BaseRec lapStartRec,
								  BaseRec prevRec,Record firstRec,
	    		                  Record lastRec,
	    		                  DateTime calcTime,long pauseTimeStamp,
	    		                  float totTime,
	    		                  FileEncoder encoder){
        if( prevRec!=null && lapStartRec!=null ){
        	// The lap runs from its first to its last recorded event, not to the pause time:
        	// events at 600000 ms and 900000 ms give 300 s.
        	float diffTime =  (float)(prevRec.tStamp-lapStartRec.tStamp)/1000.0f;
        	totTime+=diffTime;
    		LapMesg totLapMesg = new LapMesg();
    		totLapMesg.setLocalNum(LOC_NUM_LAP);
    		totLapMesg.setTimestamp(calcTime);
    		setMillisecondsField(totLapMesg, pauseTimeStamp);
            if( firstRec!=null ){
            	totLapMesg.setStartPositionLat(toSemiCircles(firstRec.getLatitude()));
            	totLapMesg.setStartPositionLong(toSemiCircles(firstRec.getLongitude()));
            }
            
            totLapMesg.setStartTime(new DateTime(new Date(lapStartRec.tStamp)));
            
            if( lastRec!=null ){
	            totLapMesg.setEndPositionLat(toSemiCircles(lastRec.getLatitude()));
	            totLapMesg.setEndPositionLong(toSemiCircles(lastRec.getLongitude()));
            }
            totLapMesg.setTotalElapsedTime(diffTime);
            totLapMesg.setTotalTimerTime(diffTime);
       		// Distance is the difference of the cumulative distances from path start, so 5200 m at
       		// the last point minus 3000 m at the first gives a 2200 m lap.
       		if( lastRec!=null && firstRec!=null ){
       			float d = (float)(lastRec.getDeltaDistanceFromStart()-firstRec.getDeltaDistanceFromStart());
       			totLapMesg.setTotalDistance((float)d);
       		}
            encoder.write(totLapMesg);	    		    						    		  
        }
        // A lap marker splits laps without stopping the timer, so no stop event is written for it.
        if( ! isLapMarkerPoint ){
	        EventMesg pe = new EventMesg();
			pe.setLocalNum(LOC_NUM_TIMER);
			pe.setTimestamp(calcTime);
			setMillisecondsField(pe, pauseTimeStamp);
			pe.setTimerTrigger(TimerTrigger.MANUAL);	
			pe.setEvent(Event.TIMER);
			pe.setEventType(EventType.STOP_ALL);
			pe.setEventGroup((short)0);
			encoder.write(pe);			    			
        }
        return totTime;
	}
	
	/**
	 * Scales degrees so that 180 maps to 2^31: 45.5 gives 542836144. The cast saturates, so
	 * exactly 180 gives 2147483647, while -180 gives -2147483648.
	 */
	public static int toSemiCircles(double data) {
	    return (int) (data * (1L << 31) / 180.0);
	}
	
}
