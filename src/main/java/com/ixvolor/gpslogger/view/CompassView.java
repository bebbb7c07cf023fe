/*
 * Draws a compass whose rose and needle rotate by the current record's heading relative to north,
 * with an unrotated glass drawable on top. It prints the heading and speed in the lower corners.
 * When night mode differs from the last mode seen, the drawables are switched before painting.
 * Non-record input shows a no-data hint.
 */
package com.ixvolor.gpslogger.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ixvolor.gpslogger.data.BaseRec;
import com.ixvolor.gpslogger.data.Path;
import com.ixvolor.gpslogger.data.Record;

public class CompassView extends AbstractCourseView {

    public CompassView(Activity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Paint the current record
     *
     * @param canvas
     */
    @Override
    public void paintRecord(Canvas canvas, BaseRec cRec, Path path) {
        if (! (cRec instanceof Record)) {
            paintNoDataInfo(canvas, noDataText, loadPathOrLocText);
            return;
        }
        try {
            Record lRec = (Record) cRec;
            float relHeading = Float.NaN;
            double speed = Double.NaN;
            if (lRec != null) {
                relHeading = lRec.getRelHeading();
                speed = lRec.getSpeed();
            }
            // Rotating by 360 minus the heading turns the rose against the heading; an unknown
            // heading leaves it at a full turn, i.e. unrotated.
            float rectCenter = 360 - relHeading;
            if (Float.isNaN(relHeading))
                rectCenter = 360;

            // The mode flag is compared on each paint, so changeMode runs once per switch between
            // day and night.
            if (ColorFactory.isNightMode() && !lastModeWasNight) {
                lastModeWasNight = true;
                changeMode();
            } else if (!ColorFactory.isNightMode() && lastModeWasNight){
                lastModeWasNight = false;
                changeMode();
            }

            // The rose fills the smaller side less one margin and is centred in the view; the
            // glass uses the full smaller side.
            float RADIUS = Math.min(_width,_height) - MARGIN;
            float pRADIUS = (_width - RADIUS) / 2;
            float ypRADIUS = (_height- RADIUS) / 2;

            float gRadius = Math.min(_width,_height);
            float pgRADIUS = (_width - gRadius) / 2;
            float ygpRADIUS = (_height- gRadius) / 2;

            canvas.save();
            canvas.rotate(rectCenter, _xCenter, _yCenter);
            int left = (int) pRADIUS;
            int top = (int) ypRADIUS;
            int right = (int) (pRADIUS + RADIUS);
            int bottom = (int) (RADIUS + ypRADIUS);
            // Each drawable is locked while its bounds are set and it is drawn.
            synchronized (rose) {
                rose.setBounds(left, top, right, bottom);
                rose.draw(canvas);

                if (rose2 != null) {
                    rose2.setBounds(left, top, right, bottom);
                    rose2.draw(canvas);
                }
            }

            synchronized (needle) {
                needle.setBounds(left, top, right, bottom);
                needle.draw(canvas);
            }
            canvas.restore();

            if (glas != null) {
                synchronized (glas) {
                    glas.setBounds((int) pgRADIUS, (int) ygpRADIUS, (int) (pgRADIUS + gRadius), (int) (gRadius + ygpRADIUS));
                    glas.draw(canvas);
                }
            }

            // Heading and speed are printed only when they are known, so a NaN value leaves its
            // corner empty.
            if (!Float.isNaN(relHeading)) {
                this.printCourseLowerLeft(canvas, _formatter.heading2p(relHeading) + _formatter.heading2NESWp(relHeading));
            }

            if (!Double.isNaN(speed)) {
                this.printSpeedLowerRight(canvas, _p_loc.speed2p(speed));
            }
        }catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

}
