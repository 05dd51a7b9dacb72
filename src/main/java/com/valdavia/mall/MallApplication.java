/*
 * Starts the Spring Boot application; scanning from this package picks up the controllers,
 * services and mappers below it.
 */
package com.valdavia.mall;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MallApplication {

    public static void main(String[] args) {
        SpringApplication.run(MallApplication.class, args);
    }
}
