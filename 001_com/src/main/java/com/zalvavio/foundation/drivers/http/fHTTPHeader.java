package com.zalvavio.foundation.drivers.http;

public class fHTTPHeader
{
}
