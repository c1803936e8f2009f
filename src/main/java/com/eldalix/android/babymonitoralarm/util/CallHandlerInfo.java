/*
 * A plain holder for one activity that can handle a call intent.
 */
package com.eldalix.android.babymonitoralarm.util;

public class CallHandlerInfo {
    public String label;
    public String packageName;//package name
    public boolean isDefault;
    public String activityName;

}
