/*
 * Plain holder for one list row: display text, images, a sub-item count, a file, a path summary,
 * and header and visibility flags.
 */
package com.ixvolor.gpslogger.gui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;

public class ListItemWithImgAndSubline {
    public String name;
    public Bitmap bmp;
    public int subitemcount=0;
    public String subLine;
    public boolean isHeader;
    public File  fPath;
    public Drawable img;
    public PathStub stub;
    public boolean isVisible=true;


}
