package com.jallatec.migecs.elgtsgs;

public class Logger {
    public static void log(String msg) {
    }
}
