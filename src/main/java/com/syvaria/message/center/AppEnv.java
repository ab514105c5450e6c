package com.syvaria.message.center;

/**
 * The message-center process's running application. The code reads it under three names; MessageApp
 * sets all three to itself when it attaches.
 */
public class AppEnv {
    public static IApplication app;
    public static IApplication a;
    public static IApplication instance;
}
