/*
 * Packets are only kept in the list, never sent over a connection as Minecraft's handler does.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's client network handler: keeps the packets sent, for the host and the tests to read. */
public class class_634 {
    public final List<class_2828> sent = new ArrayList<>();

    public void method_52787(class_2828 packet) {
        sent.add(packet);
    }
}
