/*
 * Chooses three integers, a variant code, a limit and a threshold, from the app's exact package
 * name when it is built. Any unrecognised package name falls through to the last branch. Only the
 * code can change afterwards, through setVariantCode. isFeatureLocked always returns false. MyApp
 * holds one instance and exposes these values through its static getters.
 */
package com.eldalix.android.babymonitoralarm;

import android.content.Context;

import com.eldalix.android.babymonitoralarm.util.AppVersion;

public class VariantConfig
{
  private int variantCode;
  private int variantLimit;
  private int variantThreshold;
  private final boolean disabled;
  public static boolean forceFlag;
  
  public VariantConfig(Context context)
  {
    disabled = false;
    // the result of this check is not used
    AppVersion.getVersionName(context).contains("pit");
    // Each comparison uses equals, so a package name must match exactly, including case.
    String packageName = context.getPackageName();
    if (packageName.equals("com.eldalix.android.babymonitoralarm.trial"))
    {
      this.variantCode = 135;
      this.variantLimit = 876;
      this.variantThreshold = 543;
    }
    else if (packageName.equals("com.eldalix.android.babymonitoralarm.triala"))
    {
      this.variantCode = 135;
      this.variantLimit = 876;
      this.variantThreshold = 544;
    }
    else if (packageName.equals("com.eldalix.android.babymonitoralarm.trials"))
    {
      this.variantCode = 135;
      this.variantLimit = 876;
      this.variantThreshold = 547;
    }
    else if (packageName.equals("com.eldalix.android.babymonitoralarm.trialsf"))
    {
      this.variantCode = 137;
      this.variantLimit = 876;
      this.variantThreshold = 547;
    }
    else if (packageName.equals("com.eldalix.android.babymonitoralarm.beta"))
    {
      this.variantCode = 124;
      this.variantLimit = 876;
      this.variantThreshold = 542;
    }
    else if (packageName.equals("com.eldalix.android.babymonitoralarm.full"))
    {
      this.variantCode = 126;
      this.variantLimit = 878;
      this.variantThreshold = 543;
    }
    else if (packageName.equals("com.eldalix.android.babymonitoralarm.fulla"))
    {
      this.variantCode = 126;
      this.variantLimit = 876;
      this.variantThreshold = 544;
    }
    else if (packageName.equals("com.eldalix.android.babymonitoralarm.fulls"))
    {
      this.variantCode = 126;
      this.variantLimit = 881;
      this.variantThreshold = 547;
    }
    else if ((packageName.equals("com.eldalix.android.babymonitoralarm.full_cs")) || (packageName.equals("com.eldalix.android.babymonitoralarm.full_vodafone")) || (packageName.equals("com.eldalix.android.babymonitoralarm.test")))
    {
      this.variantCode = 126;
      this.variantLimit = 876;
      this.variantThreshold = 542;
    }
    else if (packageName.equals("com.eldalix.android.babymonitoralarm.fullb"))
    {
      this.variantCode = 126;
      this.variantLimit = 876;
      this.variantThreshold = 545;
    }
    else if (packageName.equals("com.eldalix.android.babymonitoralarm.screenshots"))
    {
      this.variantCode = 126;
      this.variantLimit = 876;
      this.variantThreshold = 500;
    }
    else if (packageName.equals("com.eldalix.android.babymonitoralarm.samsungdemo"))
    {
      this.variantCode = 126;
      this.variantLimit = 876;
      this.variantThreshold = 501;
    }
    else
    {
      // Fallback for any other package name, with the same values as the first branch.
      this.variantCode = 135;
      this.variantLimit = 876;
      this.variantThreshold = 543;
    }
  }
  
  public int getVariantCode()
  {
    return this.variantCode;
  }
  
  public void setVariantCode(int value)
  {
    this.variantCode = value;
  }
  
  public int getVariantLimit()
  {
    return this.variantLimit;
  }
  
  public int getVariantThreshold()
  {
    return this.variantThreshold;
  }
  
  public boolean isFeatureLocked()
  {
    return false;
  }
}
