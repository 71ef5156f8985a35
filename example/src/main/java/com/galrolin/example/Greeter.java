package com.galrolin.example;

/**
 * The Dubbo interface, served and called by this application over dubbo://127.0.0.1.
 */
public interface Greeter {

    String greet(String name);
}
