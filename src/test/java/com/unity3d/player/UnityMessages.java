/*
 * Captures standard output for one test: before() redirects System.out into a buffer and after()
 * restores the previous stream. all() splits the buffer into lines and returns, oldest first,
 * those that start with PREFIX, with the prefix removed.
 */
package com.unity3d.player;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Test rule that records what the Unity stand-in was sent, as "object.method: message" lines.
 */
public class UnityMessages extends ExternalResource {
    private static final String PREFIX = "UnitySendMessage ";
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        // Autoflush pushes each println into the buffer at once, so all() sees messages sent just
        // before it.
        System.setOut(new PrintStream(captured, true));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    public List<String> all() {
        List<String> messages = new ArrayList<>();
        for (String line : captured.toString().split("\n")) {
            if (line.startsWith(PREFIX)) messages.add(line.substring(PREFIX.length()));
        }
        return messages;
    }

    public String last() {
        List<String> messages = all();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
