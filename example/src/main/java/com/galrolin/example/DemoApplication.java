package com.galrolin.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A short application for the agent to trace: one controller, one service, MySQL and a Dubbo call.
 */
@SpringBootApplication
public class DemoApplication {

    public static void main(String[] args) {
        // Dubbo 2.7 puts the first network interface's address in place of 127.0.0.1; with every
        // interface ignored it keeps 127.0.0.1.
        System.setProperty("dubbo.network.interface.ignored", ".*");
        SpringApplication.run(DemoApplication.class, args);
    }
}
