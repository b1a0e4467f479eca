/*
 * Stand-in for the native library L13TvNCore, which cannot be had. IDCoreModuleDriver loads it
 * before LightIDCoreModuleInterface; the Java declares no native of its own here (the driver's
 * natives are in LightIDCoreModuleInterface.c), so this library is empty.
 */
