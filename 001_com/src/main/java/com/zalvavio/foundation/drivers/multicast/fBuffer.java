package com.zalvavio.foundation.drivers.multicast;

public class fBuffer
{
}
