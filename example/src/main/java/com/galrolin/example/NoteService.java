/*
 * Stores a note after greeting its text through the Dubbo Greeter, then counts how many rows carry
 * that same text. findMissing queries an absent table, so the call fails inside the driver. Each
 * method opens its own JDBC connection from the three injected properties and closes it before
 * returning.
 */
package com.galrolin.example;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

@Service
public class NoteService {

    private final Greeter greeter;

    @Value("${demo.jdbc.url}")
    private String url;

    @Value("${demo.jdbc.user}")
    private String user;

    @Value("${demo.jdbc.password}")
    private String password;

    public NoteService(Greeter greeter) {
        this.greeter = greeter;
    }

    /**
     * Greets through Dubbo, stores the note and answers how often it is stored.
     */
    public String addNote(String text) throws SQLException {
        // The greeting runs first, so the provider refuses a blank text before any row is written.
        String greeting = greeter.greet(text);
        try (Connection connection = DriverManager.getConnection(url, user, password)) {
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO note (text) VALUES (?)")) {
                insert.setString(1, text);
                insert.executeUpdate();
            }
            // The count runs on the same connection after the insert, so it includes this row and
            // is at least 1. Storing "hi" a third time returns "hello hi (3)".
            try (PreparedStatement count = connection.prepareStatement("SELECT COUNT(*) FROM note WHERE text = ?")) {
                count.setString(1, text);
                try (ResultSet resultSet = count.executeQuery()) {
                    // COUNT(*) always yields exactly one row, so the result of next() is not
                    // checked.
                    resultSet.next();
                    return greeting + " (" + resultSet.getInt(1) + ")";
                }
            }
        }
    }

    /**
     * Reads a table that does not exist, so the driver throws.
     */
    public String findMissing() throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, user, password);
             PreparedStatement query = connection.prepareStatement("SELECT text FROM missing_note WHERE id = ?")) {
            query.setInt(1, 1);
            // The missing table makes this throw, and "found" is returned only if the query
            // succeeds.
            query.executeQuery();
            return "found";
        }
    }
}
