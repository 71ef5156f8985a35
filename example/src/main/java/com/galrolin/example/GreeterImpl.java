package com.galrolin.example;

/**
 * The Dubbo provider; a blank name is refused.
 */
public class GreeterImpl implements Greeter {

    @Override
    public String greet(String name) {
        if (name.trim().isEmpty()) {
            throw new IllegalArgumentException("name is blank");
        }
        return "hello " + name;
    }
}
