/*
 * Chooses which activity of this package to start from the display size. Activity names that
 * contain "<width>x<height>" become ScaleInfo candidates, and the best fit is picked for the
 * screen. It then sets the Canvas scale and game area and starts that activity. onCreate stores
 * the static instance, configures the wrapper and calls init, which scans once, selects and
 * launches, then finishes itself. If GameInstaller has not started yet, the installer activity is
 * launched instead.
 */
package com.solsatra.android.ANMP.GloftDT2A;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.solsatra.android.ANMP.GloftDT2A.installer.GameInstaller;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

public class Start extends Activity
{
  /**
   * Read by launchCandidate and IGPActivity. It stays set after finish.
   */
  static Start instance;

  static float scaleStep = 0.01F;

  public static float[] scales = { 0.0F, 25.0F, 50.0F };

  public static int screenWidth = 0;
  public static int screenHeight = 0;
  public static String currentPath = "";
  public static String currentSize = "";

  public static int selectedIndex = 0;

  /**
   * Filled once by scanActivities; later scans return early.
   */
  public static ArrayList candidates = new ArrayList<>();

  /**
   * Two passes: scales are first computed with the flag true and matched, and only if nothing
   * matches are they recomputed with false and matched again. Returns -1 when both passes fail.
   */
  public static int selectCandidate(int arg0, int arg1)
  {
    int i;
    int j;
    int k;
    for (i = 0; i < candidates.size(); i++)
      ((ScaleInfo)candidates.get(i)).computeScale(arg0, arg1, true);

    k = findBestMatch(arg0, arg1);

    if (k > -1) {
      return k;
    }

    for (i = 0; i < candidates.size(); i++)
      ((ScaleInfo)candidates.get(i)).computeScale(arg0, arg1, false);
    j = findBestMatch(arg0, arg1);

    if (j > -1)
      return j;
    if (j <= -1) {
      return -1;
    }
    return -1;
  }

  /**
   * Returns the width (arg1 true) or height of the first token that splits on "x" into exactly two
   * parts and whose chosen side parses to a positive int. For example "480x800" gives 480 or 800.
   * Returns -1 otherwise.
   */
  public static int parseDimension(String arg0, boolean arg1)
  {
        String[] dimensions = arg0.split("[^[0-9][x][0-9]]");

        for(int i = 0; i<dimensions.length; i++){
            String[] widthHeight = dimensions[i].split("x");
            if(widthHeight.length == 2){
                int k = arg1 ? 0 :1 ;

                 int j;
                try{
                  j = Integer.parseInt(widthHeight[k]);
                  if(j>0)
                      return j;
                } catch (Exception localException){

                }

            }

        }

    return -1;
  }

  private String getGamePath()
  {
    return Environment.getExternalStorageDirectory() + "/gameloft/games/GloftDT2A";
  }

  public static String extractActivityName(String arg0)
  {
    // ResolveInfo prints the class after the package as "package/.Class"
    arg0 = arg0.replace("/.", ".");
    // A match at index 0 or no match returns null. The result runs from the package name to the
    // next space or the end, e.g. "com.solsatra.android.ANMP.GloftDT2A.Main480x800".
    int i = arg0.indexOf("com.solsatra.android.ANMP.GloftDT2A");

    if (i > 0)
    {
      int d = arg0.indexOf(" ", i);
      if(d<=0){
          return arg0.substring(i,arg0.length());
      } else {
          return arg0.substring(i,d);
      }
    }

    return null;
  }

  public static void scanActivities(PackageManager arg0)
  {
    try
    {
      // Exceptions, such as a missing package in getApplicationInfo, end the scan with whatever
      // candidates were already added.
      if (candidates.size() > 0)
        return;

      ApplicationInfo appInfo = arg0.getApplicationInfo("com.solsatra.android.ANMP.GloftDT2A", 0);

      Intent intent = new Intent();

      intent.setPackage(appInfo.packageName);

      List<ResolveInfo> activities = arg0.queryIntentActivities(intent, 0);

        // Activity names carry their target resolution as "<width>x<height>"
        for (int i = 0; i< activities.size(); i++){
            String dimensions = extractActivityName(activities.get(i).toString());
            int width = parseDimension(dimensions,true);
            int height = parseDimension(dimensions,false);
            // Activities without a parsable width and height are skipped.
            if((width==-1)||(height==-1)){

            } else{
                candidates.add(new ScaleInfo(dimensions,width,height));
            }
        }
        for(int i = 0; i<candidates.size(); i++){
        }
        return;
    }
    catch (Exception localException2)
    {
      return;
    }
  }

  public static void init(PackageManager arg0, Display arg1)
  {
    screenWidth = arg1.getWidth();
    screenHeight = arg1.getHeight();
    scanActivities(arg0);

      selectedIndex = selectCandidate(screenWidth,screenHeight);

      if(selectedIndex != -1){
          launchCandidate(((ScaleInfo)candidates.get(selectedIndex)));

      }

  }

  public static void launchCandidate(ScaleInfo arg0)
  {
    if (instance != null)
    {
      // Until the installer has run, it is started in place of the game and Start finishes.
      if (!GameInstaller.sbStarted)
      {
          Intent intent = new Intent();
          intent.setClassName(instance.getPackageName(),
                  "com.solsatra.android.ANMP.GloftDT2A.installer.GameInstaller");
          Start.instance.startActivity(intent);
          Start.instance.finish();

        return;
      }

      currentSize = arg0.width + "x" + arg0.height;

      currentPath = instance.getGamePath();
      // A trailing slash is added so file names can be appended directly.
      if (currentPath.length() > 0)
        currentPath += "/";

      javax.microedition.lcdui.Canvas.setScale(arg0.scaleX, arg0.scaleY);

      if ((arg0.scaleX != 1.0F) && (arg0.scaleY != 1.0F))
        javax.microedition.lcdui.Canvas.setScaled(true);
      // The offsets and unscaled size go to Canvas, presumably computed by computeScale during
      // selection.
      javax.microedition.lcdui.Canvas.setGameArea(arg0.offsetX, arg0.offsetY, arg0.width, arg0.height);

      Intent intent = new Intent();
      intent.setClassName(instance.getPackageName(), arg0.name);

      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      // Orientation follows the candidate's shape: wider than tall is landscape, otherwise
      // portrait.
      if (arg0.width > arg0.height)
        intent.putExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      else
        intent.putExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      instance.startActivity(intent);
    }
  }

  /**
   * Walks the buckets in scales order, and the first bucket holding any candidate wins. Within a
   * bucket the candidate leaving the least unused screen area is kept. On 480x800 (384000 px), a
   * 480x800 candidate at scale 1 leaves 0 and beats a 320x480 one, which leaves 230400.
   */
  public static int findBestMatch(int arg0, int arg1)
  {
    int j = arg0 * arg1;
    int k = -1;

    for (int i = 0; i < scales.length; i++)
    {
      k = -1;
      // Both trackers are reset for each bucket, so results never carry across buckets.
      j = arg0 * arg1;

      // Within a bucket, pick the candidate leaving the least unused screen area
      for (int scale = 0; scale < candidates.size(); scale++)
      {
        ScaleInfo candidate = (ScaleInfo)candidates.get(scale);
        if (i != candidate.getBucketIndex())
          continue;
        // A candidate is skipped if the current best leaves equal or less area, so ties keep the
        // earlier one.
        if ((k != -1) && (j <= arg0 * arg1 - (int)(candidate.width * candidate.scaleX * candidate.height * candidate.scaleY)))
          continue;
        j = arg0 * arg1 - (int)(candidate.width * candidate.scaleX * candidate.height * candidate.scaleY);

        k = scale;
      }

      if (k > -1)
        return k;
    }

    return -1;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);

    instance = this;

    // The wrapper settings are applied before init because launchCandidate configures the same
    // Canvas.
    javax.microedition.androidwrapper.Image.rgb565Mode = true;

    javax.microedition.lcdui.Canvas.drawTouchOverlay = false;

    javax.microedition.lcdui.Canvas.setScaled(false);

    javax.microedition.lcdui.Canvas.setKeyPassThrough(true);

    javax.microedition.lcdui.Canvas.setBackKeyCode(-7);

    MIDlet.e = false;
    MIDlet.h_2 = false;
    MIDlet.i_2 = false;
    MIDlet.j = true;
    MIDlet.k = false;
    MIDlet.p = false;
    MIDlet.r = true;
    MIDlet.l = true;
    MIDlet.m = "ANMP";
    MIDlet.n = "DT2A";
    MIDlet.o = "112";
    MIDlet.y = true;
    MIDlet.v = false;
    MIDlet.t = true;
    MIDlet.useAdLayout = true;

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Launches synchronously inside onCreate, while instance is already set.
    init(getPackageManager(), ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());

    // Start always finishes, whether or not a candidate was found.
    finish();
  }
}
