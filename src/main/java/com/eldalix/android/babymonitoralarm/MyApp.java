/*
 * Keeps app-wide state in static fields: user settings read from the default SharedPreferences,
 * localized label strings, a per-package VariantConfig and the current MonitorController. onCreate
 * fills languageCode, the labels and config, so the static formatters and variant getters must not
 * be used before it runs. formatDuration and formatInterval build localized text, choosing unit
 * words by the count: zero, one, two to four, or five and up. The monitor getters fall back to a
 * stopped state and a zero start time when no controller is set.
 */
package com.eldalix.android.babymonitoralarm;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.eldalix.android.babymonitoralarm.full.R;
import com.eldalix.android.babymonitoralarm.message.MessageLoader;
import com.eldalix.android.babymonitoralarm.util.AppVersion;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MyApp
  extends Application
{
  /**
   * Set in onCreate from the default locale. formatInterval calls equals on it, so using that
   * method before onCreate throws NullPointerException.
   */
  public static String languageCode;
  public static final MessageLoader store;
  public static DeviceSettings deviceSettings;
  public static int alarmState;
  public static MonitorController monitorController;
  public static String versionName;
  public static int versionCode;
  public static String signatureHash;
  private static String eveningLabel;
  private static String morningLabel;
  private static String nightLabel;
  private static String afternoonLabel;
  private static String todayLabel;
  private static String todayCetteLabel;
  private static String todayCetLabel;
  private static String lastLabel;
  private static String secondZero;
  private static String secondOne;
  private static String secondFew;
  private static String secondMany;
  private static String minuteZero;
  private static String minuteOne;
  private static String minuteFew;
  private static String minuteMany;
  private static String hourZero;
  private static String hourOne;
  private static String hourFew;
  private static String hourMany;
  private static VariantConfig config;
  public static String apiKey;
  private static DateFormat timeFormat;
  private static DateFormat dateFormat;
  public static String dataDir;
  public static boolean isFirstRunning;
  public static long lastRunTime;
  public static long installTime;
  /**
   * These four defaults match the fallback strings in loadPreferences, which replaces them with
   * the stored values.
   */
  public static int timeLeaveRoom = 8000;
  public static int timeMumsVoice = 8000;
  public static int timeCallToParent = 8000;
  public static int timeCallToParentAfterMumsVoice = 8000;
  public static String pathToMumsVoice;
  public static String pathToSweetDreams;
  public static boolean mumsVoiceActive;
  public static String phoneNumber;
  public static boolean recording;
  public static boolean isCalling;
  public static boolean askedForRating;
  public static boolean licenseAccepted;
  public static boolean loudspeakerDuringCall;
  public static boolean smsOnLowBattery;
  public static boolean smsEnabled;
  public static boolean monitorEnabled;
  public static boolean smsCommandState;
  public static boolean smsCommandCall;
  public static boolean smsCommandActive;
  public static boolean allowRingerSilent;
  public static long lastStopTime;
  public static boolean debugMode;
  public static boolean silentMode;
  public static long lastEventTime;
  public static long pendingTime;
  
  /**
   * Runs at class load, before onCreate. loadPreferences later overwrites many of these fields
   * with stored settings.
   */
  static
  {
    store = new MessageLoader();
    alarmState = 0;
    apiKey = "YOUR_API_KEY";
    // Both formats use the default locale as it is when the class loads.
    timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    isFirstRunning = true;
    pathToMumsVoice = "";
    pathToSweetDreams = "";
    mumsVoiceActive = false;
    recording = false;
    isCalling = false;
    askedForRating = false;
    loudspeakerDuringCall = false;
    smsOnLowBattery = false;
    smsEnabled = false;
    monitorEnabled = true;
    smsCommandState = false;
    smsCommandCall = false;
    smsCommandActive = false;
    allowRingerSilent = false;
    debugMode = false;
    silentMode = false;
    pendingTime = -1L;
  }
  
  public static int microphoneSensitivity = 7;
  public static boolean sweetDreams;
  public static boolean mumsVoice;
  public static boolean callToParent = true;
  
  /**
   * Negative input becomes zero. Seconds are shown only when there are no hours and fewer than
   * five minutes. For example, 185000 ms is 185 s, which is 3 min 5 s; 3 is at most 4, so the
   * result is "3 minuteFew 5 secondMany". 3725000 ms is 62 min, which becomes 1 h 2 min, and the
   * result is "1 hourOne 2 minuteFew" with the seconds dropped.
   */
  public static String formatDuration(long millis)
  {
    if (millis < 0L) {
      millis = 0L;
    }
    long totalSeconds = millis / 1000L;
    long remainingSeconds = totalSeconds % 60L;
    long minutes = totalSeconds / 60L;
    long hours = 0L;
    // Minutes are split into hours only from 60 up, so minutes always ends in the range 0 to 59.
    if (minutes >= 60L) {
      hours = (minutes / 60L);
      minutes = minutes % 60L;
    }
    if (hours > 0L) {
      return formatHours(hours) + " " + formatMinutes(minutes);
    }
    if (minutes > 0L)
    {
      if (minutes > 4L) {
        return formatMinutes(minutes);
      }
      return formatMinutes(minutes) + " " + formatSeconds(remainingSeconds);
    }
    return formatSeconds(remainingSeconds);
  }
  
  /**
   * The part-of-day label comes from pastTime alone, because hour and hourTo are both read from
   * it. 17 to 23 gives evening, 4 to 11 morning, 12 to 16 afternoon and 0 to 3 night, so every
   * hour gets a label. For example, 14:30 gives hour 14, which fails the evening test, passes the
   * second test and lands on afternoon.
   */
  public static String formatInterval(long pastTime, long futureTime)
  {
    Calendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(pastTime);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int hourTo = calendar.get(Calendar.HOUR_OF_DAY);
    String timeLabel = "";
    if ((hour >= 17) && (hourTo <= 23) && (hourTo >= 17)) {
      timeLabel = eveningLabel;
    } else if (((hour < 17) && (hour >= 4)) || ((hourTo >= 10) && (hourTo < 17))) {
      if ((hour >= 4) && (hour < 12) && (hourTo < 13)) {
        timeLabel = morningLabel;
      } else if ((hour >= 12) && (hour < 17) && (hourTo < 22) && (hourTo >= 12)) {
        timeLabel = afternoonLabel;
      }
    } else {
      timeLabel = nightLabel;
    }
    Calendar now = Calendar.getInstance();
    // Takes the start of tomorrow (day of month plus one, which the lenient calendar rolls over at
    // month end), subtracts pastTime and divides by whole days. A time earlier today gives 0. For
    // example, 09:00 yesterday is 39 hours before tomorrow's midnight, so 1. Anything older gives
    // 2 or more.
    long daysToNow = (new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1 + now.get(Calendar.DAY_OF_MONTH)).getTimeInMillis() - pastTime) / DateUtils.DAY_IN_MILLIS;
    
    StringBuilder stringBuilder = new StringBuilder();
    if (daysToNow == 0L)
    {
      // French picks a different "today" word depending on the part of day. Every other language
      // always uses todayLabel.
      if (languageCode.equals("fr"))
      {
        if (timeLabel.equals(nightLabel))
        {
          stringBuilder.append(todayCetteLabel);
        }
        else if ((timeLabel.equals(morningLabel)) || (timeLabel.equals(eveningLabel))) {
          stringBuilder.append(todayLabel);
        } else if (timeLabel.equals(afternoonLabel)) {
          stringBuilder.append(todayCetLabel);
        }
      }
      else
      {
        stringBuilder.append(todayLabel);
      }
    }
    else {
      if (daysToNow == 1L) {
        stringBuilder.append(lastLabel);
      } else {
        // From two days back on, the short locale date stands in for a relative word.
        stringBuilder.append(dateFormat.format(new Date(pastTime)));
      }
    }
    // Produces "<day> <part of day> (<start time> - <end time>)" with the short time format.
    stringBuilder.append(" ").append(timeLabel).append(" (").append(timeFormat.format(new Date(pastTime))).append(" - ").append(timeFormat.format(new Date(futureTime))).append(")");
    return stringBuilder.toString();
  }
  
  /**
   * Chooses among four plural forms: 0, 1, 2 to 4, and 5 or more. For example, 3 gives "3
   * minuteFew" and 21 gives "21 minuteMany". formatHours and formatSeconds follow the same rules
   * with their own strings.
   */
  public static String formatMinutes(long minutes)
  {
    if (minutes == 0L) {
      return minutes + " " + minuteZero;
    }
    if (minutes == 1L) {
      return minutes + " " + minuteOne;
    }
    if ((minutes >= 2L) && (minutes <= 4L)) {
      return minutes + " " + minuteFew;
    }
    return minutes + " " + minuteMany;
  }
  
  private static String formatHours(long hours)
  {
    if (hours == 0L) {
      return hours + " " + hourZero;
    }
    if (hours == 1L) {
      return hours + " " + hourOne;
    }
    if ((hours >= 2L) && (hours <= 4L)) {
      return hours + " " + hourFew;
    }
    return hours + " " + hourMany;
  }
  
  private static String formatSeconds(long seconds)
  {
    if (seconds == 0L) {
      return seconds + " " + secondZero;
    }
    if (seconds == 1L) {
      return seconds + " " + secondOne;
    }
    if ((seconds >= 2L) && (seconds <= 4L)) {
      return seconds + " " + secondFew;
    }
    return seconds + " " + secondMany;
  }
  
  /**
   * Writes the same flag to the four SMS keys, each with its own synchronous commit. The static
   * SMS fields are left unchanged until loadPreferences runs again.
   */
  public void setSmsFeatures(boolean enabled)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.edit().putBoolean("prefSMSCommandState", enabled).commit();
    prefs.edit().putBoolean("prefSMSCommandCall", enabled).commit();
    prefs.edit().putBoolean("prefSendSmsOnLowBaterry", enabled).commit();
    prefs.edit().putBoolean("prefSMSEnabled", enabled).commit();
  }
  
  /**
   * Only the stored preference changes. allowRingerSilent picks up the new value on the next
   * loadPreferences.
   */
  public void setRingerSilentAllowed(boolean enabled)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.edit().putBoolean("prefAllowRingerSilent", enabled).commit();
  }
  
  /**
   * Numeric settings are stored as strings and parsed with Integer.parseInt, so a non-numeric
   * stored value throws NumberFormatException. onCreate calls this before anything else reads the
   * fields.
   */
  public void loadPreferences()
  {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    callToParent = settings.getBoolean("prefCallToParent", true);
    mumsVoice = settings.getBoolean("prefMumsVoice", false);
    sweetDreams = settings.getBoolean("prefSweetDreams", false);
    phoneNumber = settings.getString("prefPhoneNumber", "");
    
    microphoneSensitivity = Integer.parseInt(settings.getString("prefMicrophoneSensitivity", "7"));
    timeCallToParent = Integer.parseInt(settings.getString("prefTimeCallToParent", "8000"));
    timeCallToParentAfterMumsVoice = Integer.parseInt(settings.getString("prefTimeCallToParentAfterMumsVoice", "8000"));
    timeLeaveRoom = Integer.parseInt(settings.getString("prefTimeLeaveRoom", "8000"));
    timeMumsVoice = Integer.parseInt(settings.getString("prefTimeMumsVoice", "8000"));
    pathToMumsVoice = settings.getString("prefPathToMumsVoice", "");
    pathToSweetDreams = settings.getString("prefPathToSweetDreams", "");
    isFirstRunning = settings.getBoolean("prefIsFirstRunning", true);
    lastRunTime = settings.getLong("prefFirstRunningTime", System.currentTimeMillis());
    lastRunTime = settings.getLong("prefLastRunTime", System.currentTimeMillis());
    askedForRating = settings.getBoolean("prefAskedForRating", false);
    licenseAccepted = settings.getBoolean("prefLicenseWasAccepted", false);
    loudspeakerDuringCall = settings.getBoolean("prefLoudspeakerDuringCallOn", false);
    
    smsOnLowBattery = settings.getBoolean("prefSendSmsOnLowBaterry", false);
    smsEnabled = settings.getBoolean("prefSMSEnabled", false);
    smsCommandState = settings.getBoolean("prefSMSCommandState", false);
    smsCommandCall = settings.getBoolean("prefSMSCommandCall", false);
    
    allowRingerSilent = settings.getBoolean("prefAllowRingerSilent", false);
    
    // Reads 0 when no stop time has ever been stored.
    lastStopTime = settings.getLong("prefLastStopMonitoringTime", 0L);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    loadPreferences();
    // Builds the path as the external storage root, then "//data/", then the package name. No
    // directory is created here.
    dataDir = Environment.getExternalStorageDirectory() + "//data/" + getPackageName();
    languageCode = Locale.getDefault().getLanguage();
    deviceSettings = new DeviceSettings(getApplicationContext());
    eveningLabel = getString(R.string.evening);
    morningLabel = getString(R.string.morning);
    afternoonLabel = getString(R.string.afternoon);
    nightLabel = getString(R.string.night);
    todayLabel = getString(R.string.today);
    todayCetteLabel = getString(R.string.today_cette);
    todayCetLabel = getString(R.string.today_cet);
    lastLabel = getString(R.string.last);
    secondZero = getString(R.string.standard_second_0);
    secondOne = getString(R.string.standard_second_1);
    secondFew = getString(R.string.standard_second_234);
    secondMany = getString(R.string.standard_second_5);
    minuteZero = getString(R.string.standard_minute_0);
    minuteOne = getString(R.string.standard_minute_1);
    minuteFew = getString(R.string.standard_minute_234);
    minuteMany = getString(R.string.standard_minute_5);
    hourZero = getString(R.string.standard_hour_0);
    hourOne = getString(R.string.standard_hour_1);
    hourFew = getString(R.string.standard_hour_234);
    hourMany = getString(R.string.standard_hour_5);
    // Built from the package name. The static variant getters below throw NullPointerException if
    // called before this line runs.
    config = new VariantConfig(getApplicationContext());
    try
    {
      // Only the first signature is kept, as its char string.
      signatureHash = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
    }
    catch (PackageManager.NameNotFoundException e)
    {
      signatureHash = "NOT_FOUND";
    }
    versionCode = AppVersion.getVersionCode(this);
    versionName = AppVersion.getVersionName(this);
  }
  
  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }
  
  @Override
  public void onTerminate()
  {
    super.onTerminate();
  }
  
  public static int getVariantCode()
  {
    return config.getVariantCode();
  }
  
  public static void resetVariant()
  {
    // Sets the same code value that VariantConfig gives an unknown package. The change lives only
    // in memory, because setVariantCode just assigns a field.
    config.setVariantCode(135);
  }
  
  public static int getVariantThreshold()
  {
    return config.getVariantThreshold();
  }
  
  public static int getVariantLimit()
  {
    return config.getVariantLimit();
  }
  
  public static boolean isFeatureLocked()
  {
    return config.isFeatureLocked();
  }
  
  public static int getMonitorState()
  {
    if (monitorController != null) {
      return monitorController.getState();
    }
    // With no controller, callers get STATE_STOPPED.
    return MonitorController.STATE_STOPPED;
  }
  
  public static long getMonitorStart()
  {
    if (monitorController != null) {
      return monitorController.getMonitorStart();
    }
    // Zero stands for no monitor start time when there is no controller.
    return 0L;
  }
}
