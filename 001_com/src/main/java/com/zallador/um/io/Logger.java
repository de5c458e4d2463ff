package com.zallador.um.io;

public class Logger
{
}
