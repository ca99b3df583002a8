package com.solsatra.android.ANMP.GloftDT2A;

/**
 * One resolution activity that Start may launch: its class name, the size it draws at, and the
 * scale and offset that place that size on the screen.
 */
public class ScaleInfo
{
  public String name;
  public int width;
  public int height;
  public float scaleX = 1.0F;
  public float scaleY = 1.0F;
  public int offsetX;
  public int offsetY;

  /** Share of the screen, in percent, that the scaled game area leaves unused. */
  private float unusedPercent;

  public ScaleInfo(String name, int width, int height)
  {
    this.name = name;
    this.width = width;
    this.height = height;
  }

  /**
   * With keepAspect one scale serves both axes, as large as fits the screen; without it each
   * axis is stretched to the screen. The game area is centred on the screen.
   */
  public void computeScale(int screenW, int screenH, boolean keepAspect)
  {
    scaleX = (float) screenW / width;
    scaleY = (float) screenH / height;
    if (keepAspect)
    {
      scaleX = Math.min(scaleX, scaleY);
      scaleY = scaleX;
    }
    offsetX = (int) ((screenW - width * scaleX) / 2);
    offsetY = (int) ((screenH - height * scaleY) / 2);
    unusedPercent = 100.0F - 100.0F * (width * scaleX * height * scaleY) / ((float) screenW * screenH);
  }

  /**
   * The index of the first of Start.scales that the unused share of the screen stays within, or
   * -1 when it exceeds them all.
   */
  public int getBucketIndex()
  {
    for (int i = 0; i < Start.scales.length; i++)
      if (unusedPercent <= Start.scales[i] + Start.scaleStep)
        return i;
    return -1;
  }
}
