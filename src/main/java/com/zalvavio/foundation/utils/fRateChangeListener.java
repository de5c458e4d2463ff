package com.zalvavio.foundation.utils;

public interface fRateChangeListener
{
    //Called when the rate of getting events along a connection goes beyond myThreshold
    public void inHighRate();
    //Called when the rate of getting events along the connection is back under myThreshold
    public void outOfHighRate();
}
