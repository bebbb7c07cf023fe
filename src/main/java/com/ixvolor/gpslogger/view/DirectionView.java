/*
 * Draws a compass page: a rose rotated against the device heading, a needle that points from the
 * current record toward the location held by the logger's current direction record, and an
 * optional glass layer on top, followed by the navigation text. paintRecord first computes
 * heading, bearing, distance and the speed component along the bearing, then switches the
 * drawables when night mode changes, then paints rose, needle and glass in that order, each inside
 * its own synchronized block, and finally hands the values to paintNavInfo.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.GPSLoggerCore;
import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Dist;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;

public class DirectionView extends AbstractCourseView
{

	// -----------------------------------------------
	// ---------- OVERRIDEN METHODS / TOP ------------
	// -----------------------------------------------

	public DirectionView(final Activity activity, final AttributeSet attrs, final int mainOrSubIdx)
  {
      	super(activity, attrs, mainOrSubIdx);
  }

	@Override
	public void paintRecord(final Canvas canvas, final BaseRec baserecord, final Path drawPath)
  {
		// Anything other than a Record has no heading or position to use, so only the no-data
		// message is drawn.
		if (!(baserecord instanceof Record))
		{
			paintNoDataInfo(canvas, noDataText, loadPathOrLocText);
			return;
		}

		try
		{
			final Record record = (Record) baserecord;
			// ----- heading -----------------
		  final float heading = record != null ? record.getRelHeading() : Float.NaN;
		  // The rose is turned opposite to the heading so its north stays fixed; for example, a
		  // heading of 90 rotates the rose by 270. A NaN heading gives 360, which leaves the rose
		  // unrotated.
		  float direction = !Float.isNaN(heading) ? 360.0f - heading : 360.0f;
		  float angle = Float.NaN;

      // ----- course to recorded location -----------------
      double bearing = Double.NaN;
			double distFromLogPos = Double.NaN;
		  double speedInRecDirection = Double.NaN;
		  GPSLoggerCore.CurrentDirectionRecordInfo currentDirectionRecord = null;

			try
			{
			  // ----- course to recorded position -----------------

			  currentDirectionRecord = _logger.getCurrentDirectionRecord();

			  // Without a target location, angle stays NaN and bearing, distance and speed stay
			  // NaN, so the needle is drawn unrotated further down.
			  if (currentDirectionRecord.hasLocation() )
		    {
			    // bearing is in degree north
			    bearing = Dist.courseFromP1toP2(record.getLatitude(), record.getLongitude(),
	            currentDirectionRecord.lat(), currentDirectionRecord.lon());
	        distFromLogPos = currentDirectionRecord.getFastDistance(record, _p_inclAltInNavDistCalc);

	        // At a distance of 1.0 or less the needle is hidden through the -1 sentinel, because
	        // the bearing to a point that close is not meaningful.
	        if (distFromLogPos > 1.0)
	        {
	          // employ relative angle to device heading
	          final double relativeCourse = (bearing - heading + 360.0d) % 360.0d;
	          angle = Double.valueOf(relativeCourse).floatValue();
	          // This is the part of the speed along the needle; with speed 10 and angle 40 it is
	          // 10 * cos(40°), about 7.66, and it turns negative when moving away.
	          speedInRecDirection = record.getSpeed() * Math.cos(Math.toRadians(angle));
	        }
	        else
	          angle = -1; // the needle shall not point anywhere
		    }
			}
			catch (final Exception e)
			{
				e.printStackTrace();
				// If this step fails, nothing at all is drawn for this frame.
				return;
			}

			if (ColorFactory.isNightMode())
			{
			  // lastModeWasNight makes changeMode run only on a change between day and night, not
			  // on every frame.
			  if (!lastModeWasNight)
			  {
				  lastModeWasNight = true;
				  changeMode();
			  }
			}
			else
			{
				if (lastModeWasNight)
				{
				  lastModeWasNight = false;
					changeMode();
				}
			}

      // resize and center drawables to display all drawables
      final float neededWidth = Math.min(_width, _height) - MARGIN;
      final float roseLeft = (_width - neededWidth) / 2;
      final float roseTop = (_height - neededWidth) / 2;

      final float neededWidth2 = Math.min(_width, _height);
      final float glasLeft = (_width - neededWidth2) / 2;
      final float glasTop = (_height - neededWidth2) / 2;

      // --------------- Paint drawables --------------------------

      // Draw the Rose.
      canvas.save();
      canvas.rotate(direction, _xCenter, _yCenter);
      synchronized (rose)
      {
        rose.setBounds((int) roseLeft, (int) roseTop, (int) (roseLeft + neededWidth), (int) (roseTop + neededWidth));
        rose.draw(canvas);
        if (rose2 != null)
        {
          rose2.setBounds((int) roseLeft, (int) roseTop, (int) (roseLeft + neededWidth), (int) (roseTop + neededWidth));
          rose2.draw(canvas);
        }
      }
      canvas.restore();

      // NaN still reaches the needle drawing; only the -1 sentinel hides it, and the
      // save/rotate/restore steps are skipped together for NaN so that the canvas stack stays
      // balanced.
      if (angle != -1)
      {
        // rotate by diff between North (0 degrees) and bearing to destination
	      if (!Float.isNaN(angle))
          canvas.save();

	      if (!Float.isNaN(angle))
          canvas.rotate(angle, _xCenter, _yCenter);

        synchronized (needle)
        {
          needle.setBounds((int) roseLeft, (int) roseTop, (int) (roseLeft + neededWidth), (int) (roseTop + neededWidth));
          needle.draw(canvas);
        }

	      if (!Float.isNaN(angle))
          canvas.restore();
      }

      //Paint the glass, across the Rose and Needle.
      if (glas != null)
      {
        synchronized (glas)
        {
          glas.setBounds((int) glasLeft, (int) glasTop, (int) (glasLeft + neededWidth2), (int) (glasTop + neededWidth2));
          glas.draw(canvas);
        }
      }
      paintNavInfo(canvas, record, drawPath, currentDirectionRecord.directionRec, bearing, speedInRecDirection, distFromLogPos);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

}
