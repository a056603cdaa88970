package host;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1661;
import net.minecraft.class_1684;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2828;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Stand-in for the host's part (Minecraft with Fabric Loader): starts the mod named in fabric.mod.json,
 * sets up a player on a floor with pearls and wind charges in the hotbar, presses V and runs the ticks.
 * Arguments: yaw pitch [motion x y z]; a vertical motion of 0 stands on the ground.
 */
public final class Launcher {
    public static final int KEY_V = 86;
    public static final int PEARL_SLOT = 2;
    public static final int WIND_SLOT = 5;
    /** Longer than any attempt: 36 ticks to fire, then 16 to watch. */
    public static final int TICKS = 60;

    private Launcher() {
    }

    /** Creates the client entrypoint that fabric.mod.json names and calls onInitializeClient. */
    public static ClientModInitializer start() throws Exception {
        // Start may run many times here, so handlers and bindings from earlier starts are cleared
        // first; Fabric Loader initializes a mod once per launch.
        ClientTickEvents.END_CLIENT_TICK.clear();
        KeyBindingHelper.clear();
        JsonObject mod;
        try (Reader in = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(in).getAsJsonObject();
        }
        // Only the first client entrypoint is built and started, while Fabric Loader starts every
        // one listed.
        String entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        ClientModInitializer client = (ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance();
        client.onInitializeClient();
        return client;
    }

    /** A player standing at (0.5, 64, 0.5) on a stone floor, slot 0 selected, pearls and wind charges beside it. */
    public static class_310 newClient(float yaw, float pitch, class_243 motion) {
        class_310 client = new class_310();
        client.field_1687 = new class_638();
        for (int x = -16; x <= 16; x++)
            for (int z = -16; z <= 16; z++) client.field_1687.setSolid(x, 63, z);
        client.field_1724 = new class_746(new class_243(0.5, 64.0, 0.5));
        client.field_1724.velocity = motion;
        // Here the ground state comes from a zero vertical motion alone; Minecraft sets it from
        // collisions while moving.
        client.field_1724.onGround = motion.field_1351 == 0.0;
        client.field_1724.method_36456(yaw);
        client.field_1724.method_36457(pitch);
        class_1661 inventory = client.field_1724.method_31548();
        inventory.setStack(PEARL_SLOT, new class_1799(class_1802.field_8634, 16));
        inventory.setStack(WIND_SLOT, new class_1799(class_1802.field_49098, 64));
        client.field_1687.spawn(client.field_1724);
        client.field_1761 = new class_636(client.field_1687);
        client.networkHandler = new class_634();
        return client;
    }

    /** One host tick: the world, then the end-of-tick event. */
    public static void tick(class_310 client) {
        client.field_1687.tick();
        ClientTickEvents.END_CLIENT_TICK.fire(client);
    }

    public static void main(String[] args) throws Exception {
        float yaw = args.length > 0 ? Float.parseFloat(args[0]) : 0.0F;
        float pitch = args.length > 1 ? Float.parseFloat(args[1]) : -90.0F;
        class_243 motion = new class_243(arg(args, 2), arg(args, 3), arg(args, 4));
        Path file = FabricLoader.getInstance().getConfigDir().resolve("fastpearlclutch-v5.json");
        System.out.println("calibration at start: " + (Files.exists(file) ? Files.readString(file).replaceAll("\\s+", " ") : "none"));
        start();
        class_310 client = newClient(yaw, pitch, motion);
        System.out.printf("player at %s, look yaw %.1f pitch %.1f, motion %s, on ground %b, selected slot %d%n",
                client.field_1724.position, yaw, pitch, motion, client.field_1724.onGround,
                client.field_1724.method_31548().method_67532());
        KeyBindingHelper.press(KEY_V);
        Set<UUID> seen = new HashSet<>();
        int bursts = 0;
        for (int tick = 1; tick <= TICKS; tick++) {
            tick(client);
            for (class_1297 e : client.field_1687.method_18112()) {
                if (e == client.field_1724 || !seen.add(e.method_5667())) continue;
                class_243 v = e.velocity;
                System.out.printf("tick %d: %s launched at %s, velocity %s, heading yaw %.1f pitch %.1f%n", tick,
                        e instanceof class_1684 ? "ender pearl" : "wind charge", e.position, v,
                        Math.toDegrees(Math.atan2(-v.field_1352, v.field_1350)), Math.toDegrees(-Math.asin(v.field_1351 / v.length())));
            }
            for (; bursts < client.field_1687.bursts; bursts++)
                System.out.printf("tick %d: the wind charge met the pearl and burst%n", tick);
        }
        if (bursts == 0) System.out.println("no wind charge met the pearl");
        List<class_2828> sent = client.method_1562().sent;
        class_2828 last = sent.isEmpty() ? null : sent.get(sent.size() - 1);
        System.out.printf("after %d ticks: selected slot %d, look yaw %.1f pitch %.1f, %d look packets sent%s%n", TICKS,
                client.field_1724.method_31548().method_67532(), client.field_1724.method_36454(), client.field_1724.method_36455(),
                sent.size(), last == null ? "" : String.format(", the last yaw %.1f pitch %.1f", last.yaw, last.pitch));
        System.out.println("calibration saved to " + file + ":");
        System.out.println(Files.exists(file) ? Files.readString(file) : "(not written)");
    }

    private static double arg(String[] args, int i) {
        return args.length > i ? Double.parseDouble(args[i]) : 0.0;
    }
}
