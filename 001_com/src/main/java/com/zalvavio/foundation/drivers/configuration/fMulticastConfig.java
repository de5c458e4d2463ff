package com.zalvavio.foundation.drivers.configuration;

public class fMulticastConfig
{
}
