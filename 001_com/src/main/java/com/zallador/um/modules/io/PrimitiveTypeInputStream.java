package com.zallador.um.modules.io;

public class PrimitiveTypeInputStream
{
}
