/*
 * Stand-in for libJavaCplusplusBridge, the native engine's support library. The activity loads it
 * beside librssclientcore; the stand-in engine needs nothing from it, so it is empty.
 */
