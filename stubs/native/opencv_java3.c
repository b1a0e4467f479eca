/*
 * Stand-in for the native library opencv_java3, which cannot be had here. WMIDCoreModuleDriver
 * loads it before WMDecoder and calls none of its natives, so this library is empty.
 */
