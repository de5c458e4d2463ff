package com.zalvavio.foundation.drivers.multicast;

public class changeKeyInfo
{
}
